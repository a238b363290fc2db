/*
 * Runs the task-file entry point end to end against a Python script that acts as the register on a
 * path it creates. There are three firmware tasks: a missing file, a port that does not exist, and
 * a good run. It then checks the result lines, the image the script stored, that firmware.bin was
 * deleted, and the order of commands the script printed.
 */
package com.company.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Flashes firmware through Main.main into the register stand-in stubs/kkt_device.py.
 */
public class FirmwareTaskRunTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private Process device;

    @After
    public void stopDevice() {
        if (device != null) {
            // Kills the script even when an assertion failed, so no process outlives the run.
            device.destroy();
        }
    }

    @Test
    public void taskRunFlashesFirmwareAndRecordsFailedTasks() throws Exception {
        Path home = temporaryFolder.newFolder().toPath();
        Path port = home.resolve("kkt");
        Path image = home.resolve("image.bin");
        Path deviceOutput = home.resolve("device.out");
        device = new ProcessBuilder("python3", "stubs/kkt_device.py", port.toString(), image.toString())
                .redirectErrorStream(true).redirectOutput(deviceOutput.toFile()).start();
        // Waits at most 50 × 100 ms = 5 s for the script to create the port path.
        for (int i = 0; i < 50 && !Files.exists(port); i++) {
            Thread.sleep(100);
        }
        byte[] firmware = new byte[600];
        // Seed 1 makes the 600 bytes the same on every run.
        new Random(1).nextBytes(firmware);
        Files.write(home.resolve("firmware.bin"), firmware);
        MainTest.write(home.resolve("tasks/updater_tasks.tsk"), "UPDATE_FIRMWARE;missing.bin;" + port + "\n"
                + "UPDATE_FIRMWARE;firmware.bin;" + home.resolve("no-such-port") + "\n"
                + "UPDATE_FIRMWARE;firmware.bin;" + port + "\n");

        // -Type=tsk selects task-file mode; the home path has no trailing separator, and
        // argsResolver adds one.
        Main.main(new String[]{"-Type=tsk", "-HomePath=" + home});

        // The first line expects the fixed message for a file that cannot be used, the second
        // ERROR_FW_LOADING, and the third SUCCESS with empty code and message.
        assertEquals(Arrays.asList(
                "UPDATE_FIRMWARE;missing.bin;ERROR;1;Проблемы с файлом прошивки: нулевой размер",
                "UPDATE_FIRMWARE;firmware.bin;ERROR;1;" + ErrorMsg.ERROR_FW_LOADING,
                "UPDATE_FIRMWARE;firmware.bin;SUCCESS;;"),
                Files.readAllLines(home.resolve("tasks/updater_results.tsk"), StandardCharsets.UTF_8));
        // 600 bytes fill three 256-byte blocks, 768 bytes in all, with the last 168 padded with
        // 0xFF.
        byte[] expectedImage = Arrays.copyOf(firmware, 768);
        Arrays.fill(expectedImage, 600, 768, (byte) 0xFF);
        assertArrayEquals(expectedImage, Files.readAllBytes(image));
        // firmware.bin must be gone after the run, even though one of the tasks that used it
        // failed.
        assertFalse(Files.exists(home.resolve("firmware.bin")));

        List<String> printed = Files.readAllLines(deviceOutput, StandardCharsets.UTF_8);
        // The index must be above 0, so the date/time query 0x13 is not the first command. The
        // next line must be command 0x10 with two six-digit parameters.
        int dateTimeCommand = printed.indexOf("command 13 params ['']");
        assertTrue(printed.toString(), dateTimeCommand > 0);
        assertTrue(printed.toString(), printed.get(dateTimeCommand + 1).matches("command 10 params \\['\\d{6}', '\\d{6}'\\]"));
    }
}
