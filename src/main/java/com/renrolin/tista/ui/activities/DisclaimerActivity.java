/*
 * Shows the disclaimer page for the device language and records the user's agreement before moving
 * on. On creation it checks the stored state. An agreement given before setup finished is cleared,
 * so the user must accept again, and an agreement given after setup goes straight to the next
 * screen. Accepting stores the agreement and opens the main screen once setup is finished, or the
 * privacy screen otherwise; declining closes the activity.
 */
package com.renrolin.tista.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.renrolin.tista.R;
import com.renrolin.tista.utils.FileManager;

public class DisclaimerActivity extends AbstractActivity implements View.OnClickListener {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private WebView privacyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so both pages have already started loading even when the
        // activity moves on at once.
        setUpInitialActivity();
    }

    @Override
    protected int contentLayout() {
        return R.layout.activity_disclaimer;
    }

    @Override
    protected void setUpViews() {
        findViewById(R.id.accept).setOnClickListener(this);
        findViewById(R.id.decline).setOnClickListener(this);
        final WebView disclaimerWebView = findViewById(R.id.disclaimer_webview);
        disclaimerWebView.loadUrl(ASSET_PREFIX + getDisclaimerFileName());

        privacyView = new WebView(this);
        // The privacy page starts loading in a web view kept outside the layout while the
        // disclaimer is shown.
        privacyView.loadUrl(PrivacyActivity.getPrivacyUrl(this));
    }

    @Override
    protected void onDestroy() {
        // The privacy page's web view is never attached, so nothing else releases it.
        privacyView.destroy();
        super.onDestroy();
    }

    private void setUpInitialActivity() {
        final FileManager fileManager = FileManager.getInstance(this);
        // If nothing has been agreed, neither branch runs and the disclaimer stays on screen.
        if (FileManager.getInstance(this).isAgreed()
                && (!fileManager.getBooleanExtra(FileManager.KEY_SETUP_FINISHED, false))) {
            fileManager.putAgreed(false).commit();
        } else if (FileManager.getInstance(this).isAgreed()) {
            startNextActivity();
        }
    }

    private String getDisclaimerFileName() {
        String language = FileManager.getLanguageCode(this);
        // Disclaimer.html is in en
        return language.equals("en") ? "Disclaimer.html" : String.format("Disclaimer-%s.html", language);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept:
                FileManager.getInstance(this).putAgreed(true).commit();
                startNextActivity();
                break;
            case R.id.decline:
                finish();
                break;
        }
    }

    private void startNextActivity() {
        Intent intent;
        final FileManager fileManager = FileManager.getInstance(this);
        if (fileManager.getBooleanExtra(FileManager.KEY_SETUP_FINISHED, false))
            intent = new Intent(this, MainActivity.class);
        else
            intent = new Intent(this, PrivacyActivity.class);
        startActivity(intent);
        // Finishing here means Back does not return to the disclaimer.
        finish();
    }
}
