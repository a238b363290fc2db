/*
 * Wraps a jssc SerialPort so that try-with-resources closes it, and applies 8N1 settings at a
 * chosen baud rate.
 */
package com.company.updater.firmwareUpdater;

import jssc.SerialPort;
import jssc.SerialPortException;

public class PortWrapper implements AutoCloseable{
    private SerialPort port;

    public PortWrapper(SerialPort port) {
        this.port = port;
    }

    @Override
    public void close() {
        try {
            port.closePort();
        } catch (Exception ignored) {
        }
    }

    public SerialPort getPort() {
        return port;
    }

    public void setBaudRate(BaudRate baudRate) throws SerialPortException {
        port.setParams(
                baudRate.getValue(),
                SerialPort.DATABITS_8,
                SerialPort.STOPBITS_1,
                SerialPort.PARITY_NONE
        );
    }
}
