/*
 * Shows one image, fetched through the application's shared AsyncImageDownloader from the URL in
 * EXTRA_IMAGE_URL. Tapping the image or the toolbar's navigation icon, or pressing Back, finishes
 * the activity. Only a finished load changes the screen. The start, error and tag callbacks do
 * nothing, so a failed load leaves the image view as the layout set it.
 */
package com.renrolin.tista.ui.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.renrolin.tista.R;
import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.utils.AsyncImageDownloader;

public class ImageActivity extends AbstractActivity {
    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";

    private ImageView imageView;

    /**
     * Shared by the toolbar navigation and the image itself; both end in onBackPressed.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void setUpViews() {
        imageView = findViewById(R.id.icon);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Set on the toolbar after setSupportActionBar, so the up arrow calls this listener
        // instead of going through onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(backClickListener);
        imageView.setOnClickListener(backClickListener);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable icon = getDrawable(R.drawable.btn_arrow_back);
            icon.setTint(getResources().getColor(R.color.text_options_menu));
            actionBar.setHomeAsUpIndicator(icon);
        }

        final String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        // With no URL, no load starts and the image view keeps what the layout gives it.
        if (imageUrl != null) {
            // The application context is cast to TistaApplication to reach the downloader it
            // holds.
            final TistaApplication application = (TistaApplication) getApplicationContext();
            AsyncImageDownloader imageDownloader = application.getImageDownloader();
            imageDownloader.loadImage(imageUrl,  new AsyncImageDownloader.ImageLoaderListener() {
                @Override
                public void onImageLoadStarted(String url, boolean fromCache) {

                }

                @Override
                public void onImageLoadFinished(Bitmap bitmap, String url, boolean fromCache) {
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onImageLoadError(String url, boolean fromCache) {

                }

                @Override
                public void onSetTag(String url) {

                }
            }, null);
        }
    }

    @Override
    protected int contentLayout() {
        return R.layout.activity_image;
    }

    @Override
    public void onBackPressed() {
        // Finishes directly in place of the default back handling.
        finish();
    }
}
