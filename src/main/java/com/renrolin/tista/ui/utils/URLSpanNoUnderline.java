/*
 * Span that draws linked text without an underline; stripUnderlines adds it over every URL span in
 * a TextView.
 */
package com.renrolin.tista.ui.utils;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

public class URLSpanNoUnderline extends UnderlineSpan {
    public static void stripUnderlines(TextView textView) {
        CharSequence text = textView.getText();
        // Only Spannable text can take new spans in place; plain text is left untouched.
        if (text==null || !(text instanceof Spannable)) return;
        Spannable s = (Spannable)text;
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                // Adds a second span over the same range without removing the URLSpan, so the link
                // target stays in the text.
                s.setSpan(new URLSpanNoUnderline(), start, end, 0);
            }
    }
    /**
     * Clears underlining on the paint used to draw this span's range.
     */
    @Override public void updateDrawState(TextPaint tp) {
        tp.setUnderlineText(false);
    }
}
