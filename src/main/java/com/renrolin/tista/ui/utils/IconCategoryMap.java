/*
 * Maps a numeric category id to a drawable resource id for its icon. Ids 1 to 9 each get their own
 * icon, and every other value falls back to the default icon.
 */
package com.renrolin.tista.ui.utils;

import com.renrolin.tista.R;

/**
 * Class for mapping Category Ids to Icons
 */

public class IconCategoryMap {
    public static int getResourceIdForCategory(int categoryId) {
        int res;
        switch (categoryId) {
            case 1:
                res = R.drawable.ic_home_and_interior;
                break;
            case 2:
                res = R.drawable.ic_food_and_drinks;
                break;
            case 3:
                res = R.drawable.ic_children;
                break;
            case 4:
                res = R.drawable.ic_clothing_and_shoes;
                break;
            case 5:
                res = R.drawable.ic_electronics;
                break;
            case 6:
                res = R.drawable.ic_hospitality;
                break;
            case 7:
                res = R.drawable.ic_health_and_beauty;
                break;
            case 8:
                res = R.drawable.ic_gifts;
                break;
            case 9:
                res = R.drawable.ic_speciality_shops;
                break;
            // -1 is listed only for clarity; it lands in the same branch as any unmatched id, so
            // both -1 and 10 return the default icon.
            case -1:
            default:
                res = R.drawable.ic_category_default;
                break;
        }
        return res;
    }
}
