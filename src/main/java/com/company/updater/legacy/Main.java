/*
 * Runs a legacy update from the slots filled by argsResolver. Firmware goes first when the type
 * asks for it, then software. Every known type ends by calling startComProxyAndAgent, whatever
 * either update returned.
 */
package com.company.updater.legacy;

import com.company.updater.TechProcessUtilData;
import com.company.updater.Version;
import com.company.updater.firmwareUpdater.KKTUpdater;
import com.company.updater.softwareUpdater.ClientUpdater;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start for the types sw, fw and fw_sw, which name the files on the command line
 * (-Client, -Firmware, -Port) instead of in task files.
 */
public class Main {

    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws Exception {
        // Slots: 0 type, 1 client file, 2 firmware file, 3 port, 4 PID, 5 home path.
        String[] params = com.company.updater.Main.argsResolver(args);
        String updateType = params[0];
        String homePath = params[5];
        // The combined type sets both flags, so one run can do firmware and then software.
        boolean updateFirmware = TechProcessUtilData.UPDATE_FIRMWARE.equals(updateType)
                || TechProcessUtilData.UPDATE_SOFT_AND_FIRMWARE.equals(updateType);
        boolean updateSoftware = TechProcessUtilData.UPDATE_SOFTWARE.equals(updateType)
                || TechProcessUtilData.UPDATE_SOFT_AND_FIRMWARE.equals(updateType);
        // Any other type stops here before any file is touched; this includes null when no -Type
        // was given, since equals(null) is false.
        if (!updateFirmware && !updateSoftware) {
            LOG.error("Unknown update type {}", updateType);
            return;
        }
        LOG.info("Start update {}. ComProxyUpdater version: {}", updateType, Version.getVersion());
        if (updateFirmware) {
            // If -Firmware is missing, TechProcessUtilData.FULL_FILENAME_KKT is used.
            String firmwareName = params[2] != null ? params[2] : TechProcessUtilData.FULL_FILENAME_KKT;
            String[] resultData = new KKTUpdater(homePath).update(firmwareName, params[3]);
            LOG.info("Firmware update result: {}", Arrays.toString(resultData));
            // Called whatever resultData holds, so it runs after a failed flash as well.
            KKTUpdater.deleteFirmwarefile(homePath, firmwareName);
        }
        // Created even for firmware-only runs, because the final call below needs it.
        ClientUpdater clientUpdater = new ClientUpdater(homePath);
        if (updateSoftware) {
            String clientName = params[1] != null ? params[1] : TechProcessUtilData.FULL_FILENAME_COMPROXY;
            String[] resultData = clientUpdater.updateFiles(clientName);
            LOG.info("Software update result: {}", Arrays.toString(resultData));
        }
        // Runs after both updates, even when resultData reported an error.
        clientUpdater.startComProxyAndAgent();
        LOG.info("End update {}", updateType);
    }
}
