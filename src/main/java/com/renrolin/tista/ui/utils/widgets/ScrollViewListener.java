/*
 * Callback taking an ObservableScrollView with its new and previous scroll offsets.
 */
package com.renrolin.tista.ui.utils.widgets;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
