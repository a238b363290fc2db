/*
 * Checked exception thrown by loadBiosFile when the firmware file is empty or cannot be read.
 */
package com.company.updater.firmwareUpdater;

public class FlashBiosException extends Exception {

    public FlashBiosException(String message) {
        super(message);
    }

    public FlashBiosException(String message, Throwable cause) {
        super(message, cause);
    }
}
