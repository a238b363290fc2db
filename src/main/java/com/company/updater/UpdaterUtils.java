/*
 * OS detection helpers plus a builder for framed device commands and their checksums. makeCommand
 * writes STX, the "PIRI" prefix, the packet id as a character, the command as upper-case hex, the
 * parameters joined by 0x1C, and ETX. It then appends calcCrc of everything after STX as two hex
 * digits.
 */
package com.company.updater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdaterUtils {

    public static boolean isLinux() {
        if(System.getProperty("os.name").toLowerCase().contains("linux")) {
            return true;
        }
        return false;
    }

    public static boolean isTinyCoreOrUbuntu() {
        // True only when /etc/sysconfig/tcedir is a symbolic link; a plain file or directory there
        // gives false.
        return Files.isSymbolicLink(Paths.get("/etc/sysconfig/tcedir"));
    }

    public static String getTceDirPath() {
        Path path = Paths.get("/etc/sysconfig/tcedir");
        if (Files.exists(path) && Files.isSymbolicLink(path)) {
            try {
                // A relative link target is made absolute against the process working directory,
                // not against /etc/sysconfig.
                return Files.readSymbolicLink(path).toAbsolutePath().toString();
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static byte[] makeCommand(int command, byte packetId, String... params) {
        try {
            // %02X pads to two digits but does not truncate: 5 gives "05", 255 gives "FF", 256
            // gives "100".
            String commandString = String.format("%02X", command);
            ByteArrayOutputStream baOut = new ByteArrayOutputStream();
            baOut.write((byte) 0x02);
            writePrefix(baOut);
            baOut.write(("" + (char) packetId).getBytes());
            baOut.write(commandString.getBytes());
            if (params != null && params.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (String param: params) {
                    if (sb.length() > 0) {
                        sb.append((char) 0x1C);
                    }
                    sb.append(param);
                }
                baOut.write(sb.toString().getBytes());
            }
            baOut.write((byte)3);
            baOut.write(createCrc(baOut.toByteArray()).getBytes());

            return baOut.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    public static String bytesToHex(byte[] bytes, int read) {
        String result = null;

        if (bytes != null) {
            result = "";

            // Only the first read bytes are rendered, as lower-case comma-separated pairs: {0x02,
            // 0xAF} with read 2 gives "02,af", read 0 gives "" and a null array gives null.
            for (int j = 0; j < read; j++) {
                int v = bytes[j] & 0xFF;
                String hex = Integer.toHexString(v);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                result += ("," + hex);
            }
            if (result.length() > 0) {
                result = result.substring(1, result.length());
            }
        }

        return result;
    }

    public static byte byteCrc(byte[] dataArray)
    {
        byte newCrc = 0;

        for (int i = 0; i < dataArray.length; i++)
            newCrc = (byte)((newCrc ^ dataArray[i]) & 0xFF);

        return newCrc;
    }

    private static void writePrefix(OutputStream os) throws IOException {
        os.write("PIRI".getBytes());
    }

    public static String createCrc(byte[] dataArray) {
        return String.format("%02X", calcCrc(dataArray));
    }

    public static int calcCrc(byte[] dataArray)
    {
        int newCrc = 0;

        // Starts at index 1 so the leading STX is excluded, unlike byteCrc which XORs every byte;
        // e.g. {0x02, 0x50, 0x49} gives 0x50 ^ 0x49 = 0x19, formatted "19".
        for (int i = 1; i < dataArray.length; i++)
            newCrc = (newCrc ^ dataArray[i]) & 0xFF;

        return newCrc;
    }
}
