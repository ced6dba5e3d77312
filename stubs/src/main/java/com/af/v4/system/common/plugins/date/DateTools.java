package com.af.v4.system.common.plugins.date;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/**
 * Stand-in for the framework's date helpers.
 */
public class DateTools {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

    /**
     * Now, as yyyy-MM-dd HH:mm:ss.
     */
    public static String getNow2() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    /**
     * True for a real yyyy-MM-dd HH:mm:ss or yyyy-MM-dd value.
     */
    public static boolean isValidDateTime(String value) {
        if (value == null) {
            return false;
        }
        try {
            if (value.length() == 10) {
                LocalDate.parse(value, DATE);
            } else {
                LocalDateTime.parse(value, DATE_TIME);
            }
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
