/*
 * Base for the app's screens: onCreate inflates the subclass's layout, lets the subclass bind its
 * views, then shows a test label when the stored mode is "test". Resume and pause are reported to
 * the application object, and the answer to the storage permission request turns beacon file
 * logging on or off.
 */
package com.renrolin.tista.ui.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.renrolin.tista.R;
import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.beacons.BeaconLogger;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.Logger;

public abstract class AbstractActivity extends AppCompatActivity {
    protected static final int PERMISSION_REQUEST_ALL = 11;
    protected static final int REQUEST_CODE_ASK_STORAGE_PERMISSION = 10;
    /**
     * Built from getClass() on each instance, so the tag carries the concrete subclass's name.
     */
    final String TAG = Logger.makeLogTag(getClass());
    View mRootView;

    @LayoutRes
    protected abstract int contentLayout();

    protected abstract void setUpViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setUpViews, because the subclass looks its views up by id.
        setContentView(contentLayout());
        setUpViews();

        // Read after setUpViews, so mRootView is still null while a subclass binds its views.
        mRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        View testLabel = findViewById(R.id.label_test);
        // Layouts without a label_test view skip this; any other mode, or none stored, leaves the
        // label as the layout declares it.
        if (testLabel != null && TextUtils.equals("test", FileManager.getInstance(this).getStringExtra(FileManager.KEY_MODE))) {
            testLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TistaApplication) getApplication()).onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((TistaApplication) getApplication()).onActivityPaused();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_STORAGE_PERMISSION: {
                // An empty result array, as when the request is interrupted, counts as a refusal
                // and turns file logging off.
                BeaconLogger.enableLoggingToFile(grantResults.length > 0
                        &&  grantResults[0] == PackageManager.PERMISSION_GRANTED);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
