/*
 * Holds fixed Russian-language error texts as public constants for failures in file extraction,
 * copying, deletion and update, stopping the ComProxy service and firmware loading; three end in "
 * : " so further text can follow.
 */
package com.company.updater;

public class ErrorMsg {
    public static final String ERROR_EXTR_FILE = "ОШИБКА ИЗВЛЕЧЕНИЯ ФАЙЛОВ";
    public static final String ERROR_COPY_FILE = "ОШИБКА КОПИРОВАНИЯ ФАЙЛА : ";
    public static final String ERROR_DELETE_FILE = "ОШИБКА УДАЛЕНИЯ ФАЙЛА : ";
    public static final String ERROR_CHANGE_FILE = "ОШИБКА ОБНОВЛЕНИЯ ФАЙЛА : ";
    public static final String ERROR_STOP_COMPROXY = "ОШИБКА ОСТАНОВКИ СЛУЖБЫ COMPROXY";
    public static final String ERROR_FW_LOADING = "ОШИБКА ЗАГРУЗКИ ПО ФИСКАЛЬНОГО РЕГИСТРАТОРА";
    public static final String ERROR_FW_BIOS_INTERRUPTED = "ОБНОВЛЕНИЕ ПО ККТ ПРЕРВАНО";
    public static final String ERROR_FW_NOT_FOUND_AFTER_FLASHING = "Устройство не обнаружено после прошивки";
}
