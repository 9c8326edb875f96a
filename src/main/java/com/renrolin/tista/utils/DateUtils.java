/*
 * Formats and parses dates with English-locale SimpleDateFormat patterns, and checks a user's age
 * from a date of birth. Every formatDate overload ends in the version that takes a long and a
 * pattern.
 */
package com.renrolin.tista.utils;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    public static final String DATE_PATTERN_STANDARD = "yyyy-MM-dd";
    public static final String DATE_PATTERN_CONCRETE = "yyyy-MM-dd HH:mm:ss";
    private static final String TAG = Logger.makeLogTag(DateUtils.class);

    private DateUtils() {
        // Util class
    }

    /**
     * month is Calendar's zero-based month, where 0 is January. The time of day stays at the
     * current time, but the standard pattern does not print it.
     */
    public static String formatDate(int year, int month, int day) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return formatDate(calendar.getTime());
    }

    public static String formatDate(Date date) {
        return formatDate(date.getTime());
    }
    public static String formatDate(Date date, String pattern) {
        return formatDate(date.getTime(), pattern);
    }

    public static String formatDate(long timeInMillis) {
        return formatDate(timeInMillis, DATE_PATTERN_STANDARD);
    }

    public static String formatDate(long timeInMillis, String pattern) {
        // A new formatter is created for each call, since SimpleDateFormat instances are not
        // thread-safe.
        final Format format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return format.format(timeInMillis);
    }

    /**
     * Expects yyyy-MM-dd text and returns null when it cannot be parsed; the failure is logged.
     */
    public static Date parseDate(String dateString) {
        DateFormat format = new SimpleDateFormat(DATE_PATTERN_STANDARD, Locale.ENGLISH);
        Date date = null;

        try {
            date = format.parse(dateString);
        } catch (ParseException e) {
            Logger.d(TAG, e);
        }

        return date;
    }

    /**
     * Counts completed years and subtracts one when this year's birthday is still ahead. The
     * comparison is strict: with age 18, someone who turns 18 today gives 18 > 18, which is false,
     * and the method only returns true from their 19th birthday.
     */
    public static boolean isUserOlderThan(int age, Calendar dateOfBirth) {
        Calendar today = Calendar.getInstance();
        int diff_year = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);

        if (today.get(Calendar.MONTH) < dateOfBirth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dateOfBirth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dateOfBirth.get(Calendar.DAY_OF_MONTH))) {
            diff_year--;
        }

        return diff_year > age;
    }
}
