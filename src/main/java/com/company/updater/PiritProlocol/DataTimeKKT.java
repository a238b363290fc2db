/*
 * Pairs the date and time strings from the register, kept exactly as received, with no parsing or
 * checks on their form.
 */
package com.company.updater.PiritProlocol;

/**
 * The register's date and time as it gives them in the reply to 0x13.
 */
public class DataTimeKKT {
    private final String date;
    private final String time;

    public DataTimeKKT(String date, String time) {
        this.date = date;
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
