package com.company.updater;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UpdaterUtilsTest {

    @Test
    public void requestFrameCarriesPasswordCommandParametersAndCheck() {
        byte[] frame = UpdaterUtils.makeCommand(0x10, (byte) 0x01, "161226", "020905");

        String text = new String(frame, StandardCharsets.US_ASCII);
        assertEquals("\u0002PIRI\u000110161226\u001C020905\u0003", text.substring(0, text.length() - 2));
        int check = 0;
        for (int i = 1; i < frame.length - 2; i++) {
            check ^= frame[i];
        }
        assertEquals(String.format("%02X", check), text.substring(text.length() - 2));
    }
}
