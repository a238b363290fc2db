/*
 * Holds one reply parsed by PackageReader; callers check the command byte with testCommand and
 * read data fields by position.
 */
package com.company.updater.PiritProlocol;

import java.util.List;

/**
 * One packet read from the fiscal register: its command, its error code and its data fields.
 */
public class ComPacket {
    private final byte command;
    private final int errorCode;
    private final List<String> values;

    public ComPacket(byte command, int errorCode, List<String> values) {
        this.command = command;
        this.errorCode = errorCode;
        this.values = values;
    }

    public boolean testCommand(byte command) {
        return this.command == command;
    }

    /**
     * Fields are numbered from 0 in the order they came in the frame; an index past the end throws
     * from List.get.
     */
    public String getPacketValueByIndex(int index) {
        return values.get(index);
    }

    @Override
    public String toString() {
        // Command 0x13 with error 0 prints as "command 13 error 00".
        return String.format("command %02X error %02X values %s", command, errorCode, values);
    }
}
