/*
 * Reads the current time through one method, currentTimeMillis, and hands it out as milliseconds,
 * a Date or an SQL Timestamp.
 */
package be.zalbera.ilabt.jfed.fedmon.util;

import java.sql.Timestamp;
import java.util.Date;

/**
 * The current time, in the forms the resources and the logic use.
 */
public class Clock {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static Date nowDate() {
        return new Date(currentTimeMillis());
    }

    public static Timestamp nowTimestamp() {
        return new Timestamp(currentTimeMillis());
    }
}
