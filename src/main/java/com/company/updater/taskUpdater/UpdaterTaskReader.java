/*
 * Collects tasks from every matching file in the tasks folder into one list, ordered by file name
 * and then by line. Each trimmed, non-blank line is split on ';'. It becomes an UpdaterTask, or an
 * UpdateFirmwareTask with a port when the type is UPDATE_FIRMWARE. Lines with an unknown type are
 * kept as UNKNOWN tasks, not dropped, so they can still be reported.
 */
package com.company.updater.taskUpdater;

import com.company.updater.TechProcessUtilData;
import com.company.updater.updaterTasks.UpdateFirmwareTask;
import com.company.updater.updaterTasks.UpdaterTask;
import com.company.updater.updaterTasks.UpdaterTaskType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the task files &lt;home&gt;tasks/updater_tasks*.tsk. Each non-blank line is one task:
 * TYPE;fileName, or UPDATE_FIRMWARE;fileName;portName.
 */
public class UpdaterTaskReader {

    private static final Logger LOG = LoggerFactory.getLogger(UpdaterTaskReader.class);

    private final String homePath;

    public UpdaterTaskReader(String homePath) {
        this.homePath = homePath;
    }

    /**
     * Task files in name order; none when the tasks folder is missing.
     */
    public List<File> getUpdaterTaskFiles() {
        // listFiles returns null when the folder is missing or unreadable; the check below handles
        // that.
        File[] files = new File(homePath + TechProcessUtilData.BASE_UPDATER_TASKS_FILENAME).listFiles((dir, name) ->
                name.startsWith(TechProcessUtilData.UPDATER_TASKS_FILENAME)
                        && name.endsWith(TechProcessUtilData.TASK_FILE_EXTENSION));
        if (files == null) {
            return new ArrayList<>();
        }
        // File sorts by path, so with these names updater_tasks.tsk comes before
        // updater_tasks2.tsk, because '.' sorts before '2'.
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    public List<UpdaterTask> read() throws IOException {
        List<UpdaterTask> tasks = new ArrayList<>();
        for (File file : getUpdaterTaskFiles()) {
            LOG.info("Read task file {}", file.getAbsolutePath());
            // Each file is read whole as UTF-8; a read or decoding failure throws IOException and
            // ends reading of all the files.
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    tasks.add(parseTask(line.trim()));
                }
            }
        }
        return tasks;
    }

    private UpdaterTask parseTask(String line) {
        // The -1 limit keeps empty fields: "UPDATE_FIRMWARE;a.bin;" gives a port of "" rather than
        // null.
        String[] fields = line.split(";", -1);
        // A line with no ';' gets a null file name.
        String fileName = fieldOrNull(fields, 1);
        UpdaterTaskType taskType;
        try {
            // valueOf matches exactly, so "update_firmware" becomes UNKNOWN.
            taskType = UpdaterTaskType.valueOf(fields[0]);
        } catch (IllegalArgumentException e) {
            LOG.error("Unknown task type {}", fields[0]);
            taskType = UpdaterTaskType.UNKNOWN;
        }
        if (taskType == UpdaterTaskType.UPDATE_FIRMWARE) {
            return new UpdateFirmwareTask(fileName, fieldOrNull(fields, 2));
        }
        return new UpdaterTask(taskType, fileName);
    }

    private static String fieldOrNull(String[] fields, int index) {
        return index < fields.length ? fields[index] : null;
    }
}
