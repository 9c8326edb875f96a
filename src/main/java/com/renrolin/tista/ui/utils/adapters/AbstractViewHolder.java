/*
 * Base view holder whose click and long-click handlers do nothing until a subclass overrides them.
 */
package com.renrolin.tista.ui.utils.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Abstract class for storing View references attached to RecyclerViews
 */
public abstract class AbstractViewHolder<Type> extends RecyclerView.ViewHolder implements
		View.OnClickListener, View.OnLongClickListener{
	public abstract void bindData(Type data, int itemPosition);
    public AbstractViewHolder(View itemView) {
        super(itemView);
    }

	@Override
	public void onClick(View v) {

	}

	/**
	 * Returning false leaves the long press unconsumed, so other handling can still see it.
	 */
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
}
