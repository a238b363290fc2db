/*
 * Checks that UpdaterTaskReader, given a root directory ending in a separator, reads
 * semicolon-separated task lines from the "tasks" subfolder into UpdaterTask objects. Each test
 * builds its files in a fresh JUnit temporary folder, so tests share no state.
 */
package com.company.updater.taskUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.company.updater.updaterTasks.UpdateFirmwareTask;
import com.company.updater.updaterTasks.UpdaterTask;
import com.company.updater.updaterTasks.UpdaterTaskType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterTaskReaderTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void readsTaskFilesInNameOrderAndSkipsOtherFiles() throws Exception {
        Path tasks = temporaryFolder.newFolder("tasks").toPath();
        // Blank and whitespace-only lines should yield no task, and the last line has no third
        // field, so its port should come back null.
        write(tasks.resolve("updater_tasks_2.tsk"), "UPDATE_FIRMWARE;firmware.bin;/dev/ttyS0\n\n  \nUPDATE_FIRMWARE;other.bin\n");
        // Written after the _2 file but expected first, so order must follow file names, not
        // creation; SOMETHING is unrecognised and should map to UNKNOWN while keeping its file
        // name.
        write(tasks.resolve("updater_tasks_1.tsk"), "UPDATE_COMPROXY;Client_updates.zip\nSOMETHING;x.zip\n");
        write(tasks.resolve("updater_results.tsk"), "UPDATE_COMPROXY;old.zip;SUCCESS;;\n");
        write(tasks.resolve("updater_tasks.txt"), "UPDATE_COMPROXY;txt.zip\n");

        List<UpdaterTask> read = new UpdaterTaskReader(temporaryFolder.getRoot() + File.separator).read();

        // Four tasks: two from _1 plus two non-blank lines from _2, with the results file and the
        // .txt file contributing none.
        assertEquals(4, read.size());
        assertEquals(UpdaterTaskType.UPDATE_COMPROXY, read.get(0).getTaskType());
        assertEquals("Client_updates.zip", read.get(0).getFileName());
        assertEquals(UpdaterTaskType.UNKNOWN, read.get(1).getTaskType());
        assertEquals("x.zip", read.get(1).getFileName());
        UpdateFirmwareTask firmwareTask = (UpdateFirmwareTask) read.get(2);
        assertEquals("firmware.bin", firmwareTask.getFileName());
        assertEquals("/dev/ttyS0", firmwareTask.getPortName());
        assertNull(((UpdateFirmwareTask) read.get(3)).getPortName());
    }

    @Test
    public void missingTasksFolderGivesNoTasks() throws Exception {
        // No tasks folder is created, so both methods must return empty lists rather than fail.
        UpdaterTaskReader reader = new UpdaterTaskReader(temporaryFolder.getRoot() + File.separator);

        assertTrue(reader.getUpdaterTaskFiles().isEmpty());
        assertTrue(reader.read().isEmpty());
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
