/*
 * Loads the user's settings and the list of interest categories through two async fetches, exposes
 * them through getters that fall back to defaults while nothing is loaded, and records edits made
 * through setters. load() starts each fetch at most once. onOperationStarted and
 * onOperationFinished keep a count of running fetches, so the listener hears onLoadStarted when
 * the first one starts and onLoadFinished when the count drops back to zero. unload() cancels the
 * fetches. If an edit was marked, it also posts the settings with a separate operation and stores
 * the max-coupon value through FileManager. When that post finishes, a settings-changed broadcast
 * goes out.
 */
package com.renrolin.tista.data.model;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrolin.tista.data.entities.Category;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.entities.Settings;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;
import com.renrolin.tista.net.operations.GetCategoriesOperation;
import com.renrolin.tista.net.operations.GetSettingsOperation;
import com.renrolin.tista.net.operations.PostSettingsOperation;
import com.renrolin.tista.utils.DateUtils;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.Logger;
import com.renrolin.tista.utils.TistaBroadcasts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingsDataModel extends AbstractDataModel implements AsyncOperationListener {

    public final static String TAG = "SettingsDataModel";
    private final Context mContext;
    /**
     * A null operation field means that fetch has not been started since construction or the last
     * unload(), so load() will create it.
     */
    private GetSettingsOperation mGetSettingsOperation = null;
    private GetCategoriesOperation mGetCategoriesOperation = null;
    private PostSettingsOperation mPostSettingsOperation = null;

    /**
     * Counts operations reported as started but not yet finished; unload() also subtracts one for
     * each fetch it cancels while its status is RUNNING.
     */
    private int mRunningOperationsCount = 0;

    /**
     * Stays an empty list until a categories fetch succeeds; a failed fetch keeps the previous
     * list.
     */
    private List<Category> mCategories = new ArrayList<>(0);
    /**
     * Null until a settings fetch succeeds; most getters return a fixed default while it is null.
     */
    private Settings mSettings = null;

    /**
     * Set by the setters that change mSettings and cleared by unload(), which is the only place
     * the settings are posted.
     */
    private boolean mUpdated = false;

    public SettingsDataModel(final Context context) {
        mContext = context;
    }

    @Override
    public boolean isLoading() {
        // Only the two fetches count, whether PENDING or RUNNING; a settings post in progress does
        // not make this return true.
        if ((mGetSettingsOperation != null && mGetSettingsOperation.getStatus() != AsyncTask.Status.FINISHED)
                || (mGetCategoriesOperation != null && mGetCategoriesOperation.getStatus() != AsyncTask.Status.FINISHED)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean load() {
        // Returns true only when both fetches already existed, so nothing new was started; that
        // does not mean their results have arrived, which isLoading() reports.
        boolean isLoaded = true;

        if (mGetSettingsOperation == null) {
            mGetSettingsOperation = new GetSettingsOperation(mContext);
            mGetSettingsOperation.addListener(this);
            mGetSettingsOperation.executeOperation();
            isLoaded = false;
        }

        if (mGetCategoriesOperation == null) {
            mGetCategoriesOperation = new GetCategoriesOperation(mContext);
            mGetCategoriesOperation.addListener(this);
            mGetCategoriesOperation.executeOperation();
            isLoaded = false;
        }

        return isLoaded;
    }

    @Override
    public void unload() {
        if (mGetSettingsOperation != null) {
            if (mGetSettingsOperation.getStatus() == AsyncTask.Status.RUNNING) {
                mRunningOperationsCount--;
            }
            mGetSettingsOperation.cancelOperation();
            // Clearing the field lets the next load() create and run a fresh fetch.
            mGetSettingsOperation = null;
        }
        if (mGetCategoriesOperation != null) {
            if (mGetCategoriesOperation.getStatus() == AsyncTask.Status.RUNNING) {
                mRunningOperationsCount--;
            }
            mGetCategoriesOperation.cancelOperation();
            mGetCategoriesOperation = null;
        }

        if (mUpdated) {
            mUpdated = false;
            // mUpdated is only set while mSettings is non-null, so the post always receives loaded
            // settings; a post still in progress is cancelled so that only the latest state is
            // sent.
            if (mPostSettingsOperation != null) {
                mPostSettingsOperation.cancelOperation();
            }
            mPostSettingsOperation = new PostSettingsOperation(mContext, mSettings);
            mPostSettingsOperation.executeOperation();
            mPostSettingsOperation.addListener(postSettingsOperationListener);

            final FileManager fileManager = FileManager.getInstance(mContext);
            fileManager.putExtra(FileManager.KEY_MAX_COUPONS, getMaxCoupons()).apply();
        }

    }

    /**
     * Kept apart from this model's own listener so the post neither changes
     * mRunningOperationsCount nor triggers onLoadStarted or onLoadFinished; the broadcast is sent
     * on finish without checking the result status.
     */
    private AsyncOperationListener postSettingsOperationListener = new AsyncOperationListener() {
        @Override
        public void onOperationStarted(AbstractAsyncOperation<?> operation) {

        }

        @Override
        public void onOperationFinished(AbstractAsyncOperation<?> operation) {
            TistaBroadcasts.sendSettingsChangedBroadcast(
                    LocalBroadcastManager.getInstance(mContext),
                    TistaBroadcasts.SettingType.OFFERS_GROUPS
            );
        }
    };

    @Override
    public void onOperationStarted(AbstractAsyncOperation<?> operation) {
        // The listener hears about a start only on the transition from zero running operations.
        if (mRunningOperationsCount == 0 && mListener != null) {
            mListener.onLoadStarted();
        }

        mRunningOperationsCount++;
    }

    @SuppressWarnings("all")
    @Override
    public void onOperationFinished(AbstractAsyncOperation<?> operation) {
        // The finished operation is matched against the current fields to tell the two fetches
        // apart; a result is stored only on SUCCESS, but the count drops either way.
        if (operation.equals(mGetSettingsOperation)) {
            if (operation.getResultStatus() == Result.SUCCESS) {
                mSettings = mGetSettingsOperation.getResult();
            }
        } else if (operation.equals(mGetCategoriesOperation)) {
            if (operation.getResultStatus() == Result.SUCCESS) {
                mCategories = mGetCategoriesOperation.getResult();
            }
        }

        mRunningOperationsCount--;
        if (mRunningOperationsCount == 0 && mListener != null) {
            mListener.onLoadFinished();
        }
    }

    public List<Category> getInterestCategories() {
        return mCategories;
    }

    /**
     * Returns {year, zero-based month, day}: "1990-05-17" gives {1990, 4, 17}. Without settings or
     * a stored date it returns today's date, and a date that does not split into three parts, or
     * has a non-numeric part, also leaves today's date, because the parsed array replaces it only
     * after all three parts parse.
     */
    public int[] getBirthday() {
        final Calendar calendar = Calendar.getInstance();
        int[] date = {
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        };

        if (mSettings != null && mSettings.getDateOfBirth() != null) {
            final String[] dateOfBirth = mSettings.getDateOfBirth().split("-");
            if (dateOfBirth.length == 3) {
                final int[] birthday = new int[3];
                try {
                    birthday[0] = Integer.parseInt(dateOfBirth[0]);
                    birthday[1] = Integer.parseInt(dateOfBirth[1]) - 1;
                    birthday[2] = Integer.parseInt(dateOfBirth[2]);
                    date = birthday;
                } catch (final NumberFormatException e) {
                    Logger.w(TAG, e);
                }
            }
        } else {
            final Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            date[0] = now.get(Calendar.YEAR);
            date[1] = now.get(Calendar.MONTH);
            date[2] = now.get(Calendar.DAY_OF_MONTH);
        }
        return date;
    }

    public int getGender() {
        if (mSettings != null) {
            return mSettings.getGenderId();
        } else {
            return 2;
        }
    }

    /**
     * Expects settings to be loaded, because mSettings is used here without a null check.
     */
    public boolean isCategorySelected(final int id) {
        return mSettings.getCategoryIds().contains(id);
    }

    public void setBirthday(final int year, final int monthOfYear, final int dayOfMonth) {
        if (mSettings != null) {
            // Takes the same zero-based month that getBirthday() returns.
            mSettings.setDateOfBirth(DateUtils.formatDate(year, monthOfYear, dayOfMonth));
            mUpdated = true;
        }
    }

    public void selectCategory(final Integer id) {
        if (mSettings != null) {
            Log.i(TAG, "selectCategory: " + id);
            // The boxed Integer parameter matters if this collection is a List: remove(Object) on
            // the line below then removes the value rather than the element at that index.
            mSettings.getCategoryIds().add(id);
            mUpdated = true;
        }
    }

    public void unselectCategory(final Integer id) {
        if (mSettings != null) {
            Log.i(TAG, "unselectCategory: " + id);
            mSettings.getCategoryIds().remove(id);
            mUpdated = true;
        }
    }

    public int getMaxCoupons() {
        if (mSettings != null) {
            return mSettings.getMaxCoupons();
        }
        return Settings.DEFAULT_MAX_COUPONS;
    }

    public void setMaxCoupons(final int maxCoupons) {
        if (mSettings != null) {
            mSettings.setMaxCoupons(maxCoupons);
            mUpdated = true;
        }
    }

    /**
     * Falls back to the default max coupons while settings are not loaded.
     */
    public String getMaxCouponsAsString() {
        return "" + getMaxCoupons();
    }

    /**
     * Returns an empty string when settings, the stored date or the context is missing, or when
     * the date does not parse; otherwise it splits the stored date, turns its month zero-based and
     * formats it with DateUtils.
     */
    public String getBirthdayAsString(final Context context) {
        if (mSettings == null || mSettings.getDateOfBirth() == null || context == null) {
            return "";
        }

        final String[] dateOfBirth = mSettings.getDateOfBirth().split("-");
        if (dateOfBirth.length != 3) {
            return "";
        }

        try {
            final int year = Integer.parseInt(dateOfBirth[0]);
            final int month = Integer.parseInt(dateOfBirth[1]) - 1;
            final int day = Integer.parseInt(dateOfBirth[2]);
            return DateUtils.formatDate(year, month, day);
        } catch (final NumberFormatException e) {
            Logger.w(TAG, e);
            return "";
        }
    }

    public String getMode() {
        if (mSettings != null) {
            return mSettings.getMode();
        } else {
            return Settings.MODE_PRODUCTION;
        }
    }

    public boolean isLoggingEnabled() {
        return mSettings != null && mSettings.isLoggingEnabled();
    }

    public int getDeviceId() {
        if (mSettings != null) {
            return mSettings.getDeviceId();
        }
        return 0;
    }

    /**
     * Expects loaded settings and does not set mUpdated, so this change alone does not lead
     * unload() to post the settings.
     */
    public void toggleCardView(boolean isCardViewEnabled) {
        mSettings.setCardViewEnabled(isCardViewEnabled);
    }
}
