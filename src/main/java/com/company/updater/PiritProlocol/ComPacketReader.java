/*
 * Passes the latest packet between threads through a volatile field; each packet stored replaces
 * the one before, and unread packets are lost.
 */
package com.company.updater.PiritProlocol;

/**
 * Takes the packets that a PackageReader completes and keeps the last one.
 */
public class ComPacketReader {
    private volatile ComPacket result;

    public void readPacket(ComPacket comPacket) {
        result = comPacket;
    }

    /**
     * Null until a packet is complete.
     */
    public ComPacket getResult() {
        return result;
    }
}
