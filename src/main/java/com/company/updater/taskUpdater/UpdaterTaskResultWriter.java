/*
 * Holds one semicolon-joined line per task in memory and writes them all at once to the results
 * file. Tasks must be added, in order, before writeResults is called; nothing reaches the disk
 * until then.
 */
package com.company.updater.taskUpdater;

import com.company.updater.TechProcessUtilData;
import com.company.updater.updaterTasks.UpdaterTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes &lt;home&gt;tasks/updater_results.tsk, one line a task: TYPE;fileName;status;code;message.
 */
public class UpdaterTaskResultWriter {

    private static final Logger LOG = LoggerFactory.getLogger(UpdaterTaskResultWriter.class);

    private final String homePath;
    private final List<String> resultLines = new ArrayList<>();

    public UpdaterTaskResultWriter(String homePath) {
        this.homePath = homePath;
    }

    /**
     * A missing or null value of resultData ({status, code, message}) is written empty.
     */
    public void addTaskResult(UpdaterTask task, String[] resultData) {
        // Slots 2 to 4 start null and are filled in order from resultData.
        String[] fields = new String[]{task.getTaskType().name(), task.getFileName(), null, null, null};
        // resultData may hold at most three entries; a fourth would index past fields.
        for (int i = 0; i < resultData.length; i++) {
            fields[i + 2] = resultData[i];
        }
        // For an UPDATE_COMPROXY task on Client_updates.zip with {"SUCCESS", null, null}, the line
        // is "UPDATE_COMPROXY;Client_updates.zip;SUCCESS;;".
        resultLines.add(Arrays.stream(fields).map(field -> field == null ? "" : field).collect(Collectors.joining(";")));
    }

    public void writeResults() {
        File resultFile = new File(homePath + TechProcessUtilData.BASE_UPDATER_TASKS_FILENAME
                + TechProcessUtilData.UPDATER_RESULTS_FILENAME + TechProcessUtilData.TASK_FILE_EXTENSION);
        try {
            // With no options, Files.write creates or truncates the file, so the results of an
            // earlier run are replaced.
            Files.write(resultFile.toPath(), resultLines, StandardCharsets.UTF_8);
            LOG.info("Task results written to {}", resultFile.getAbsolutePath());
        } catch (IOException e) {
            LOG.error("Error write task results {}", e);
        }
    }
}
