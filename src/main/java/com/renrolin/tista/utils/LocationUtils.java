/*
 * Gives the app its device location: registerForLocationUpdates has LocationManager broadcast
 * periodic fixes to LocationReceiver through a PendingIntent, and the two getLastKnownLocation
 * overloads read the cached GPS and network fixes and let getLocation pick one. Whenever there is
 * no host, no permission or no fix, callers get the shared defaultLocation instead of null. On API
 * 23 and above ACCESS_FINE_LOCATION is checked first, and after a successful path the host's
 * onRequestPermissionsResult is called with request code 1 and empty arrays. showOnMap hands a
 * free-text query to whatever app handles geo URIs.
 */
package com.renrolin.tista.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.renrolin.tista.location.LocationReceiver;

import java.util.Locale;

public class LocationUtils {

    /**
     * Minimum distance in meters between update broadcasts, passed with MIN_TIME to
     * requestLocationUpdates.
     */
    private static int MIN_DISTANCE = 500;
    private static int MIN_ACCURACY = 200;
    /**
     * Minimum interval between updates in milliseconds: 2 * 60 * 1000 = 120000.
     */
    private static long MIN_TIME = 2 * 60 * 1000; //2 minutes
    /**
     * Window in milliseconds (5 * 60 * 1000 = 300000) inside which getLocation compares two fixes
     * by accuracy instead of by age.
     */
    private static final int TIME_DELTA = 5 * 60 * 1000;
    /**
     * Request code for the runtime permission prompt; the host receives it in its own
     * onRequestPermissionsResult, unlike the code 1 used for the direct callbacks below.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 201;

    /**
     * Fallback returned in place of a real fix; every caller gets this same mutable instance, so
     * changing it changes all later fallbacks.
     */
    private static Location defaultLocation = new Location("");

    static {
        defaultLocation.setLatitude(59.91273);
        defaultLocation.setLongitude(10.74609);
    }

    public static void registerForLocationUpdates(AppCompatActivity activity) {
        if (activity == null) {
            return;
        }

        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // The intent and request code are the same on every call, so FLAG_UPDATE_CURRENT yields a
        // matching PendingIntent and repeated calls target the same receiver.
        Intent intent = new Intent(activity, LocationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Coarse accuracy at medium power lets LocationManager choose the provider itself instead
        // of this code naming GPS or network.
        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);

        // Below API 23 permissions are granted at install time, so the else branch registers
        // without any runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Request code 1 with empty arrays lets the host tell this direct notice apart
                // from a real permission result, which carries 201.
                activity.onRequestPermissionsResult(1, new String[0], new int[0]);  //callback
                locationManager.requestLocationUpdates(MIN_TIME, MIN_DISTANCE, criteria, pendingIntent);

            } else {
                // This call registers no updates; registerForLocationUpdates must be called again
                // after the user grants permission.
                requestLocationPermission(activity);
            }
        } else {
            activity.onRequestPermissionsResult(1, new String[0], new int[0]);  //callback
            locationManager.requestLocationUpdates(MIN_TIME, MIN_DISTANCE, criteria, pendingIntent);
        }
    }

    /**
     * Get the last known location from the GPS and network providers.
     *
     * @param activity Request location from this activity.
     * @return the last known location.
     */
    public static Location getLastKnownLocation(AppCompatActivity activity) {

        if (activity == null) {
            return defaultLocation;
        }

        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return defaultLocation; //No permission
            }
        }

        // Either provider may have no cached fix and return null; getLocation copes with one or
        // both being null.
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // The callback runs after the reads and before a fix is chosen, so it fires even when the
        // default ends up being returned.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);  //callback

        Location finalLocation = getLocation(gpsLocation, networkLocation);

        return finalLocation == null ? defaultLocation : finalLocation;
    }

    /**
     * Get the last known location from the GPS and network providers.
     *
     * @param fragment Request location from this fragment.
     * @return the last known location.
     */
    public static Location getLastKnownLocation(Fragment fragment) {

        if (fragment == null) {

            return defaultLocation;
        }

        final LocationManager locationManager = (LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return defaultLocation; //No permission
            }
        }

        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        fragment.onRequestPermissionsResult(1, new String[0], new int[0]);  //callback

        Location finalLocation = getLocation(gpsLocation, networkLocation);

        return finalLocation == null ? defaultLocation : finalLocation;

    }

    /**
     * Either argument may be null; null comes back only when both are. Locations less than
     * TIME_DELTA (5 minutes) apart are decided by getAccuracy(), the smaller error radius winning;
     * otherwise the newer one wins.
     */
    private static Location getLocation(Location location1, Location location2) {
        if (location1 == null) {
            return location2;
        }

        if (location2 == null) {
            return location1;
        }

        // Example: a GPS fix 3 minutes older than a network fix is within 5 minutes, so accuracy
        // decides, and a 50 m GPS radius loses to a 20 m network one; at 6 minutes apart the newer
        // network fix wins regardless. Equal accuracy goes to location2, the network fix in both
        // callers.
        if (Math.abs(location1.getTime() - location2.getTime()) < TIME_DELTA) {
            if (location1.getAccuracy() < location2.getAccuracy()) {
                return location1;
            } else {
                return location2;
            }
        } else {
            if (location1.getTime() > location2.getTime()) {
                return location1;
            } else {
                return location2;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestLocationPermission(AppCompatActivity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestLocationPermission(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
    }

    public static void showOnMap(Context context, String query) {

        // A query of "Main St 1" becomes geo:0,0?q=Main%20St%201; the 0,0 position leaves the map
        // app to resolve the place from the query.
        String uri = String.format(Locale.getDefault(), "geo:0,0?q=%s", Uri.encode(query));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to open geo URIs, the failure is only logged and nothing is shown
            // to the user.
            Log.e(LocationUtils.class.getSimpleName(), "", e);
        }
    }
}
