/*
 * Wraps File.delete in a thread so that deleteFile can limit the wait. Success is judged by
 * whether the file still exists, not by the return value of delete.
 */
package com.company.updater.softwareUpdater;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes one file in a thread of its own, so that a delete that hangs cannot stop the update.
 */
public class DeleteFileThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(DeleteFileThread.class);
    private static final long TIME_OUT = 30 * 1000;

    private final File file;

    public DeleteFileThread(File file) {
        this.file = file;
    }

    @Override
    public void run() {
        LOG.info("Delete file {}", file.getAbsolutePath());
        if (!file.delete()) {
            LOG.error("Can not delete file {}", file.getAbsolutePath());
        }
    }

    /**
     * Runs the delete and waits for it at most 30 s. Returns whether the file is gone.
     */
    public static boolean deleteFile(File file) {
        DeleteFileThread deleteFileThread = new DeleteFileThread(file);
        deleteFileThread.start();
        try {
            deleteFileThread.join(TIME_OUT);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the existence check
            // below still runs.
            Thread.currentThread().interrupt();
        }
        // A file that never existed counts as deleted. After a timeout the thread is left running,
        // so a false result may later turn true.
        return !file.exists();
    }
}
