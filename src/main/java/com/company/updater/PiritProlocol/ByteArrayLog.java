/*
 * Defers hex formatting of a byte buffer until toString, which passes the buffer and the stored
 * length to UpdaterUtils.bytesToHex.
 */
package com.company.updater.PiritProlocol;

import com.company.updater.UpdaterUtils;

/**
 * Shows bytes in the log as hex, built only when the log prints them.
 */
public class ByteArrayLog {
    private final byte[] data;
    private final int length;

    public ByteArrayLog(byte[] data, int length) {
        // The array reference is kept as given, so bytes changed before logging show their new
        // values.
        this.data = data;
        this.length = length;
    }

    @Override
    public String toString() {
        return UpdaterUtils.bytesToHex(data, length);
    }
}
