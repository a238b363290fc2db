/*
 * Runs ClientUpdater.copyFile(newFile, oldFile) on a separate thread and exposes the outcome
 * through a volatile flag, which the waiting thread reads after join.
 */
package com.company.updater.softwareUpdater;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts newFile in oldFile's place; ClientUpdater.changeFile runs it under its time limit.
 */
public class ChangeFileThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(ChangeFileThread.class);

    private final File newFile;
    private final File oldFile;
    /**
     * Stays false if copyFile throws or has not yet returned, so a join that timed out reads as
     * not copied.
     */
    private volatile boolean copied;

    public ChangeFileThread(File newFile, File oldFile) {
        this.newFile = newFile;
        this.oldFile = oldFile;
    }

    @Override
    public void run() {
        try {
            copied = ClientUpdater.copyFile(newFile, oldFile);
        } catch (IOException e) {
            LOG.error("Error change file {} {}", oldFile.getAbsolutePath(), e);
        }
    }

    public boolean isCopied() {
        return copied;
    }
}
