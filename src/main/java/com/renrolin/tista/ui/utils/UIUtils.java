/*
 * Adds a full-screen progress overlay to an activity and later removes it. The overlay stays
 * visible for at least a minimum time after it is shown.
 */
package com.renrolin.tista.ui.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renrolin.tista.R;

/**
 * UI related utilities class
 */

public class UIUtils {

	/**
	 * Add progress bar onto an activity's layout
	 */
	public static void showProgressBar(Activity activity) {
		if (activity == null) {
			return;
		}
		LayoutInflater inflater = activity.getLayoutInflater();
		View progressBarView = inflater.inflate(R.layout.view_progress_bar, null);
		activity.addContentView(progressBarView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
		View container = progressBarView.findViewById(R.id.containerProgressBar);
		// Stores the show time on the container, so that a later hideProgressBar can work out how
		// long the overlay has been visible.
		container.setTag(System.currentTimeMillis());
	}

	/**
	 * Remove progress bar from an activity's layout
	 */
	public static void hideProgressBar(final Activity activity) {
		if (activity == null) {
			return;
		}
		final View progressBar = activity.findViewById(R.id.containerProgressBar);
		if (progressBar != null) {
			 long duration = 100;
			// Keeps the overlay up for at least 100 ms. For example, shown at 1000 and hidden at
			// 1030 gives a delay of 70; hidden at 1200 gives -100, which is clamped to 0.
			long delay = (long)progressBar.getTag() + duration - System.currentTimeMillis();
			if (delay < 0) delay = 0;
			Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Looks the overlay up again when the message runs instead of using
					// progressBar, so a second hide whose view is already gone does nothing.
					FrameLayout frame = activity.findViewById(android.R.id.content);
					View pb =   frame.findViewById(R.id.containerProgressBar);
					if(pb!=null)
						frame.removeView(pb);
				}
			};
			// The no-argument Handler is bound to the calling thread's Looper, so removal runs on
			// that thread after the delay.
			h.sendEmptyMessageDelayed(0, delay);
		}
	}
}
