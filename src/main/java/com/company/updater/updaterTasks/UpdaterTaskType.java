/*
 * Constant names must match the first task field exactly, as valueOf requires.
 */
package com.company.updater.updaterTasks;

/**
 * UNKNOWN stands for a type the task reader does not know; Main records such a task as ERROR.
 */
public enum UpdaterTaskType {
    UPDATE_COMPROXY,
    UPDATE_FIRMWARE,
    UNKNOWN
}
