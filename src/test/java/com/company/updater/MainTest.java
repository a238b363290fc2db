/*
 * Drives com.company.updater.Main through task files and legacy arguments on fresh temporary home
 * folders built by makeHome. makeHome seeds old files plus a Client_updates.zip in which each
 * entry holds "new " followed by its own name, so every assertion can tell which version a file
 * holds. The checks cover files replaced, backed up, kept and removed, plus the results file, the
 * log file and argsResolver.
 */
package com.company.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.updater.softwareUpdater.ClientUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void taskRunUpdatesComProxyAndRecordsUnknownTaskAsError() throws IOException {
        Path home = makeHome();
        // The second line has an unknown type; it must still yield a result line, as UNKNOWN with
        // ERROR and an empty code and message.
        write(home.resolve("tasks/updater_tasks.tsk"), "UPDATE_COMPROXY;Client_updates.zip\nSOMETHING_ELSE;x.zip\n");

        // Main.main is called in-process; each case gets its own home folder, so runs do not share
        // files.
        Main.main(new String[]{"-Type=tsk", "-HomePath=" + home});

        assertComProxyUpdated(home);
        assertEquals(Arrays.asList("UPDATE_COMPROXY;Client_updates.zip;SUCCESS;;", "UNKNOWN;x.zip;ERROR;;"),
                Files.readAllLines(home.resolve("tasks/updater_results.tsk"), StandardCharsets.UTF_8));
        // The task file must be gone after the run.
        assertFalse(Files.exists(home.resolve("tasks/updater_tasks.tsk")));
        // A non-empty log under the home path shows that the file appender was set up for this
        // home.
        assertTrue(Files.size(home.resolve("logs/ComProxyUpdater.log")) > 0);
    }

    @Test
    public void taskRunMakesMissingAgentLibsFolder() throws IOException {
        Path home = makeHome();
        // Removes agent/libs entirely; the update must create the folder again to place a.jar.
        Files.delete(home.resolve("agent/libs/old.jar"));
        Files.delete(home.resolve("agent/libs"));
        write(home.resolve("tasks/updater_tasks.tsk"), "UPDATE_COMPROXY;Client_updates.zip\n");

        Main.main(new String[]{"-Type=tsk", "-HomePath=" + home});

        assertEquals(Arrays.asList("UPDATE_COMPROXY;Client_updates.zip;SUCCESS;;"),
                Files.readAllLines(home.resolve("tasks/updater_results.tsk"), StandardCharsets.UTF_8));
        // The update must still be complete: both the root jar and the agent lib are new.
        assertEquals("new ComProxy.jar", read(home.resolve("ComProxy.jar")));
        assertEquals("new agent/libs/a.jar", read(home.resolve("agent/libs/a.jar")));
    }

    @Test
    public void taskRunReportsFileThatCannotBeWrittenAsError() throws IOException {
        // First case: a plain file named sub blocks the creation of sub/new2.txt.
        Path newFileUnderPlainFile = makeHome();
        write(newFileUnderPlainFile.resolve("sub"), "plain file");
        // Second case: a plain file at agent/libs blocks agent/libs/a.jar.
        Path agentLibsPlainFile = makeHome();
        Files.delete(agentLibsPlainFile.resolve("agent/libs/old.jar"));
        Files.delete(agentLibsPlainFile.resolve("agent/libs"));
        write(agentLibsPlainFile.resolve("agent/libs"), "plain file");

        for (Path home : Arrays.asList(newFileUnderPlainFile, agentLibsPlainFile)) {
            write(home.resolve("tasks/updater_tasks.tsk"), "UPDATE_COMPROXY;Client_updates.zip\n");

            Main.main(new String[]{"-Type=tsk", "-HomePath=" + home});

            String result = Files.readAllLines(home.resolve("tasks/updater_results.tsk"), StandardCharsets.UTF_8).get(0);
            // Only the prefix is checked, since the message after code 1 depends on which write
            // failed.
            assertTrue(result, result.startsWith("UPDATE_COMPROXY;Client_updates.zip;ERROR;1;"));
        }
    }

    @Test
    public void legacySoftwareRunUpdatesComProxy() throws IOException {
        Path home = makeHome();

        // Legacy mode names the archive with -Client and uses no task file.
        Main.main(new String[]{"-Type=sw", "-Client=Client_updates.zip", "-HomePath=" + home});

        assertComProxyUpdated(home);
    }

    @Test
    public void missingArchiveIsExtractionError() throws IOException {
        // An empty home, so Client_updates.zip does not exist.
        File home = temporaryFolder.newFolder();

        // The trailing separator is added by hand because the constructor is called directly, not
        // through argsResolver.
        String[] result = new ClientUpdater(home.getPath() + File.separator).updateFiles("Client_updates.zip");

        // A missing archive gives status ERROR, code 1 and the extraction message.
        assertArrayEquals(new String[]{"ERROR", "1", ErrorMsg.ERROR_EXTR_FILE}, result);
    }

    @Test
    public void argsResolverReadsKeysAndEndsHomePathWithSeparator() throws Exception {
        // Slots are type, client, firmware, port, PID and home; keys not given stay null, and
        // "/opt/home" gains a trailing "/".
        assertArrayEquals(new String[]{"fw", null, "f.bin", "/dev/ttyS0", null, "/opt/home/"},
                Main.argsResolver(new String[]{"-Type=fw", "-Firmware=f.bin", "-Port=/dev/ttyS0", "-HomePath=/opt/home"}));
    }

    @Test(expected = Exception.class)
    public void argsResolverRejectsUnknownArgumentBeforeHomePath() throws Exception {
        // A stray argument before -HomePath must make argsResolver throw.
        Main.argsResolver(new String[]{"-Type=sw", "bad", "-HomePath=/opt/home"});
    }

    /**
     * Each call returns a new folder, so several homes can exist in one run, as the
     * unwritable-file case needs.
     */
    private Path makeHome() throws IOException {
        Path home = temporaryFolder.newFolder().toPath();
        write(home.resolve("ComProxy.jar"), "old jar");
        write(home.resolve("ComProxy.ini"), "old ini");
        write(home.resolve("agent/libs/old.jar"), "old agent lib");
        write(home.resolve("conf/app.txt"), "old app");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(home.resolve("Client_updates.zip").toFile()))) {
            // Entries cover a root jar, the ini, an agent lib, new root and nested files, and a
            // conf file that already exists.
            for (String name : new String[]{"ComProxy.jar", "ComProxy.ini", "agent/libs/a.jar", "new.txt", "sub/new2.txt", "conf/app.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("new " + name).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return home;
    }

    /**
     * Expected result of one ComProxy update: old files are backed up under oldVersion with an
     * old_ prefix, archive contents are laid over the home folder, and both the archive and the
     * clientUpdateData folder are removed afterwards.
     */
    private static void assertComProxyUpdated(Path home) throws IOException {
        assertEquals("new ComProxy.jar", read(home.resolve("ComProxy.jar")));
        assertEquals("old jar", read(home.resolve("oldVersion/old_ComProxy.jar")));
        // The ComProxy.ini in the archive must not overwrite the existing one.
        assertEquals("old ini", read(home.resolve("ComProxy.ini")));
        assertEquals("new agent/libs/a.jar", read(home.resolve("agent/libs/a.jar")));
        // old.jar, which is not in the archive, must be gone from agent/libs.
        assertFalse(Files.exists(home.resolve("agent/libs/old.jar")));
        assertEquals("new new.txt", read(home.resolve("new.txt")));
        assertEquals("new sub/new2.txt", read(home.resolve("sub/new2.txt")));
        assertEquals("new conf/app.txt", read(home.resolve("conf/app.txt")));
        assertEquals("old app", read(home.resolve("oldVersion/old_conf/app.txt")));
        assertFalse(Files.exists(home.resolve("Client_updates.zip")));
        assertFalse(Files.exists(home.resolve("clientUpdateData")));
    }

    static void write(Path file, String text) throws IOException {
        // Creates parent folders, so tasks/ and agent/libs/ appear on the first write.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads as UTF-8 to match write, so contents compare as the same strings.
     */
    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
