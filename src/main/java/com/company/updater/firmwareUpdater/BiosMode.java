/*
 * Which mode a probed device answered in: normal firmware or bootloader.
 */
package com.company.updater.firmwareUpdater;

public enum BiosMode {
    NORMAL,
    BOOTLOADER
}
