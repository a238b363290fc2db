/*
 * Turns a byte stream into ComPacket objects with a small state machine. Outside a frame, bytes
 * are dropped except STX, which opens a frame, and ACK. Inside a frame, bytes collect until ETX,
 * and then exactly two more check bytes close it. A closed frame is checked and parsed in
 * readFrame and handed to the shared ComPacketReader. Since the open frame and the check count
 * persist between write calls, one instance must be fed one stream in order.
 */
package com.company.updater.PiritProlocol;

import com.company.updater.UpdaterUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assembles packets from the bytes read off the port, a frame possibly split across writes.
 * A frame is STX, the password (4 chars, only if the frames carry it), packet id (1 char),
 * command (2 hex chars), error code (2 hex chars), data fields separated by 0x1C, ETX, then the
 * check as 2 hex chars: UpdaterUtils.calcCrc of the frame from STX through ETX. A frame whose
 * check does not match is dropped. A lone ACK outside a frame is a packet with command ACK.
 */
public class PackageReader {

    private static final Logger LOG = LoggerFactory.getLogger(PackageReader.class);

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ACK = 0x06;
    private static final String FIELD_SEPARATOR = String.valueOf((char) 0x1C);
    private static final int PASSWORD_LENGTH = 4;
    private static final int CHECK_LENGTH = 2;

    private final boolean withPassword;
    private final ComPacketReader comPacketReader;
    /**
     * Non-empty means a frame is open; empty means the reader is looking for STX.
     */
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    /**
     * Check bytes still due after ETX; zero while inside the frame body.
     */
    private int checkBytesLeft = 0;

    public PackageReader(boolean withPassword, ComPacketReader comPacketReader) {
        this.withPassword = withPassword;
        this.comPacketReader = comPacketReader;
    }

    public void write(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            byte b = data[i];
            if (frame.size() == 0) {
                if (b == STX) {
                    frame.write(b);
                } else if (b == ACK) {
                    // A lone ACK is reported with error 0 and no values; any other byte between
                    // frames is dropped.
                    comPacketReader.readPacket(new ComPacket(ACK, 0, new ArrayList<String>()));
                }
                continue;
            }
            frame.write(b);
            // Tested before the ETX case so that bytes in the check are only counted, never taken
            // as a frame end.
            if (checkBytesLeft > 0) {
                checkBytesLeft--;
                if (checkBytesLeft == 0) {
                    readFrame(frame.toByteArray());
                    // Cleared after parsing, so bytes after the check are ignored until the next
                    // STX.
                    frame.reset();
                }
            } else if (b == ETX) {
                checkBytesLeft = CHECK_LENGTH;
            }
        }
    }

    private void readFrame(byte[] bytes) {
        // With no password, STX, id, "13", "00", ETX and two check chars make 9 bytes, so etxIndex
        // is 9 - 2 - 1 = 6.
        int etxIndex = bytes.length - CHECK_LENGTH - 1;
        String check = new String(bytes, etxIndex + 1, CHECK_LENGTH);
        if (!UpdaterUtils.createCrc(Arrays.copyOf(bytes, etxIndex + 1)).equalsIgnoreCase(check)) {
            LOG.error("Wrong check {} of packet {}", check, new ByteArrayLog(bytes, bytes.length));
            return;
        }
        // Skips STX, and also the 4 password chars when withPassword is set.
        int start = 1 + (withPassword ? PASSWORD_LENGTH : 0);
        // packet id (1 char), command, error code, data
        String body = new String(bytes, start, etxIndex - start);
        // Body index 0 is the packet id, which is not kept.
        byte command = (byte) Integer.parseInt(body.substring(1, 3), 16);
        int errorCode = Integer.parseInt(body.substring(3, 5), 16);
        String data = body.substring(5);
        // Empty data gives no fields instead of one empty field; the -1 limit keeps trailing empty
        // fields, so "161226" plus a separator gives two values.
        List<String> values = data.isEmpty() ? new ArrayList<String>() : Arrays.asList(data.split(FIELD_SEPARATOR, -1));
        comPacketReader.readPacket(new ComPacket(command, errorCode, values));
    }
}
