/*
 * Builds one list row per coupon, showing its title, description and list image. One shared image
 * downloader loads each row's image at a fixed size read from dimension resources. Rows are
 * recycled, so every field is set again on each call, including clearing the image when a coupon
 * has none.
 */
package com.renrolin.tista.ui.utils.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrolin.tista.R;
import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.ui.utils.widgets.ListeningImageView;
import com.renrolin.tista.utils.AsyncImageDownloader;
import com.renrolin.tista.utils.ImageUtils;

import java.util.List;

/**
 * An array adapter to display quick view coupons in a list
 */

public class CouponArrayAdapter extends ArrayAdapter<Coupon> {

	private final AsyncImageDownloader mDownloader;
	private final AsyncImageDownloader.ImageOptions mImageOption;

	public CouponArrayAdapter(Context context, List<Coupon> objects) {
		// Passes 0 as the layout resource because getView inflates list_item_coupon itself and
		// never uses the base class's layout.
		super(context, 0, objects);
		// Requires the application context to be a TistaApplication, which owns the shared
		// downloader.
		mDownloader = ((TistaApplication)context.getApplicationContext()).getImageDownloader();
		mImageOption = new AsyncImageDownloader.ImageOptions();
		Resources r = context.getResources();
		// The requested size comes from the list image dimensions, so images are fetched to fit
		// the row rather than at full size.
		mImageOption.setReqSize(
				new ImageUtils.Dimensions(r.getDimensionPixelSize(R.dimen.list_image_width),
						r.getDimensionPixelSize(R.dimen.list_image_height)));
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row already holds the layout and is filled again below.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.list_item_coupon, parent, false);
		}

		Coupon coupon = getItem(position);
		ListeningImageView imageView = ((ListeningImageView) convertView
				.findViewById(R.id.icon));
		if (coupon.getListImage() != null) {
			mDownloader.loadImage(coupon.getListImage(), imageView, mImageOption);
		} else {
			// A recycled row drops the previous coupon's image.
			imageView.onSetTag(null);
			imageView.setImageDrawable(null);
		}

		((TextView)convertView.findViewById(R.id.title)).setText(coupon.getTitle());
		((TextView)convertView.findViewById(R.id.subtitle)).setText(coupon.getDescription());
		return convertView;
	}
}
