/*
 * Shows an animated logo and, 2000 ms after the activity resumes, opens the next screen and
 * finishes itself. The next screen is MainActivity if the setup-finished flag stored by
 * SetupActivity is set, otherwise DisclaimerActivity. The timer is posted on each resume and
 * cancelled on pause, so leaving early restarts the full delay on return.
 */
package com.renrolin.tista.ui.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.renrolin.tista.R;
import com.renrolin.tista.utils.FileManager;

public class SplashActivity extends AbstractActivity {

	/**
	 * Delay in milliseconds before leaving the splash screen.
	 */
	private static final int SPLASH_TIME = 2000;

	private Handler mLaunchHandler;
	private boolean mSplashTimeOver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int contentLayout() {
		return R.layout.activity_splash;
	}

	@Override
	protected void setUpViews() {
		ImageView logo = findViewById(R.id.logo);
		AnimationDrawable logoAnimation = (AnimationDrawable) logo.getDrawable();
		logoAnimation.setCallback(logo);
		// The drawable is made visible with a restart before start, so the animation runs from its
		// first frame.
		logoAnimation.setVisible(true, true);
		logoAnimation.start();
	}

	@Override
	protected void onResume() {
		mLaunchHandler = new Handler();
		mLaunchHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mSplashTimeOver = true;
				startNextActivity();
			}
		}, SPLASH_TIME);
		super.onResume();
	}

	private void startNextActivity() {
		Intent intent;
		if (FileManager.getInstance(this).getBooleanExtra(
				FileManager.KEY_SETUP_FINISHED, false)) {
			intent = new Intent(SplashActivity.this, MainActivity.class);
		} else {
			intent = new Intent(SplashActivity.this, DisclaimerActivity.class);
		}
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		// A null token removes every pending callback on this handler, including the delayed
		// launch.
		mLaunchHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}
}
