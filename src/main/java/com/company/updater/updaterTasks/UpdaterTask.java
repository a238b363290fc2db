/*
 * Holds one parsed task line as read. The file name may be null when the line had no second field,
 * and the result writer then prints it as empty.
 */
package com.company.updater.updaterTasks;

/**
 * One line of a task file: the task type and a file name relative to the home folder.
 */
public class UpdaterTask {
    private final UpdaterTaskType taskType;
    private final String fileName;

    public UpdaterTask(UpdaterTaskType taskType, String fileName) {
        this.taskType = taskType;
        this.fileName = fileName;
    }

    public UpdaterTaskType getTaskType() {
        return taskType;
    }

    public String getFileName() {
        return fileName;
    }
}
