package com.af.v4.system.common.plugins.core;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Stand-in for the framework's common helpers.
 */
public class CommonTools {

    /**
     * A random number from min to max, both included.
     */
    public static int getRandomNumber(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /**
     * The part after (or, with after false, before) the first separator; without the separator,
     * the whole text when keepWhole is true, else an empty text.
     */
    public static String substringAroundFirst(String text, String separator, boolean after, boolean keepWhole) {
        int index = text.indexOf(separator);
        if (index < 0) {
            return keepWhole ? text : "";
        }
        return after ? text.substring(index + separator.length()) : text.substring(0, index);
    }
}
