/*
 * The shop id given to newInstance is stored in the arguments and used in onCreate to build a
 * ShopDetailsDataModel. onResume registers the listener and loads only when the internet is
 * connected, otherwise it shows an alert. onPause removes the listener, but the model is unloaded
 * only in onDestroy. The model reports text in onLoadFinished and the image separately in
 * onUpdated. Tapping the phone number opens the dialer, and tapping the link opens the web
 * address.
 */
package com.renrolin.tista.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrolin.tista.R;
import com.renrolin.tista.data.model.DataModelListener;
import com.renrolin.tista.data.model.ShopDetailsDataModel;
import com.renrolin.tista.ui.utils.NetworkUtils;
import com.renrolin.tista.utils.PopupUtils;

/**
* Fragment which displays details of a single shop
*/
public class ShopDetailsFragment extends AbstractFragment
		implements DataModelListener
{

	/**
	 * Bundle key under which newInstance stores the shop id.
	 */
	private static final String ARG_SHOP_ID = "ARG_SHOP_ID";

	private ShopDetailsDataModel mModel;
	private TextView mDescriptionView;
	private TextView mPhoneView;
	private ImageView mImageView;
	private TextView mWebUrlView;

	public static ShopDetailsFragment newInstance(int shopId)
	{
		ShopDetailsFragment fragment = new ShopDetailsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SHOP_ID, shopId);
		fragment.setArguments(args);
		return fragment;
	}

	public ShopDetailsFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The arguments must come from newInstance; without them getArguments() returns null and
		// this line throws.
		int shopId = getArguments().getInt(ARG_SHOP_ID);
		mModel = new ShopDetailsDataModel(getContext(), shopId);
	}

	@Override
	protected int layoutResource()
	{
		return R.layout.fragment_shop_details;
	}

	@Override
	public void onPause()
	{
		// The model outlives pauses, but with no listener a load that finishes while paused does
		// not touch the views; onResume loads again.
		mModel.setDataModelListener(null);
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		mModel.unload();
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mModel.setDataModelListener(this);

		if (NetworkUtils.isInternetConnected(getContext()))
		{
			mModel.load();
		}
		else
		{
			PopupUtils.showAlert(getContext(),
					getString(R.string.error_network_connectivity));
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		if (isVisibleToUser && mModel != null)
		{
			mModel.reload();
		}

		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	protected void setUpViews(View rootView)
	{
		mImageView = rootView.findViewById(R.id.icon);
		mDescriptionView = rootView.findViewById(R.id.description);
		mPhoneView = rootView.findViewById(R.id.phone);
		mWebUrlView = rootView.findViewById (R.id.web_url);

		mPhoneView.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick(View v)
			{
				// ACTION_DIAL with a tel: URI opens the dialer with the number filled in, without
				// placing the call.
				String phoneNumber = "tel:" + mModel.getPhone();
				Intent dial = new Intent(Intent.ACTION_DIAL);
				dial.setData(Uri.parse(phoneNumber));
				startActivity(dial);
			}
		});
		mWebUrlView.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick(View v)
			{
				String url = mModel.getWebUrl ();
				Intent intent = new Intent (Intent.ACTION_VIEW);
				intent.setData (Uri.parse (url));
				startActivity (intent);
			}
		});
	}

	@Override
	public void onLoadStarted()
	{
	}

	@Override
	public void onLoadFinished()
	{
		mDescriptionView.setText(mModel.getDescription());
		mPhoneView.setText(mModel.getPhone());
		mWebUrlView.setText(Html.fromHtml("<a href=\""+mModel.getWebUrl ()+"\"> " + getString (R.string.website) + "</a> "));
	}

	@Override
	public void onUpdated()
	{
		// The image arrives through this separate callback, so it can appear after the text.
		mImageView.setImageBitmap(mModel.getImage());
	}
}
