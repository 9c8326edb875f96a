/*
 * Wraps a single Settings object, which starts as a freshly constructed one, and forwards reads
 * and writes to it; after setItem() every later call acts on the object passed in.
 */
package com.renrolin.tista.data.model;

import com.renrolin.tista.beacons.BeaconEntity;
import com.renrolin.tista.data.entities.Settings;

import java.util.List;

public class SettingsSetupModel {
    private Settings mItem;

    public SettingsSetupModel() {
        mItem = new Settings();
    }

    public void setGenderId(int genderId) {
        mItem.setGenderId(genderId);
    }

    public void setRangeId(int rangeId) {
        mItem.setRangeId(rangeId);
    }

    public Settings getItem() {
        return mItem;
    }

    public void setItem(Settings item) {
        mItem = item;
    }

    public String getDateOfBirth() {
        return mItem.getDateOfBirth();
    }

    public void setDateOfBirth(String dateOfBirth) {
        mItem.setDateOfBirth(dateOfBirth);
    }

    /**
     * Takes no argument and always writes Settings.DEFAULT_MAX_COUPONS.
     */
    public void setMaxCoupons() {
        mItem.setMaxCoupons(Settings.DEFAULT_MAX_COUPONS);
    }

    public String getMode() {
        return mItem.getMode();
    }

    public List<BeaconEntity> getBeaconList() {
        return mItem.getBeaconList();
    }
}
