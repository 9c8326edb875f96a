/*
 * Helpers for screen changes. replaceFragment swaps the fragment in R.id.container, fading unless
 * the first-screen flag is passed, and shareApp opens a chooser that shares the app's name and
 * share text.
 */
package com.renrolin.tista.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.renrolin.tista.R;

public class TransitionUtils {

    /**
     * Passed for the first screen, which shows without a transition; later screens fade in.
     */
    public static final int FLAG_FIRST_SCREEN = 4;

    public static void replaceFragment(FragmentActivity activity, Fragment fragment, int flag) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Any other flag value, including zero, fades.
        if (flag != FLAG_FIRST_SCREEN) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        // commit only schedules the replacement on the main thread; it does not run at once.
        transaction.replace(R.id.container, fragment).commit();
    }

    public static void shareApp(Activity activity) {
        // createChooser makes the user pick a target app every time, even if a default is set.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
