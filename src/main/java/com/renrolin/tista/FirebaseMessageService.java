package com.renrolin.tista;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renrolin.tista.ui.activities.ActivityCouponDetails;
import com.renrolin.tista.ui.activities.MainActivity;
import com.renrolin.tista.utils.FileManager;

/**
 * @class FirebaseMessageService
 * <p/>
 * This is the service that comes into play once a new message has arrived from Firebase
 * and therefore we need to handle the incoming. A notification is always shown; tapping it
 * opens the Coupon Details activity on top of the main activity, built with TaskStackBuilder,
 * so that going back returns to the list instead of leaving the app.
 * If the app is in Firebase mode and in foreground, the Coupon Details popup immediately.
 */
public class FirebaseMessageService extends FirebaseMessagingService {

    public static final String TAG = "Firebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Push received");
        // Any failure below, including a non-numeric couponId, is caught and only logged. A failure
        // before notify means that push shows no notification.
        try {
            // Construct notification data.
            String message = remoteMessage.getData().get("message");
            // Every data field is optional. A missing message or title becomes empty, and a
            // missing subtitle falls back to the app name.
            if (message == null) message = "";
            String title = remoteMessage.getData().get("title");
            if (title == null) title = "";
            String subTitle = remoteMessage.getData().get("subtitle");
            if (subTitle == null) subTitle = getString(R.string.app_name);
            String couponIdText = remoteMessage.getData().get("couponId");
            // -1 means no coupon. It is also used as the notification id and request code, so
            // pushes without a coupon replace one another.
            int couponId = -1;
            if (couponIdText != null && couponIdText.length() > 0) {
                couponId = Integer.parseInt(couponIdText);
            }

            // log
            Log.d(TAG, "couponId=" + couponId + ", title=" + title + ", subtitle=" + subTitle);


            // The channel id is the application id, and it must match the channel created below
            // for Android O and later.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    BuildConfig.APPLICATION_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(subTitle)
                    .setSubText(title)
                    .setContentText(message);
            // Dismiss notification once the user touches it.
            notificationBuilder.setAutoCancel(true);

            Intent notificationIntent = new Intent(getApplicationContext(), ActivityCouponDetails.class);
            notificationIntent.putExtra(ActivityCouponDetails.EXTRA_ID, couponId);
            // The couponId request code gives each coupon its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one for the same coupon.
            PendingIntent pendingIntent = getBaseStackBuilder(getApplicationContext(), notificationIntent)
                    .getPendingIntent(couponId, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O on. Creating a channel with an existing id does
            // not duplicate it, so this runs on every push.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = getBaseContext().getString(R.string.app_name);
                NotificationChannel channel = new NotificationChannel(BuildConfig.APPLICATION_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(couponId, notificationBuilder.build());

            // Runs after notify, so the notification is still posted when the details screen also
            // opens.
            popUpDetails(getApplicationContext(), couponId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void popUpDetails(Context context, int couponId) {
        // Opens only when the stored mode equals TAG and isForeground() reports an active
        // activity.
        if (TextUtils.equals(TAG, FileManager.getInstance(this).getStringExtra(FileManager.KEY_MODE))
                && ((TistaApplication)getApplication()).isForeground()) {
            Intent notificationIntent = new Intent(context, ActivityCouponDetails.class);
            notificationIntent.putExtra(ActivityCouponDetails.EXTRA_ID, couponId);
            notificationIntent.putExtra(ActivityCouponDetails.REQUEST_TYPE, "beacon");
            getBaseStackBuilder(context, notificationIntent).startActivities();
        }
    }

    /***
     * Builds the baseStack so that onBack() will never exit the app
     */
    private TaskStackBuilder getBaseStackBuilder(Context context, Intent couponDetailsIntent) {
        // Order matters: the manifest parents of MainActivity come first, then MainActivity, then
        // the details screen on top, so Back returns to the main list.
        Intent mainIntent = new Intent(context, MainActivity.class);

        TaskStackBuilder builder = TaskStackBuilder.create(context);

        builder.addParentStack(MainActivity.class);
        builder.addNextIntent(mainIntent);
        builder.addNextIntent(couponDetailsIntent);

        return builder;
    }
}
