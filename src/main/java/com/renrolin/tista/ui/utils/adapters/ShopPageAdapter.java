/*
 * Pages through a list of shops, building one ShopDetailsFragment per page from that shop's id;
 * FragmentStatePagerAdapter may destroy off-screen page fragments and keep only their saved state.
 */
package com.renrolin.tista.ui.utils.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renrolin.tista.data.entities.Shop;
import com.renrolin.tista.ui.fragments.ShopDetailsFragment;

import java.util.List;

public class ShopPageAdapter extends FragmentStatePagerAdapter {

    private List<Shop> mItems;

    public ShopPageAdapter(FragmentManager fm, List<Shop> items) {
        super(fm);

        mItems = items;
    }

    @Override
    public int getCount() {
        // The page count follows the list's size at call time, so the list must not be null.
        return mItems.size();
    }

    @Override
    public Fragment getItem(int position) {

        Shop shop = mItems.get(position);

        return ShopDetailsFragment.newInstance(shop.getId());
    }
}
