/*
 * Serial speeds the updater probes, each pairing a bits-per-second rate with the index byte
 * setBaudRateToBl sends to the bootloader.
 */
package com.company.updater.firmwareUpdater;

public enum BaudRate {
    B115200(115200, (byte) 0x03),
    B57600 (57600, (byte) 0x02),
    B19200 (19200 , (byte) 0x00);

    private final int value;
    private final byte blIndex;

    BaudRate(int value, byte blIndex) {
        this.value = value;
        this.blIndex = blIndex;
    }

    public int getValue() {
        return value;
    }

    public byte getBlIndex() {
        return blIndex;
    }
}
