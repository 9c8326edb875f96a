/*
 * Base fragment that inflates layoutResource() into mRootView without attaching it to the
 * container, then passes it to setUpViews before returning it. After the activity is created, it
 * calls the initiateStartingValues hook with the saved state. mRootView is package-visible, and
 * the list fragments cast it to their container type.
 */
package com.renrolin.tista.ui.fragments;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrolin.tista.utils.Logger;

public abstract class AbstractNotRetainFragment extends Fragment {
    final String TAG = Logger.makeLogTag(getClass());
    View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflateLayout(inflater, container);
        setUpViews(mRootView);
        return mRootView;
    }

    private View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutResource(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initiateStartingValues(savedInstanceState);
    }

    /**
     * The default does nothing, and subclasses in this package may override it.
     */
    void initiateStartingValues(Bundle savedInstanceState) {
    }

    @LayoutRes
    protected abstract int layoutResource();

    protected abstract void setUpViews(View view);
}
