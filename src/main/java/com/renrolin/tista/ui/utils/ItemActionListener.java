/*
 * Callback for click and long-click events on an item view.
 */
package com.renrolin.tista.ui.utils;

import android.view.View;

public interface ItemActionListener {
    void onClick(View view);

    boolean onLongClick(View view);
}
