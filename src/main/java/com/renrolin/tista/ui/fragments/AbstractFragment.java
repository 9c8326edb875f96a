/*
 * Makes every subclass a retained fragment by calling setRetainInstance(true) in onCreate.
 */
package com.renrolin.tista.ui.fragments;

import android.os.Bundle;

public abstract class AbstractFragment extends AbstractNotRetainFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

}
