/*
 * Extracts a zip archive into a target folder and returns the names of the file entries written,
 * optionally only those in a name filter. The overloads choose the folders. One uses the working
 * directory plus "\clientUpdateData" with a filter of the agent and ComProxy file names; the
 * others use clientUpdateData under a given home path. Entries that would resolve outside the
 * target are skipped. An IOException is logged and ends extraction, returning the names gathered
 * so far.
 */
package com.company.updater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnzipUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(UnzipUtil.class);

    public static String UPDATE_DATA_FOLDER            = "clientUpdateData";
    public static String AGENT_JAR_NAME                = "AgentService.jar";
    public static String AGENT_EXE_NAME                = "AgentService.exe";
    public static String COMPROXY_JAR_NAME             = "ComProxy.jar";
    /**
     * Appended straight to the working directory path, backslash included, by the one-argument
     * overload.
     */
    public static String JARS_FOR_UPDATE_FOLDER        = "\\clientUpdateData";

    public static String[] subFolderUnZip(String archiveName) {
        File out = new File(new File("").getAbsolutePath() + JARS_FOR_UPDATE_FOLDER);
        File source = new File(archiveName);
        return subFolderUnZip(out, source, new HashSet<>(Arrays.asList(
                AGENT_JAR_NAME, AGENT_EXE_NAME, COMPROXY_JAR_NAME)));
    }

    public static String[] subFolderUnZip(String archiveName, String homePath) {
        // An empty filter means every extracted file name is returned.
        return subFolderUnZip(archiveName, homePath, Collections.<String>emptySet());
    }

    public static String[] subFolderUnZip(String archiveName, String homePath, Set<String> fileNamesFilter) {
        File out = new File(homePath + File.separator + UPDATE_DATA_FOLDER);
        File source = new File(homePath + File.separator + archiveName);
        return subFolderUnZip(out, source, fileNamesFilter);
    }

    public static String[] subFolderUnZip(File out, File source, Set<String> fileNamesFilter)
    {
        ArrayList<String> fileNames = new ArrayList<String>();

        LOG.info("Try unzip file {}", source.getAbsolutePath());

        try (ZipInputStream zis = new ZipInputStream(
                    new FileInputStream(source))) {
            // The trailing separator makes the prefix check exact. With target "/h/data", an entry
            // "../x" resolves to "/h/x" and a sibling "/h/data2/x" also fails, since neither
            // starts with "/h/data/".
            String outPath = out.getCanonicalPath() + File.separator;
            ZipEntry entry = zis.getNextEntry();
            while (entry != null)
            {
                String entryName = entry.getName();
                File file  = new File(out.getAbsolutePath(), entryName);

                // entries that would land outside the target folder are skipped
                if (!file.getCanonicalPath().startsWith(outPath))
                {
                    LOG.warn("Skip zip entry outside target folder {}", entryName);
                    entry = zis.getNextEntry();
                    continue;
                }

                if (entry.isDirectory())
                {
                    file.mkdirs();
                }
                else
                {
                    File parent = file.getParentFile();

                    // Parent folders are created here too, since an archive need not list
                    // directory entries before their files.
                    if (!parent.exists())
                    {
                        parent.mkdirs();
                    }

                    byte[] buffer = new byte[1024 * 400];
                    int length;
                    long byteCount = 0;

                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                        // read() returns -1 at the end of the current entry, not of the archive,
                        // so each file gets only its own bytes.
                        while ((length = zis.read(buffer)) != -1)
                        {
                            bos.write(buffer, 0, length);
                            byteCount += length;
                        }
                    }
                    // The filter only narrows the returned names; every entry is written to disk
                    // regardless. Names are compared in full, so "lib/ComProxy.jar" does not match
                    // "ComProxy.jar".
                    if (fileNamesFilter.isEmpty() || fileNamesFilter.contains(entryName)) {
                        fileNames.add(entryName);
                    }

                    LOG.info("Unzip file {} size {} write {}", file.getName(), file.length(), byteCount);
                }

                entry = zis.getNextEntry();
            }
        }
        catch (IOException ioException) {
            LOG.error("Error unzip file {}", ioException);
        }

        return fileNames.toArray(new String[fileNames.size()]);
    }
}
