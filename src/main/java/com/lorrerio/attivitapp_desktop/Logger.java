/*
 * Writes the program's log lines to standard output, each with a timestamp and an optional tag.
 */
package com.lorrerio.attivitapp_desktop;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    public static void info(String message) {
        info("LORRERIO", message);
    }

    public static void info(String tag, String message) {
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + tag + "] " + message);
    }
}
