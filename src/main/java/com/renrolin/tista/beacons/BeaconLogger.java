/*
 * Wraps android.util.Log with static helpers that can also append timestamped lines to a file on
 * external storage once enableLoggingToFile(true) has been called. The i, e and w calls write to
 * the file first and then forward to Log. The two- and three-argument d overloads write nothing at
 * all. d with only a Throwable either passes the throwable's message to that empty d or hands the
 * throwable to Log.wtf. Every file write and the delete-and-recreate go through two synchronized
 * static methods that share the class lock and build the same path from LOG_MAIN_FILE.
 */
package com.renrolin.tista.beacons;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BeaconLogger {
    public static final String LOG_MAIN_FILE = "Tista.log";

    /**
     * Static flag shared by every caller. It starts off, so nothing reaches the file until
     * enableLoggingToFile(true) runs.
     */
    private static boolean logToFile = false;

    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized writeToFile,
     * which serializes access to it. Locale.US keeps the digits ASCII whatever the device locale
     * is.
     */
    private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    static {
        // File timestamps are rendered in the CET zone rather than the device's default zone.
        df.setTimeZone(TimeZone.getTimeZone("CET"));
    }


    // Debug output is disabled.
    public static void d(String tag, String msg) {
    }

    // Debug output is disabled.
    public static void d(String tag, String msg, Throwable tr) {
    }

    public static void d(String tag, Throwable tr) {
        // Only a non-empty message is passed on to d. A throwable with a null or empty message
        // goes to Log.wtf instead, along with its stack trace.
        if (tr != null && tr.getMessage() != null && !tr.getMessage().isEmpty()) {
            d(tag, tr.getMessage());
        } else {
            Log.wtf(tag, tr);
        }
    }


    public static void i(String tag, String msg, Throwable tr) {
        if (logToFile) {
            writeToFile(tag + " :i: " + msg, LOG_MAIN_FILE);
            StringWriter sw = new StringWriter();
            // The stack trace is rendered into a String through StringWriter, so it can be written
            // as a single file entry tagged ":trace:".
            tr.printStackTrace(new PrintWriter(sw));
            BeaconLogger.writeToFile(tag + " :trace: " + sw.toString(), LOG_MAIN_FILE);
        }
        // Logcat receives the entry whether or not file logging is on.
        Log.i(tag, msg, tr);

    }

    public static void i(String tag, String msg) {
        if (logToFile) {
            writeToFile(tag + " :i: " + msg, LOG_MAIN_FILE);
        }
        Log.i(tag, msg);
    }


    public static void e(String tag, String msg) {
        if (logToFile) {
            writeToFile(tag + " :e: " + msg, LOG_MAIN_FILE);
        }
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (logToFile) {
            writeToFile(tag + " :e: " + msg, LOG_MAIN_FILE);
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            BeaconLogger.writeToFile(tag + " :trace: " + sw.toString(), LOG_MAIN_FILE);
        }
        Log.e(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if (logToFile) {
            writeToFile(tag + " :w: " + msg, LOG_MAIN_FILE);
        }
        Log.w(tag, msg);
    }

    public static void w(String tag, Throwable tr) {
        if (logToFile) {
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            BeaconLogger.writeToFile(tag + " :w:trace: " + sw.toString(), LOG_MAIN_FILE);
        }
        Log.w(tag, tr);
    }

    public static void enableLoggingToFile(boolean logToFile) {
        BeaconLogger.logToFile = logToFile;
    }


    public static void deleteLogFile() {

        deleteFile(LOG_MAIN_FILE);
    }


    /**
     * Each call opens the file in append mode, writes one line and closes it, so the line is on
     * disk when the call returns. Because the method is synchronized, lines from concurrent
     * threads never interleave.
     */
    private synchronized static void writeToFile(String msg, String logFileName) {

        String timestamp = df.format(new Date());
        // Line format is "<timestamp> : <tag> :<level>: <msg>", e.g. ":i:" or ":e:".
        String msgToWrite = timestamp + " : " + msg;

        File logFile = new File(Environment.getExternalStorageDirectory(), logFileName);


        // A failed create is only printed. FileWriter in append mode below still creates the file
        // if it is missing.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // try-with-resources closes the writer even when append fails. IOExceptions are printed
        // and swallowed, so a logging call never throws to its caller.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.append(msgToWrite);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    private synchronized static void deleteFile(String logFileName) {
        File logFile = new File(Environment.getExternalStorageDirectory(), logFileName);
        try {
            // Deleting and then recreating leaves an empty file at the same path. It shares the
            // class lock with writeToFile, so it cannot run in the middle of a write.
            logFile.delete();
            logFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds the path only; the file is neither created nor checked.
     */
    public static File getLogFile() {
        return new File(Environment.getExternalStorageDirectory(), LOG_MAIN_FILE);
    }

}
