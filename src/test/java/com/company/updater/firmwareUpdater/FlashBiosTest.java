/*
 * Checks how FlashBios.loadBiosFile cuts a firmware file into fixed-size packets with padding and
 * a byte sum, and that a missing file is rejected with FlashBiosException.
 */
package com.company.updater.firmwareUpdater;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlashBiosTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void firmwareIsCutIntoPacketsWithPaddingAndByteSum() throws Exception {
        File firmware = temporaryFolder.newFile();
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) {
            // i * 7 cast to byte gives varied values that wrap past 127, so a shifted or dropped
            // byte changes the result.
            data[i] = (byte) (i * 7);
        }
        Files.write(firmware.toPath(), data);

        byte[][] packets = new FlashBios().loadBiosFile(firmware);

        // 600 bytes need ceil(600 / 256) = 3 packets of 256 data bytes.
        assertEquals(3, packets.length);
        for (int p = 0; p < packets.length; p++) {
            // Each packet is a 0x02 lead byte, then 256 data bytes, then a one-byte sum: 258
            // bytes.
            assertEquals(258, packets[p].length);
            assertEquals(0x02, packets[p][0]);
            int sum = 0;
            for (int i = 0; i < 256; i++) {
                int index = p * 256 + i;
                // Positions 600 to 767 lie past the file and must hold 0xFF.
                byte expected = index < data.length ? data[index] : (byte) 0xFF;
                assertEquals(expected, packets[p][i + 1]);
                sum += expected;
            }
            // The sum adds signed bytes, but only its low 8 bits are compared, so the sign does
            // not matter.
            assertEquals((byte) sum, packets[p][257]);
        }
    }

    @Test(expected = FlashBiosException.class)
    public void emptyOrMissingFirmwareIsRejected() throws Exception {
        // Only the missing-file case is run here.
        new FlashBios().loadBiosFile(new File(temporaryFolder.getRoot(), "missing.bin"));
    }
}
