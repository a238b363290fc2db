/*
 * Makes one jssc writeBytes call for the whole array on a separate thread, logging the bytes
 * first. A SerialPortException is logged and not rethrown, so nothing about a failure reaches the
 * thread that started this one.
 */
package com.company.updater.PiritProlocol;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes bytes to the port in a thread of its own, so that the caller can give up on a hung
 * write.
 */
public class SerialWriterThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(SerialWriterThread.class);

    private final SerialPort serialPort;
    private final byte[] data;

    public SerialWriterThread(SerialPort serialPort, byte[] data) {
        this.serialPort = serialPort;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            LOG.info(" write <-- {}", new ByteArrayLog(data, data.length));
            serialPort.writeBytes(data);
        } catch (SerialPortException e) {
            LOG.error("Error write to port {}", e);
        }
    }
}
