package com.company.updater.PiritProlocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.company.updater.UpdaterUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PackageReaderTest {

    private final ComPacketReader comPacketReader = new ComPacketReader();

    @Test
    public void readsFrameSplitAcrossWrites() {
        byte[] frame = frame("\u0001" + "13" + "00" + "161226\u001C020905");
        PackageReader packageReader = new PackageReader(false, comPacketReader);

        packageReader.write(frame, 7);
        assertNull(comPacketReader.getResult());
        byte[] rest = new byte[frame.length];
        System.arraycopy(frame, 7, rest, 0, frame.length - 7);
        packageReader.write(rest, frame.length - 7);

        ComPacket packet = comPacketReader.getResult();
        assertTrue(packet.testCommand((byte) 0x13));
        assertEquals("161226", packet.getPacketValueByIndex(0));
        assertEquals("020905", packet.getPacketValueByIndex(1));
    }

    @Test
    public void dropsFrameWithWrongCheck() {
        byte[] frame = frame("\u0001" + "13" + "00" + "161226\u001C020905");
        frame[frame.length - 1] ^= 1;

        new PackageReader(false, comPacketReader).write(frame, frame.length);

        assertNull(comPacketReader.getResult());
    }

    @Test
    public void loneAckIsPacketButAckInsideFrameIsData() {
        PackageReader packageReader = new PackageReader(false, comPacketReader);

        packageReader.write(new byte[]{0x06}, 1);
        assertTrue(comPacketReader.getResult().testCommand((byte) 0x06));

        byte[] frame = frame("\u0001" + "10" + "00" + "\u0006");
        packageReader.write(frame, frame.length);
        assertTrue(comPacketReader.getResult().testCommand((byte) 0x10));
        assertEquals("\u0006", comPacketReader.getResult().getPacketValueByIndex(0));
    }

    @Test
    public void skipsPasswordWhenFramesCarryIt() {
        byte[] frame = frame("PIRI" + "\u0001" + "13" + "00" + "161226\u001C020905");

        new PackageReader(true, comPacketReader).write(frame, frame.length);

        assertTrue(comPacketReader.getResult().testCommand((byte) 0x13));
        assertEquals("020905", comPacketReader.getResult().getPacketValueByIndex(1));
    }

    private static byte[] frame(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        byte[] bodyBytes = body.getBytes(StandardCharsets.US_ASCII);
        out.write(bodyBytes, 0, bodyBytes.length);
        out.write(0x03);
        byte[] check = UpdaterUtils.createCrc(out.toByteArray()).getBytes(StandardCharsets.US_ASCII);
        out.write(check, 0, check.length);
        return out.toByteArray();
    }
}
