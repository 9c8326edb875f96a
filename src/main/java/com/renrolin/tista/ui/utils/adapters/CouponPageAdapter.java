/*
 * Pager adapter that creates a coupon details page for each coupon in the list. The list is held
 * by reference, so the page count follows its current size.
 */
package com.renrolin.tista.ui.utils.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.ui.fragments.CouponDetailsFragment;

import java.util.List;

public class CouponPageAdapter extends FragmentStatePagerAdapter {

    private List<Coupon> mItems;

    public CouponPageAdapter(FragmentManager fm, List<Coupon> items) {
        super(fm);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Fragment getItem(int position) {
        Log.d("CouponPageAdapter", "getItem " + position);
        // Only the coupon's id is passed to the fragment, not the coupon object itself.
        int id = mItems.get(position).getId();
        Log.d("CouponPageAdapter", "getItem " + position + " id " +id);
        return CouponDetailsFragment.newInstance( id);
    }

}
