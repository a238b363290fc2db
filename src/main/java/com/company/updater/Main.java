/*
 * Entry point: it turns `-Key=value` arguments into a six-slot array and sets up logging under the
 * home path. For type "tsk" it reads the task list, runs the tasks, records their results, and
 * removes firmware and task files before starting ComProxy and the agent. Any other non-null type
 * hands the raw arguments to the legacy Main, and a null type does nothing. Exceptions are printed
 * and logged, not rethrown.
 */
package com.company.updater;

import com.company.updater.firmwareUpdater.KKTUpdater;
import com.company.updater.logConfig.LogConfig;
import com.company.updater.softwareUpdater.ClientUpdater;
import com.company.updater.softwareUpdater.DeleteFileThread;
import com.company.updater.taskUpdater.UpdaterTaskReader;
import com.company.updater.taskUpdater.UpdaterTaskResultWriter;
import com.company.updater.updaterTasks.UpdateFirmwareTask;
import com.company.updater.updaterTasks.UpdaterTask;
import com.company.updater.updaterTasks.UpdaterTaskType;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    private static final String PID_KEY = "-PID";
    private static final String UPDATE_TYPE_KEY = "-Type";
    private static final String SOFTWARE_FILE_NAME_KEY = "-Client";
    private static final String FIRMWARE_FILE_NAME_KEY = "-Firmware";
    private static final String PORT_NAME_KEY = "-Port";
    private static final String HOMEPATH_NAME_KEY = "-HomePath";

    public static void main(String[] args) {
        try {
            String[] params = argsResolver(args);
            String homePath = params[5];
            LogConfig.configureLogger(homePath);
            LOG.debug("Input params: {}", Arrays.toString(params));
            if (params[0] != null) {
                if (params[0].equals(TechProcessUtilData.UPDATE_BY_TASK)) {
                    LOG.info("Start update by task. ComProxyUpdater version: {}", Version.getVersion());
                    UpdaterTaskReader updaterTaskReader = new UpdaterTaskReader(homePath);
                    List<UpdaterTask> updaterTaskList = updaterTaskReader.read();
                    // This runs to completion, with results written, before ComProxy and the agent
                    // are started below.
                    executeUpdaterTasks(updaterTaskList, homePath);
                    ClientUpdater clientUpdater = new ClientUpdater(homePath);
                    clientUpdater.startComProxyAndAgent();
                    LOG.info("End update task");
                } else {
                    com.company.updater.legacy.Main.main(args);
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            LOG.error("Error {}", e);
        }
    }

    /**
     * Runs tasks in list order with one result array each and writes all results at once. Only
     * then does it call deleteFirmwarefile for each firmware task and delete each task file found
     * by a fresh reader.
     */
    private static void executeUpdaterTasks(List<UpdaterTask> updaterTaskList, String homePath) {
        UpdaterTaskResultWriter updaterTaskResultWriter = new UpdaterTaskResultWriter(homePath);
        // Only the first UPDATE_COMPROXY task calls updateFiles; later ones are reported as
        // SUCCESS with two empty fields and touch no files.
        boolean comProxyUpdated = false;
        for (UpdaterTask updaterTask : updaterTaskList) {
            if (updaterTask.getTaskType().equals(UpdaterTaskType.UPDATE_COMPROXY)) {
                String[] resultData;
                if (!comProxyUpdated) {
                    ClientUpdater clientUpdater = new ClientUpdater(homePath);
                    resultData = clientUpdater.updateFiles(updaterTask.getFileName());
                    comProxyUpdated = true;
                } else {
                    resultData = new String[]{"SUCCESS", "", ""};
                }
                updaterTaskResultWriter.addTaskResult(updaterTask, resultData);
            } else if (updaterTask.getTaskType().equals(UpdaterTaskType.UPDATE_FIRMWARE)) {
                // The cast gives access to getPortName; a firmware-typed task of another class
                // would throw ClassCastException here.
                UpdateFirmwareTask updateFirmwareTask = (UpdateFirmwareTask) updaterTask;
                KKTUpdater kktUpdater = new KKTUpdater(homePath);
                String[] resultData = kktUpdater.update(updateFirmwareTask.getFileName(), updateFirmwareTask.getPortName());
                updaterTaskResultWriter.addTaskResult(updaterTask, resultData);
            } else {
                updaterTaskResultWriter.addTaskResult(updaterTask, new String[]{"ERROR"});
            }
        }
        updaterTaskResultWriter.writeResults();

        // Cleanup comes after writeResults, so an exception while writing leaves firmware and task
        // files in place.
        for (UpdaterTask updaterTask : updaterTaskList) {
            if (updaterTask.getTaskType().equals(UpdaterTaskType.UPDATE_FIRMWARE)) {
                KKTUpdater.deleteFirmwarefile(homePath, updaterTask.getFileName());
            }
        }
        UpdaterTaskReader updaterTaskReader = new UpdaterTaskReader(homePath);
        for (File file : updaterTaskReader.getUpdaterTaskFiles()) {
            DeleteFileThread.deleteFile(file);
        }
    }

    /**
     * Fills slot 0 type, 1 client file, 2 firmware file, 3 port, 4 PID, 5 home path; keys not
     * given stay null and a repeated key keeps its last value.
     */
    public static String[] argsResolver(String[] args) throws Exception {
        String[] result = new String[6];

        // Checks use contains(), so the first key tested that occurs anywhere in the argument
        // wins, e.g. "-Client=a-Type" fills slot 0 because -Type is tested first.
        for (String arg : args) {
            if (arg.contains(UPDATE_TYPE_KEY)) {
                result[0] = getValue(arg);
            } else if (arg.contains(SOFTWARE_FILE_NAME_KEY)) {
                result[1] = getValue(arg);
            } else if (arg.contains(FIRMWARE_FILE_NAME_KEY)) {
                result[2] = getValue(arg);
            } else if (arg.contains(PORT_NAME_KEY)) {
                result[3] = getValue(arg);
            } else if (arg.contains(PID_KEY)) {
                result[4] = getValue(arg);
            } else if (arg.contains(HOMEPATH_NAME_KEY)) {
                result[5] = getValue(arg);
                if (!result[5].endsWith(File.separator)) {
                    result[5] = result[5] + File.separator;
                }
            } else if (result[5] == null) {
                throw new Exception("Invalid homePath param in -HomePath");
            }
        }

        return result;
    }

    /**
     * Returns the text after the first '='; with no '=' indexOf gives -1, so the whole argument
     * comes back, e.g. "-Type" yields "-Type".
     */
    private static String getValue(String value) {
        return value.substring(value.indexOf("=")+1);
    }
}
