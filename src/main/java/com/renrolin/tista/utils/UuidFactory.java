/*
 * Returns a device identifier, computing it on first use and caching it with FileManager under
 * PREF_DEVICE_UUID. getUuId caches the raw ANDROID_ID, while getUuId_New caches an MD5 hex digest
 * of ANDROID_ID followed by the application id. Both read and write the same key, so whichever
 * method stores a value first fixes the result that either method returns afterwards.
 */
package com.renrolin.tista.utils;

import android.content.Context;
import android.provider.Settings;

import com.renrolin.tista.BuildConfig;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UuidFactory {

    private static final String PREF_DEVICE_UUID = "pref_device_uuid";

    public static String getUuId(Context context) {
        FileManager fileManager = FileManager.getInstance(context);
        String uuid = fileManager.getStringExtra(PREF_DEVICE_UUID);
        if (uuid == null) {
            uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            fileManager.putExtra(PREF_DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }

    public static String getUuId_New(Context context) {
        FileManager fileManager = FileManager.getInstance(context);
        String uuid = fileManager.getStringExtra(PREF_DEVICE_UUID);
        if (uuid == null) {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceId = android_id + BuildConfig.APPLICATION_ID;
            // Appending the application id before hashing makes the digest differ between apps on
            // the same device.
            uuid = encodeToMD5(deviceId);
            fileManager.putExtra(PREF_DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }


    private static String encodeToMD5(String deviceId) {
        String hash = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(deviceId.getBytes(), 0, deviceId.length());
            // Signum 1 keeps the digest non-negative; leading zero digits are not kept, so the hex
            // string can be shorter than 32 characters.
            hash = new BigInteger(1, messageDigest.digest()).toString(16);

        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable the method returns null, and getUuId_New then stores null.
            e.printStackTrace();
        }
        return hash;
    }
}
