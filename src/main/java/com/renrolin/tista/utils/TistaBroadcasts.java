/*
 * Sends and listens for in-app settings-change notices through LocalBroadcastManager, encoding the
 * setting as an ACTION_SYNC intent with the MIME type settings/<SettingType name>, for example
 * settings/OFFERS_GROUPS.
 */
package com.renrolin.tista.utils;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class TistaBroadcasts {
    private static final String TAG = "TistaBroadcasts";

    public static void sendSettingsChangedBroadcast(LocalBroadcastManager broadcastManager, SettingType settingType) {
        Intent syncIntent = new Intent();
        syncIntent.setAction(Intent.ACTION_SYNC);
        syncIntent.setType("settings/" + settingType.name());
        broadcastManager.sendBroadcast(syncIntent);
    }

    public static void registerSettingsChangedBroadcast(LocalBroadcastManager broadcastManager,
                                                        SettingType settingType, BroadcastReceiver broadcastReceiver) {
        try {
            String settingTypeMimeType = settingType == null ? "settings/*" : "settings/" + settingType.name();
            broadcastManager.registerReceiver(broadcastReceiver,
                    new IntentFilter(Intent.ACTION_SYNC, settingTypeMimeType));
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "", e);
        }
    }

    public static enum SettingType {
        OFFERS_GROUPS
    }
}
