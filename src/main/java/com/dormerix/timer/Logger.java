/*
 * Prints timestamped, tagged lines to standard output; the three-argument form follows the line
 * with the throwable's stack trace.
 */
package com.dormerix.timer;

import java.time.LocalDateTime;

public class Logger {
    public static void log(String tag, String message) {
        System.out.println(LocalDateTime.now() + " [" + tag + "] " + message);
    }

    public static void log(String tag, String message, Throwable t) {
        log(tag, message);
        t.printStackTrace(System.out);
    }
}
