package com.renrolin.tista.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.renrolin.tista.R;
import com.renrolin.tista.utils.FileManager;

/**
 * Activity to show the Privacy policy webpage. If the user agrees to the policy, they will continue
 * to the MainActivity once setup is done, otherwise to the SetupActivity. Declining closes the
 * activity.
 */
public class PrivacyActivity extends AbstractActivity implements View.OnClickListener {
    @Override
    protected int contentLayout() {
        return R.layout.activity_privacy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpInitialActivity();
    }

    @Override
    protected void setUpViews() {
        findViewById(R.id.accept).setOnClickListener(this);
        findViewById(R.id.decline).setOnClickListener(this);
        WebView webView = findViewById(R.id.privacy_webview);
        webView.loadUrl(getPrivacyUrl(this));
    }

    /**
     * Agreement counts only once setup is done. If the user agreed but setup is unfinished, the
     * agreement is reset and the policy must be accepted again. If the user agreed and setup is
     * done, this screen is skipped. Otherwise it stays.
     */
    private void setUpInitialActivity(){
        FileManager fileManager = FileManager.getInstance(this);

        if(FileManager.getInstance(this).isAgreed() &&
                !fileManager.getBooleanExtra(FileManager.KEY_SETUP_FINISHED, false)) {
            fileManager.putAgreed(false).commit();
        } else if (FileManager.getInstance(this).isAgreed()) {
            startNextActivity();
        }
    }

    /**
     * @param context Context
     * @return URL for the webpage containing the privacy policy in the current language.
     */
    public static String getPrivacyUrl(Context context) {
        // A language code of "de" selects privacy_policy_de.html.
        String url = String.format("https://shopping.example/privacy_policy_%s.html",
                FileManager.getLanguageCode(context));
        Log.i("PrivacyPolicy", "url=" + url);
        return url;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept:
                // commit() writes synchronously, so the flag is stored before the next screen
                // starts.
                FileManager.getInstance(this).putAgreed(true).commit();
                startNextActivity();
                break;
            case R.id.decline:
                finish();
                break;
        }
    }

    /**
     * The main screen opens only when setup is done, otherwise setup opens. Finishing keeps Back
     * from returning to the policy.
     */
    private void startNextActivity() {
        Intent intent;
        if (FileManager.getInstance(this).getBooleanExtra(FileManager.KEY_SETUP_FINISHED, false)) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, SetupActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
