/*
 * Feeds a list of coupons into a RecyclerView as cards. Each new view holder gets the image
 * downloader, image options, file manager, click listener and card width given at construction.
 * The card width sets the holder's mode: -1 selects list images, and a larger width selects sized
 * card images.
 */
package com.renrolin.tista.offers;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrolin.tista.R;
import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.utils.AsyncImageDownloader;
import com.renrolin.tista.utils.FileManager;

import java.util.ArrayList;
import java.util.List;

class ActiveOffersAdapter extends RecyclerView.Adapter<ActiveOffersViewHolder> {

    /**
     * Owned by the adapter; setItems copies the caller's elements into it, so later changes to the
     * caller's list do not change what is shown.
     */
    private List<Coupon> items = new ArrayList<>();
    private final AsyncImageDownloader imageDownloader;
    private final AsyncImageDownloader.ImageOptions imageOptions;
    private final FileManager fileManager;
    private final onItemClickListener clickListener;
    private int cardWidth;

    ActiveOffersAdapter(AsyncImageDownloader imageDownloader, AsyncImageDownloader.ImageOptions imageOptions,
                           FileManager fileManager, onItemClickListener clickListener, int cardWidth) {
        this.imageDownloader = imageDownloader;
        this.imageOptions = imageOptions;
        this.fileManager = fileManager;
        this.clickListener = clickListener;
        this.cardWidth = cardWidth;
    }

    @Override
    public ActiveOffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_card_coupon, parent, false);
        return new ActiveOffersViewHolder(view, imageDownloader, imageOptions, fileManager, clickListener, cardWidth);
    }

    @Override
    public void onBindViewHolder(ActiveOffersViewHolder holder, int position) {
        holder.onBind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces every row and rebinds them all; a null list throws from addAll.
     */
    void setItems(List<Coupon> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The holder calls this with the coupon it last bound when its card is tapped.
     */
    interface onItemClickListener{
        void onItemClick(Coupon coupon);
    }
}
