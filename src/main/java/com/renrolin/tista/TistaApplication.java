/*
 * Holds application-wide state. On start it resets the daily coupon counter once more than a day
 * has passed, creates the shared image downloader and preloads coupon images. prepareImages sizes
 * cards to half the screen width and reloads an ActiveCouponsDataModel with this object as
 * listener; onLoadFinished then queues each coupon's card image and list image on the downloader.
 * It also answers connectivity checks and tracks foreground state from the activity resume and
 * pause counts that activities report.
 */
package com.renrolin.tista;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.WindowManager;

import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.data.model.ActiveCouponsDataModel;
import com.renrolin.tista.data.model.DataModelListener;
import com.renrolin.tista.ui.activities.MainActivity;
import com.renrolin.tista.utils.AsyncImageDownloader;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.ImageUtils;
import com.renrolin.tista.utils.Logger;

import java.util.Calendar;
import java.util.List;

public class TistaApplication extends Application implements DataModelListener {

    private static final String TAG = Logger.makeLogTag(TistaApplication.class);
    public static final String TARGET_HOST = "http://www.offers.example/api/";
    public static final String TARGET_HOST_DEVELOPMENT = "http://staging.example/api/";
    public static final String TARGET_HOST_PROPERTY = "tista.targetHost";
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY_TIME = 24 * 60 * 60 * 1000;

    public static final int USER_AGE_RESTRICTION = 14;

    private AsyncImageDownloader mDownloader;
    private boolean mUpdateHistory = false;
    private ActiveCouponsDataModel mPreloadCoupons;
    private int cardWidth;

    /**
     * Debug builds return TARGET_HOST, and release builds return the host from BuildConfig. The
     * system property TARGET_HOST_PROPERTY, where set, points the app at another server.
     */
    public static String getTargetHost() {
        String url = TARGET_HOST;
        if (BuildConfig.DEBUG) {
            url = TARGET_HOST;
        } else {
            url = BuildConfig.TARGET_HOST_URL;
        }
        return System.getProperty(TARGET_HOST_PROPERTY, url);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Turns off persistent HTTP connections for the platform's URL connections across the
        // whole process, before onCreate starts any request.
        System.setProperty("http.keepAlive", "false");

        // The downloader must exist before prepareImages runs, because onLoadFinished uses it.
        mDownloader = new AsyncImageDownloader(this, "images");
        setUpMaxCouponTimes();

        prepareImages();
    }

    private void setUpMaxCouponTimes() {
        FileManager fm = FileManager.getInstance(this);
        long last = fm.getLongExtra(FileManager.KEY_COUPONS_RESET_DATE, 0L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // With no stored date, the default 0 makes the gap huge, so a first launch always resets.
        // Math.abs also makes a clock set back by more than a day trigger a reset.
        long timeDiff = Math.abs(calendar.getTimeInMillis() - last);
        Logger.d(TAG, "Time difference: " + timeDiff + (timeDiff > DAY_TIME ? ", resetting coupons" : ""));
        if (timeDiff > DAY_TIME) {
            // The stored date is today's midnight, not the current time. After a reset at 00:00, a
            // launch at 23:00 the same day sees a 23-hour gap and keeps the count, while a launch
            // at 00:30 the next day sees 24.5 hours and resets it.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            resetDailyCoupons(calendar.getTimeInMillis());
        }
    }

    private void resetDailyCoupons(long lastResetTime) {
        FileManager.getInstance(this).putExtra(FileManager.KEY_COUPONS_RESET_DATE, lastResetTime)
                .putExtra(FileManager.KEY_DAILY_COUPONS, 0).commit();
    }

    public AsyncImageDownloader getImageDownloader() {
        return mDownloader;
    }

    /**
     * Reads and clears the flag, so only the first caller after it is set gets true.
     */
    public boolean needReloadHistory() {
        boolean result = mUpdateHistory;
        mUpdateHistory = false;
        return result;
    }

    public boolean isInternetConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    private int resumed;
    private int paused;
    private boolean inForeground = true;
    public boolean wasInBackground = true;

    /**
     * Activities call this and onActivityPaused; each records wasInBackground from inForeground as
     * last computed by isForeground, which these two methods do not update.
     */
    public void onActivityResumed() {
        wasInBackground = !inForeground;
        resumed++;
    }

    public void onActivityPaused() {
        wasInBackground = !inForeground;
        paused++;
    }

    /**
     * Foreground state is recalculated only here, from the counters: after 3 resumes and 3 pauses,
     * paused >= resumed gives false, and one more resume gives true.
     */
    public boolean isForeground() {
        if (paused >= resumed && inForeground) {
            inForeground = false;
        } else if (resumed > paused && !inForeground) {
            inForeground = true;
        }
        return inForeground;
    }

    private void prepareImages() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Cards take half the screen width, e.g. 540 px on a 1080 px display, and onLoadFinished
        // then requests card images at 540 by 1080.
        cardWidth = size.x / 2;

        this.mPreloadCoupons = new ActiveCouponsDataModel(this, null, cardWidth, MainActivity.OFFER_TYPE_GENERAL);
        this.mPreloadCoupons.setDataModelListener(this);
        mPreloadCoupons.reload();
    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onLoadFinished() {
        final List<Coupon> list = mPreloadCoupons.getItems();
        // The first 16 coupons, or all of them if there are fewer, start preloading in this call.
        // The rest go to a minimum-priority thread that reads the same list.
        int quickLoad = 16;
        if (quickLoad >= mPreloadCoupons.getItems().size()) {
            quickLoad = mPreloadCoupons.getItems().size();
        }
        final AsyncImageDownloader.ImageOptions imageOptions = new AsyncImageDownloader.ImageOptions();
        imageOptions.setReqSize(new ImageUtils.Dimensions(cardWidth, cardWidth * 2));
        for (int i = 0; i < quickLoad; i++) {
            mDownloader.preLoadImage(list.get(i).getImage().getLink(), imageOptions);
            mDownloader.preLoadImage(list.get(i).getListImage(), null);
        }
        if (quickLoad < list.size()) {
            final int ql = quickLoad;
            // With 40 coupons, 16 are queued in the loop above and coupons 16 to 39 by this
            // thread, which shares list and imageOptions with that loop.
            Thread loadRest = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = ql; i < list.size(); i++) {
                        mDownloader.preLoadImage(list.get(i).getImage().getLink(), imageOptions);
                        mDownloader.preLoadImage(list.get(i).getListImage(), null);
                    }
                }
            });
            loadRest.setPriority(Thread.MIN_PRIORITY);
            loadRest.start();
        }
    }

    @Override
    public void onUpdated() {

    }
}
