/*
 * Handles the result of an asynchronous coupon request. On success it opens each returned coupon's
 * details screen on top of a MainActivity back stack, stopping at a cap compared against a count
 * stored under the daily-coupons key, then saves the updated count. On any other status it shows
 * an error alert.
 */
package com.renrolin.tista.beacons.smart;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.renrolin.tista.R;
import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.entities.Settings;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;
import com.renrolin.tista.ui.activities.ActivityCouponDetails;
import com.renrolin.tista.ui.activities.MainActivity;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.Logger;
import com.renrolin.tista.utils.PopupUtils;

import java.util.List;

public class CouponReceivedListener implements AsyncOperationListener {
    public static final String TAG = Logger.makeLogTag(CouponReceivedListener.class);
    private Context mContext;

    public CouponReceivedListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onOperationStarted(AbstractAsyncOperation<?> operation) {
    }

    @Override
    public void onOperationFinished(AbstractAsyncOperation<?> operation) {
        if (operation.getResultStatus() == Result.SUCCESS) {
            // The cast is unchecked, so the element type is only checked when each coupon is read
            // in the loop.
            List<Coupon> coupons = (List<Coupon>) operation.getResult();
            Log.i(TAG, "Coupons=" + coupons);
            // A null list returns before the count is read or written, so the stored count stays
            // unchanged.
            if (coupons == null)
                return;
            FileManager fm = FileManager.getInstance(mContext);
            // Starts at 0 when no count has been stored yet.
            int dailyCount = fm.getIntExtra(FileManager.KEY_DAILY_COUPONS, 0);
            // Until the settings screen stores a cap, the settings' own default of 5 applies.
            int maxShow = fm.getIntExtra(FileManager.KEY_MAX_COUPONS, Settings.DEFAULT_MAX_COUPONS);
            // Example: a stored count of 3, a cap of 5 and four coupons open the first two and
            // leave the count at 5.
            for (Coupon currentCoupon : coupons) {
                // The cap is checked before opening, so none opens once the daily count has
                // reached it, and a cap of 0 opens none.
                if (dailyCount >= maxShow) {
                    break;
                }
                //create intent to show the beacon coupon
                Intent targetIntent = new Intent(mContext, ActivityCouponDetails.class);
                targetIntent.putExtra(ActivityCouponDetails.EXTRA_ID, currentCoupon.getId());
                targetIntent.putExtra(ActivityCouponDetails.REQUEST_TYPE, "beacon");
                //intent to execute main activity
                Intent upIntent = new Intent(mContext, MainActivity.class);
                //task stack builder
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
                // The resulting stack is MainActivity's declared parents, then MainActivity, then
                // the coupon details on top, so going back from the details returns to
                // MainActivity.
                stackBuilder.addParentStack(MainActivity.class);
                //add the intents to be opened
                stackBuilder.addNextIntent(upIntent);
                stackBuilder.addNextIntent(targetIntent);
                // Each coupon starts its own set of activities, so several coupons launch several
                // stacks in one pass.
                stackBuilder.startActivities();
                // Counted only after the start, so a coupon stopped by the cap does not raise the
                // count.
                dailyCount++;
            }
            //save num daily coupons
            fm.putExtra(FileManager.KEY_DAILY_COUPONS, dailyCount).commit();
        } else {
            // The alert's button handler is empty, so dismissing it triggers nothing else.
            PopupUtils.showAlert(mContext, mContext.getString(R.string.error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }
}
