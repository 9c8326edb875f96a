/*
 * Launches SplashActivity the way the launcher does and checks where it leads: a fresh install
 * goes to DisclaimerActivity, and a finished setup goes to MainActivity. launch() is shared with
 * StartApp.
 */
package com.renrolin.tista;

import android.app.Activity;
import android.content.Intent;

import com.renrolin.tista.ui.activities.DisclaimerActivity;
import com.renrolin.tista.ui.activities.MainActivity;
import com.renrolin.tista.ui.activities.SplashActivity;
import com.renrolin.tista.utils.FileManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startServer() {
        // Needed so that the splash's requests reach the local coupon server.
        TestSupport.server();
    }

    /** Launches SplashActivity as the launcher does and returns the intent of the activity it starts. */
    static Intent launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Within the first second the splash has started nothing; only after the second second
        // does it start the next activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void freshInstallArrivesAtDisclaimer() {
        assertEquals(DisclaimerActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void finishedSetupArrivesAtMain() {
        // Once KEY_SETUP is stored as true, the disclaimer is skipped.
        FileManager.getInstance(RuntimeEnvironment.getApplication()).putExtra("KEY_SETUP", true).commit();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
