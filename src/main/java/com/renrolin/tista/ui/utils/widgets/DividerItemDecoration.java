/*
 * Draws a divider drawable between the items of a RecyclerView laid out by a LinearLayoutManager.
 * getItemOffsets reserves a band as deep as the drawable's intrinsic height (vertical) or width
 * (horizontal) before each item except the first, and onDrawOver then paints the drawable into
 * that band over each attached child. Painting goes through drawDivider, which subclasses override
 * to choose per child whether and what to draw. With a null drawable nothing is reserved or drawn.
 */
package com.renrolin.tista.ui.utils.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renrolin.tista.utils.Logger;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    final String TAG = Logger.makeLogTag(getClass());
    final Drawable mDivider;

    public DividerItemDecoration(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (mDivider == null) {
            return;
        }
        // Adapter position 0 gets no band, and neither does a view with no adapter position, since
        // RecyclerView.NO_POSITION is -1.
        if (parent.getChildAdapterPosition(view) < 1) {
            return;
        }

        // Only the leading edge is set, so each band lies above (vertical) or to the left of
        // (horizontal) its item.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = mDivider.getIntrinsicHeight();
        } else {
            outRect.left = mDivider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Initialization needed for definite assignment
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        // Across the list the band spans the parent's inner width or height minus padding; along
        // the list its bounds are worked out per child below.
        if (orientation == LinearLayoutManager.VERTICAL) {
            size = mDivider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = mDivider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Indices are child indices, not adapter positions. As in getItemOffsets, only the first
        // item, and views with no adapter position, get no divider band.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int translation;
            if (parent.getChildAdapterPosition(child) < 1) {
                continue;
            }

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Translation is added so the band follows children while they are moved by item
                // animations.
                translation = (int) ViewCompat.getTranslationY(child);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int offset = 0;
                if (params.topMargin > 0) {
                    offset = child.getHeight() + size;
                }
                // Example: child top 200, size 2, no translation and no top margin give a band
                // from 198 to 200, inside the gap reserved above the child; with a top margin and
                // a child height of 50 the band moves to 250..252, at the child's bottom edge.
                top = child.getTop() + offset - size + translation;
                bottom = top + size;
            } else {
                translation = (int) ViewCompat.getTranslationX(child);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                left = child.getLeft() - params.leftMargin - size + translation;
                right = left + size;
            }

            drawDivider(c, top, right, bottom, left, i, parent);
        }
    }

    /**
     * Parameters come in the order top, right, bottom, left, unlike setBounds, so overrides must
     * keep that order; position is the child index, not the adapter position.
     */
    void drawDivider(Canvas c, int top, int right, int bottom, int left, int position, RecyclerView parent) {
        mDivider.setBounds(left, top, right, bottom);
        mDivider.draw(c);
    }

    //Determine the orientation of the LayoutManager based on it's type
    int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
        } else {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager");
        }
    }
}
