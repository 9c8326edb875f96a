/*
 * Narrows the base divider to chosen adapter positions, for lists that mix headers and items and
 * need dividers only on some rows. getItemOffsets reserves a band only for views whose adapter
 * position is in mPositions, and the overridden drawDivider paints the divider for those children;
 * with FLAG_FILL set, other children get the fill drawable painted in the same bounds instead.
 */
package com.renrolin.tista.ui.utils.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renrolin.tista.utils.ArrayUtils;
import com.renrolin.tista.utils.Logger;

import java.util.List;

/**
 * Class for showing divider based on RecyclerView content, Created specifically for cases when you show
 * Headers on your layout basing on adapter position and need to show divider on views only
 */
public class DividerSectionDecoration extends DividerItemDecoration {

    private final int[] mPositions;
    private final int mFlags;
    private final Drawable mFillDivider;

    public static final int FLAG_NONE = 0;
    public static final int FLAG_FILL = 1;

    public DividerSectionDecoration(Drawable divider, int position) {
        this(divider, position, FLAG_NONE);
    }

    public DividerSectionDecoration(Drawable divider, int position, int flags) {
        super(divider);

        // The single-position constructors store the position as given, without the shift applied
        // to a list of positions.
        mPositions = new int[1];
        mPositions[0] = position;
        mFlags = flags;
        mFillDivider = null;
    }

    public DividerSectionDecoration(Drawable divider, Drawable fillDivider, List<Integer> positions, int flags) {
        super(divider);

        mPositions = new int[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            // Each listed position is shifted by one so the divider goes before the item that
            // follows it; for example positions 2 and 5 become 3 and 6.
            mPositions[i] += positions.get(i) + 1;
        }
        mFlags = flags;

        mFillDivider = fillDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return ;
        }
        // No super call here: only views at a listed adapter position get a band.
        if (!ArrayUtils.contains(mPositions, parent.getChildAdapterPosition(view))) {
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = mDivider.getIntrinsicHeight();
        } else {
            outRect.left = mDivider.getIntrinsicWidth();
        }
    }

    /**
     * Draws dividers only if position in array
     * If not, draws the fill divider when FLAG_FILL is set
     */
    @Override
    protected void drawDivider(Canvas c, int top, int right, int bottom, int left, int position, RecyclerView parent) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

        // The base loop passes a child index, so adding the first visible adapter position maps it
        // to an adapter position: child 1 with item 2 first visible is checked as position 3.
        int first = layoutManager.findFirstVisibleItemPosition();
        if (ArrayUtils.contains(mPositions, position + first)) {
            super.drawDivider(c, top, right, bottom, left, position, parent);
        } else {
            if ((mFlags & FLAG_FILL) == FLAG_FILL) {
                if (mFillDivider != null) {
                    mFillDivider.setBounds(left, top, right, bottom);
                    mFillDivider.draw(c);
                } else {
                    // A missing fill drawable is only logged, and the band is left unpainted.
                    Logger.d(TAG, new IllegalArgumentException("Fill divider is null"));
                }
            }
        }
    }
}
