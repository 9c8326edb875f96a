/*
 * Wraps the default SharedPreferences to hold settings, consent and per-coupon state. Each
 * getInstance call builds a new FileManager with its own editor, so values staged through putExtra
 * or putAgreed are only written when apply or commit is called on that same instance. putFavorite
 * and setUsed apply at once. Coupon keys are a prefix followed by the coupon id. getLanguageCode
 * is a separate helper that reduces the device language to one of four codes.
 */
package com.renrolin.tista.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

public class FileManager {

    private static final String TAG = Logger.makeLogTag(FileManager.class);

    public static final String KEY_SETUP_FINISHED = "KEY_SETUP";
    public static final String KEY_LISTVIEW_ENABLED = "KEY_LISTVIEW_ENABLED";
    public static final String KEY_BEACON_LOGGING_ENABLED = "KEY_BEACON_LOGGING_ENABLED";
    public static final String KEY_DAILY_COUPONS = "KEY_DAILY_COUPONS";
    public static final String KEY_MAX_COUPONS = "KEY_MAX_COUPONS";
    public static final String KEY_COUPONS_RESET_DATE = "KEY_COUPONS_RESET_DATE";
    public static final String KEY_MODE = "KEY_MODE";
    public static final String KEY_DATE_OF_BIRTH = "KEY_BIRTHDAY";

    private static final String KEY_COUPON_ = "KEY_COUPON_";
    private static final String KEY_COUPON_USED_ = "KEY_COUPON_USED_";
    private static final String KEY_AGREED = "KEY_AGREED";

    /**
     * Both stay null when the constructor gets a null context; reads and writes then throw
     * NullPointerException, which isReady lets callers detect first.
     */
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mPrefsEditor;

    @SuppressLint("CommitPrefEdits")
    private FileManager(Context context) {
        if (context != null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The editor is created once and reused, so it collects every put until apply or
            // commit.
            mPrefsEditor = mPrefs.edit();
        } else {
            Logger.w(TAG, "Passed null context to File Manager");
        }
    }

    public static FileManager getInstance(Context context) {
        return LazyHolder.getInstance(context);
    }

    private static class LazyHolder {
        /**
         * Nothing is cached here: every call returns a new FileManager.
         */
        public static FileManager getInstance(Context context) {
            return new FileManager(context);
        }
    }

    public static String getLanguageCode(Context context) {

        String lang;
        Locale current = context.getResources().getConfiguration().locale;

        if (current != null && !TextUtils.isEmpty(current.getLanguage())) {
            lang = current.getLanguage();

            // Norwegian codes nb, nn and no all become nb, while da and sv pass through unchanged.
            // Any other language, or a missing one, becomes en; for example, nn gives nb and de
            // gives en.
            switch (lang) {
                case "nb":
                case "nn":
                case "no":
                    lang = "nb";
                    break;
                case "da":
                case "sv":
                    break;
                default:
                    lang = "en";
            }
        } else {
            lang = "en";
        }

        return lang;
    }

    public void apply() {
        // Writes the staged changes asynchronously; commit writes them synchronously, and its
        // success result is discarded.
        mPrefsEditor.apply();
    }

    public void commit() {
        mPrefsEditor.commit();
    }

    public FileManager putExtra(String key, String value) {
        mPrefsEditor.putString(key, value);
        // Every put is logged at debug level along with its value.
        Logger.d(TAG, "Putting preference: " + key + ", value: " + value);
        return this;
    }

    public FileManager putExtra(String key, boolean value) {
        mPrefsEditor.putBoolean(key, value);
        Logger.d(TAG, "Putting preference: " + key + ", value: " + value);
        return this;
    }

    public FileManager putExtra(String key, int value) {
        mPrefsEditor.putInt(key, value);
        Logger.d(TAG, "Putting preference: " + key + ", value: " + value);
        return this;
    }

    public FileManager putExtra(String key, long value) {
        mPrefsEditor.putLong(key, value);
        Logger.d(TAG, "Putting preference: " + key + ", value: " + value);
        return this;
    }

    /**
     * Only stages the value; it is not stored until apply or commit is called.
     */
    public FileManager putAgreed(boolean isAgreed) {
        putExtra(KEY_AGREED, isAgreed);
        return this;
    }

    public void putFavorite(int couponId, boolean isFavorite) {
        // Stored under KEY_COUPON_ followed by the id, so coupon 42 uses the key KEY_COUPON_42.
        putExtra(KEY_COUPON_ + couponId, isFavorite);
        apply();
    }

    public boolean isAgreed() {
        return getBooleanExtra(KEY_AGREED);
    }

    public boolean getBooleanExtra(String key) {
        return getBooleanExtra(key, false);
    }

    public boolean getBooleanExtra(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public String getStringExtra(String key) {
        return getStringExtra(key, null);
    }

    public String getStringExtra(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }
    public int getIntExtra(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public long getLongExtra(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    public boolean isFavorite(int couponId) {
        return mPrefs.getBoolean(KEY_COUPON_ + couponId, false);
    }

    public void setUsed(int couponId, long timeInMillis) {
        putExtra(KEY_COUPON_USED_ + couponId, timeInMillis);
        apply();
    }

    public long getUsedTime(int couponId) {
        // Returns -1 when the coupon has never been marked used.
        return mPrefs.getLong(KEY_COUPON_USED_ + couponId, -1);
    }

    /**
     * @return true if both Preference and PreferenceEditor are not null.
     */
    public boolean isReady() {
        // False when the constructor got a null context.
        return mPrefs != null
                && mPrefsEditor != null;
    }

}
