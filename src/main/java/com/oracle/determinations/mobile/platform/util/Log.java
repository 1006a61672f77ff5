package com.oracle.determinations.mobile.platform.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging for the mobile runtime: each message goes to the logger named after the class of the
 * source (the source itself when it is a Class).
 */
public final class Log {
    private Log() {
    }

    private static Logger logger(Object source) {
        Class<?> c = source instanceof Class ? (Class<?>) source : source.getClass();
        return Logger.getLogger(c.getName());
    }

    public static void info(Object source, String message) {
        logger(source).info(message);
    }

    public static void severe(Object source, String message) {
        logger(source).severe(message);
    }

    public static void severe(Object source, Throwable th) {
        logger(source).log(Level.SEVERE, th.getMessage(), th);
    }
}
