/*
 * Base for coupon lists: builds the rows with CouponArrayAdapter and opens ActivityCouponDetails
 * for the tapped coupon, passing its id. Subclasses still supply the data model and the layout.
 */
package com.renrolin.tista.ui.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.ui.activities.ActivityCouponDetails;
import com.renrolin.tista.ui.utils.adapters.CouponArrayAdapter;

import java.util.List;

public abstract class AbstractCouponListFragment extends
		AbstractListFragment<Coupon> {

	@Override
	protected ArrayAdapter<Coupon> createListAdapter(List<Coupon> items) {
		return new CouponArrayAdapter(getActivity().getApplicationContext(),
				items);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// mAdapter was created in AbstractListFragment.onCreate from the model's items.
		Coupon item = mAdapter.getItem(position);
		Intent intent = new Intent(getActivity(), ActivityCouponDetails.class);
		intent.putExtra(ActivityCouponDetails.EXTRA_ID, item.getId());
		startActivity(intent);
	}
}
