/*
 * Loads the user's settings for this device and enriches them with beacon data from the same
 * response. The "Settings" object is mapped first, then its nested "BeaconConfig" is decoded
 * separately and attached. A top-level "Beacons" member is decoded with a dedicated Gson that uses
 * the beacon list deserializer. Settings must exist before either beacon step, because both write
 * into that object.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.renrolin.tista.beacons.BeaconConfig;
import com.renrolin.tista.beacons.BeaconEntity;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.entities.Settings;
import com.renrolin.tista.utils.UuidFactory;

import java.util.ArrayList;
import java.util.List;

public class GetSettingsOperation extends AbstractHttpGetOperation<Settings> {

    public GetSettingsOperation(Context context) {
        super(context);
        setApiMethodName("settings.json");
        addArgument("uuid", UuidFactory.getUuId(context));
    }

    @Override
    protected Settings parseJsonResponse(JsonObject jsonResponse) {
        // Stays null on the error branch, so a missing "Settings" key yields a null result with
        // status ERROR_JSON.
        Settings settings = null;
        if (jsonResponse.has(JSON_SETTINGS)) {
            settings = mGson.fromJson(jsonResponse.get(JSON_SETTINGS), Settings.class);
            //parse beacon config object
            JsonObject jsonSettings = jsonResponse.getAsJsonObject(JSON_SETTINGS);
            // BeaconConfig lives inside the Settings object, not at the top level, so it is read
            // from jsonSettings.
            if (jsonSettings.has(JSON_BEACON_CONFIG)) {
                BeaconConfig beaconConfig = mGson.fromJson(jsonSettings.get(JSON_BEACON_CONFIG), BeaconConfig.class);
                settings.setBeaconConfig(beaconConfig);
            }
        } else {
            mResultStatus = Result.ERROR_JSON;
            return settings;
        }

        if (jsonResponse.has(JSON_BEACONS)) {
            Gson gson;
            // A separate Gson is built so the custom List deserializer applies only to the beacon
            // array and not to the shared mGson.
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(List.class, new BeaconEntity.BeaconListDeserializer());
            gson = gsonBuilder.create();
            Object beaconListObj = gson.fromJson(jsonResponse.get(JSON_BEACONS), List.class);
            // The deserializer's output is accepted only when it is an ArrayList; any other result
            // leaves the settings' beacon list unchanged.
            if (beaconListObj instanceof ArrayList) {
                settings.setBeaconList((ArrayList<BeaconEntity>) beaconListObj);
            }
        }
        return settings;
    }

    // JSON elements names
    private final static String JSON_SETTINGS = "Settings";
    private final static String JSON_BEACON_CONFIG = "BeaconConfig";
    private final static String JSON_BEACONS = "Beacons";
}
