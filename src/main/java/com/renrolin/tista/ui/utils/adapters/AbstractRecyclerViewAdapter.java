/*
 * Generic RecyclerView adapter that inflates one item layout for every row. A subclass builds the
 * holder for each inflated view, and the holder's bindData fills it from the list entry at that
 * position. Context and listener are kept for subclasses. The data list is the caller's own, and
 * addItem modifies it in place.
 */
package com.renrolin.tista.ui.utils.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrolin.tista.ui.utils.ItemActionListener;
import com.renrolin.tista.utils.Logger;

import java.util.List;

/**
 * Abstract RecyclerViewAdapter that encapsulates Adapter Logic
 */

public abstract class AbstractRecyclerViewAdapter<VH extends AbstractViewHolder<Type>, Type>
		extends RecyclerView.Adapter<VH>  {

    final Context mContext;
    final private int mItemLayout;
    final ItemActionListener mListener;
	/**
	 * Built from the runtime class, so each subclass logs under its own tag.
	 */
	final String TAG = Logger.makeLogTag(this.getClass());
    List<Type> mData;

    AbstractRecyclerViewAdapter(Context context, ItemActionListener listener, List<Type>
		    data, int itemLayout) {
        mContext = context;
        mData = data;
        mItemLayout = itemLayout;
        mListener = listener;
    }

    protected abstract VH buildViewHolder(View view);

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passes false for attachToRoot because RecyclerView attaches the row itself; the parent
		// is still used for the layout params.
		View view = LayoutInflater.from(parent.getContext())
				.inflate(mItemLayout, parent, false);
		return buildViewHolder(view);
	}

    @Override
    public void onBindViewHolder(VH holder, int position) {
	    Type data = mData.get(position);
		holder.bindData(data, position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

	/**
	 * Inserts at the top of the list.
	 */
	public void addItem(Type item) {
		addItem(item, 0);
	}

	void addItem(Type item, int position) {
		mData.add(position, item);
		notifyItemInserted(position);
		// Rebinds every row from the insert point on, because each holder receives its position in
		// bindData and those positions have shifted by one.
		notifyItemRangeChanged(position, mData.size());
	}
}
