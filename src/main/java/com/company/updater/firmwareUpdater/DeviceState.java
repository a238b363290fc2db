/*
 * Result of a successful probe: the mode the device answered in and the baud rate it answered at;
 * foundOutDevice returns null instead when nothing answers.
 */
package com.company.updater.firmwareUpdater;

public class DeviceState {
    private BiosMode mode;
    private BaudRate baudRate;

    public DeviceState(BiosMode mode, BaudRate baudRate) {
        this.mode = mode;
        this.baudRate = baudRate;
    }

    public static DeviceState normal(BaudRate baudRate) {
        return new DeviceState(BiosMode.NORMAL, baudRate);
    }

    public BiosMode getMode() {
        return mode;
    }

    public BaudRate getBaudRate() {
        return baudRate;
    }
}
