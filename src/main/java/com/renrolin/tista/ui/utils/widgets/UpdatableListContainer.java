/*
 * Layout that switches between a list, a progress view and an optional empty view while data
 * loads. onFinishInflate looks the three children up by id and builds 300 ms fade animations, so
 * the load methods work only after inflation; onLoadStarted shows just the progress view, then
 * onLoadFinished fades in the list or, when the result is empty and an empty view exists, the
 * empty view, and onReady makes the same switch without animation.
 */
package com.renrolin.tista.ui.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renrolin.tista.R;
import com.renrolin.tista.utils.Logger;

public class UpdatableListContainer extends RelativeLayout {

    public static final String TAG = Logger.makeLogTag(UpdatableListContainer.class);

    private static final int ANIMATION_TIME = 300;

    private ListView mList = null;
    private View mProgress = null;
    private View mEmpty = null;

    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;

    public UpdatableListContainer(Context context) {
        super(context);
    }

    public UpdatableListContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The list and progress views are used below without null checks, so the layout must
        // contain both ids; the empty view may be absent.
        mList = findViewById(R.id.list);
        mList.setVerticalFadingEdgeEnabled(true);
        mProgress = findViewById(R.id.progressBar);
        mEmpty = findViewById(R.id.empty);

        mFadeInAnimation = new AlphaAnimation(0, 1);
        mFadeInAnimation.setDuration(ANIMATION_TIME);
        mFadeOutAnimation = new AlphaAnimation(1, 0);
        mFadeOutAnimation.setDuration(ANIMATION_TIME);
    }

    public void onLoadStarted() {
        if (mEmpty != null) {
            mEmpty.setVisibility(View.INVISIBLE);
        }
        // INVISIBLE keeps the hidden views' layout space, so the container's size does not change
        // between states.
        mList.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
    }

    public void onLoadFinished(boolean isEmpty) {
        mProgress.setVisibility(View.INVISIBLE);
        mProgress.startAnimation(mFadeOutAnimation);

        if (isEmpty && mEmpty != null) {
            mEmpty.setVisibility(View.VISIBLE);
            mEmpty.startAnimation(mFadeInAnimation);
        } else {
            mList.setVisibility(View.VISIBLE);
            mList.startAnimation(mFadeInAnimation);
        }
    }

    public void onReady(boolean isEmpty) {
        mProgress.setVisibility(View.INVISIBLE);
        if (isEmpty && mEmpty != null) {
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.VISIBLE);
        }
    }
}
