/*
 * Adds the port name from the third task field to an UpdaterTask whose type is fixed to
 * UPDATE_FIRMWARE; the port may be null or empty.
 */
package com.company.updater.updaterTasks;

/**
 * An UPDATE_FIRMWARE task, with the serial port of the fiscal register.
 */
public class UpdateFirmwareTask extends UpdaterTask {
    private final String portName;

    public UpdateFirmwareTask(String fileName, String portName) {
        super(UpdaterTaskType.UPDATE_FIRMWARE, fileName);
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }
}
