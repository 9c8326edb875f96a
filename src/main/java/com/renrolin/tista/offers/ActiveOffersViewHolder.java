/*
 * Binds one coupon to a card view: it picks an image, fills in the company name, title and
 * description, marks favorites and limited offers, and reports taps. The mode comes from
 * cardWidth. At -1 (list mode) it loads the list image with no options; at any larger width (grid
 * mode) it loads the card image with the shared size options. When the coupon has no image for the
 * current mode, the view's image is cleared.
 */
package com.renrolin.tista.offers;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolin.tista.R;
import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.ui.utils.widgets.ListeningImageView;
import com.renrolin.tista.utils.AsyncImageDownloader;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.Logger;

class ActiveOffersViewHolder extends RecyclerView.ViewHolder {

    private final static String TAG = Logger.makeLogTag(AsyncImageDownloader.class);
    /**
     * Must equal the adapter's list-mode value, -1, for the mode checks below to select correctly.
     */
    private static final int CARD_WIDTH_IS_NOT_SET = -1;

    private final AsyncImageDownloader imageDownloader;
    private final AsyncImageDownloader.ImageOptions imageOptions;
    private final FileManager fileManager;
    private ActiveOffersAdapter.onItemClickListener clickListener;
    private View itemView;
    private ListeningImageView imageViewIcon;
    private TextView textViewBusiness;
    private TextView textViewTitle;
    private TextView textViewSubtitle;
    private View viewFavorite;
    private LinearLayout linearLayoutParent;
    private int cardWidth;

    ActiveOffersViewHolder(View itemView, AsyncImageDownloader imageDownloader, AsyncImageDownloader.ImageOptions imageOptions,
                           FileManager fileManager, ActiveOffersAdapter.onItemClickListener clickListener, int cardWidth) {
        super(itemView);
        this.itemView = itemView;
        this.imageDownloader = imageDownloader;
        this.imageOptions = imageOptions;
        this.fileManager = fileManager;
        this.clickListener = clickListener;
        this.linearLayoutParent = itemView.findViewById(R.id.linearLayoutParent);
        this.imageViewIcon = itemView.findViewById(R.id.icon);
        this.textViewBusiness = itemView.findViewById(R.id.businessTitle);
        this.textViewTitle = itemView.findViewById(R.id.title);
        this.textViewSubtitle = itemView.findViewById(R.id.subtitle);
        this.viewFavorite = itemView.findViewById(R.id.favorite);
        this.cardWidth = cardWidth;
    }

    /**
     * Every field, the background and the listener are set on each bind, because a recycled view
     * may still show a coupon bound earlier.
     */
    void onBind(final Coupon item) {
        Log.d(TAG, "item name " + item.getTitle());
        if (isCardViewImage(item)) {
            imageDownloader.loadImage(item.getImage().getLink(), imageViewIcon, imageOptions);
        } else if (isListViewImage(item)) {
            imageDownloader.loadImage(item.getListImage(), imageViewIcon, null);
        } else {
            // No image for this mode: the recycled view drops the previous coupon's image, and its
            // download, if still running, no longer reaches it.
            imageViewIcon.onSetTag(null);
            imageViewIcon.setImageDrawable(null);
        }
        textViewBusiness.setText(item.getCompanyName());
        textViewTitle.setText(item.getTitle());
        textViewSubtitle.setText(item.getDescription());
        viewFavorite.setSelected(isFavoriteItem(item));
        setItemBackgroundColor(item);
        // A new listener on each bind, so a tap reports the coupon shown now rather than one bound
        // earlier to this view.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(item);
            }
        });
    }

    private boolean isCardViewImage(Coupon coupon) {
        // Example: with cardWidth 540 and only a list image, neither check passes and the image is
        // cleared.
        return coupon.getImage() != null && cardWidth > CARD_WIDTH_IS_NOT_SET;
    }

    private boolean isListViewImage(Coupon coupon) {
        return coupon.getListImage() != null && cardWidth == CARD_WIDTH_IS_NOT_SET;
    }

    private void setItemBackgroundColor(Coupon coupon) {
        if (coupon.isLimited()) {
            // Both branches set a color, so a recycled view that last showed a limited coupon does
            // not keep the foam background.
            linearLayoutParent.setBackgroundResource(R.color.color_foam);
        } else {
            linearLayoutParent.setBackgroundResource(android.R.color.white);
        }
    }

    private boolean isFavoriteItem(Coupon coupon) {
        // The favorite state is looked up by coupon id through the file manager on every bind.
        return fileManager.isFavorite(coupon.getId());
    }
}
