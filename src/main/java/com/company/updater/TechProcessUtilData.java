/*
 * Shared constants: the -Type codes, the client archive and firmware file names, java launch
 * prefixes, the `-Key=` argument prefixes and the names used for task and result files.
 */
package com.company.updater;

import java.io.File;

public final class TechProcessUtilData {
    // Ключи типов процесса обновления
    public static final String UPDATE_SOFTWARE = "sw";    // обновление ПО
    public static final String UPDATE_FIRMWARE = "fw";    // обновление прошивки
    /**
     * This is the only type code Main handles itself; every other value is passed to the legacy
     * Main.
     */
    public static final String UPDATE_BY_TASK = "tsk";
    public static final String UPDATE_SOFT_AND_FIRMWARE = "fw_sw";    // обновление ПО и прошивки

    public static final String UPDATER_NAME = "ComProxyUpdater.jar";

    public static final String FILE_EXTENTSION_COMPROXY = ".zip";
    public static final String BASE_FILENAME_COMPROXY = "Client_updates";
    /**
     * Resolves to "Client_updates.zip"; the firmware name below resolves to "firmware.bin".
     */
    public static final String FULL_FILENAME_COMPROXY = BASE_FILENAME_COMPROXY + FILE_EXTENTSION_COMPROXY;

    public static final String BASE_FILENAME_KKT = "firmware";
    public static final String FILE_EXTENTSION_KKT = ".bin";
    public static final String FULL_FILENAME_KKT = BASE_FILENAME_KKT + FILE_EXTENTSION_KKT;

    /**
     * A command-line fragment rather than a file path: it starts with a separator, e.g.
     * "/jre/bin/java ... -jar" on Linux, and already carries the encoding option and -jar.
     */
    public static final String JAVA_PATH = File.separator + "jre" + File.separator + "bin" + File.separator + "java -Dfile.encoding=UTF-8 -jar";
    public static final String TINYCORE_JAVA = "java -Dfile.encoding=UTF-8 -jar";

    /**
     * Unlike Main's keys these include '=', so key plus value forms one argument that argsResolver
     * can split.
     */
    public static final String TYPE_KEY = "-Type=";
    public static final String FIRMWARE_KEY = "-Firmware=";
    public static final String PORT_KEY = "-Port=";
    public static final String PID_KEY = "-PID=";
    public static final String HOMEPATH_KEY = "-HomePath=";
    public static final String CLIENT_KEY = "-Client=";

    public static final String UPDATER_TASKS_FILENAME = "updater_tasks";
    public static final String UPDATER_RESULTS_FILENAME = "updater_results";
    public static final String UPDATER_TASKS_DIR_NAME = "tasks";
    public static final String BASE_UPDATER_TASKS_FILENAME = UPDATER_TASKS_DIR_NAME + File.separator;
    public static final String TASK_FILE_EXTENSION = ".tsk";
}
