package com.renrolin.tista.utils;

import android.util.Log;

public final class Logger {

    private static final String LOG_PREFIX = "Tista_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    /**
     * Tag length limit used by android.util.Log.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private Logger() {
    }

    /* This class is never initialized */

    public static String makeLogTag(Class class_) {
        return makeLogTag(class_.getSimpleName());
    }

    /**
     * Don't use this when obfuscating class names!
     */
    public static String makeLogTag(String str) {
        // "Tista_" takes 6 characters, so names over 17 characters are cut to their first 16: a
        // 20-character name gives a 22-character tag.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }
        return LOG_PREFIX + str;
    }

    /**
     * Debug logging is disabled, so this does nothing.
     */
    public static void d(String tag, String message) {
    }

    /**
     * Debug logging is disabled, so this does nothing.
     */
    public static void d(String tag, String message, Throwable t) {
    }

    /**
     * Don't use this in final release builds for production! Use only for development.
     */
    public static void d(String tag, Throwable t) {
        // A throwable with a message goes to the no-op d(tag, message) above; only one without a
        // message reaches the log, via Log.wtf.
        if(t != null && t.getMessage() != null && !t.getMessage().isEmpty()) {
            d(tag, t.getMessage());
        } else {
            Log.wtf(tag, t);
        }
    }

    /**
     * Use this to print general information. This shouldn't return any massive data.
     */
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Use this to print general information. This shouldn't return any massive data.
     */
    public static void i(String tag, String message, Throwable t) {
        Log.i(tag, message, t);
    }

    /**
     * Use this to print error messages and stack traces.
     */
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Use this to print error messages and stack traces.
     */
    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    /**
     * Use this to print exceptions.
     */
    public static void w(String tag, Throwable t) {
        Log.w(tag, t);
    }

    /**
     * Use this to print exceptions.
     */
    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
