package com.renrolin.tista.ui.utils.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renrolin.tista.R;
import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.ui.utils.widgets.ListeningImageView;
import com.renrolin.tista.utils.AsyncImageDownloader;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An array adapter to display full view coupons in a list, grouped into sections by coupon type
 * with a header row in front of each used section
 */
public class GroupedCouponArrayAdapter extends ArrayAdapter<Coupon> implements SectionIndexer {

    private static final String TAG = Logger.makeLogTag(GroupedCouponArrayAdapter.class);

    /**
     * View types must stay within 0 to TYPE_COUNT - 1 for row recycling to work.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_COUNT = 2;

    private final AsyncImageDownloader mDownloader;
    private final AsyncImageDownloader.ImageOptions mImageOption;
    private final FileManager fileManager;
    private int mAlphabetLength;
    private List<Coupon> mDataList;
    /**
     * A section number is an index into this array. The header math assumes the data is grouped by
     * type in this order, the same order compare uses.
     */
    private Coupon.Type[] mAlphabet = new Coupon.Type[]{Coupon.Type.HISTORY,Coupon.Type.CATEGORIES, Coupon.Type.ACTIVE};

    /**
     * Per-type cache for getPositionForSectionIndexer. A non-negative value is returned directly;
     * a negative one only bounds the end of the search.
     */
    private Map<Coupon.Type,Integer> mAlphaMap;

    /**
     * After the constructor runs, this maps each used section to the display position of its
     * header row. TreeMap keeps the sections ascending, and the offsets depend on that.
     */
    private Map<Integer,Integer> sectionToPosition;
    /**
     * Number of used sections before this one, which equals the number of header rows above it.
     */
    private Map<Integer,Integer> sectionToOffset;
    /**
     * Used sections in ascending order. Its length is the number of header rows.
     */
    private int[] usedSectionNumbers;

    public GroupedCouponArrayAdapter(Context context, List<Coupon> objects) {
        super(context, 0, objects);

        mAlphabetLength = mAlphabet.length;
        this.fileManager = FileManager.getInstance(context);
        this.mDataList = objects;
        mDownloader = ((TistaApplication) context.getApplicationContext()).getImageDownloader();
        mImageOption = new AsyncImageDownloader.ImageOptions();
        mAlphaMap = new HashMap<>(mAlphabetLength);
        sectionToPosition = new TreeMap<>();
        sectionToOffset = new HashMap<>();

        // Order matters: the offsets need the full key set, and the remap needs the offsets.
        populateSectionToPositionMap();
        populateSectionToOffsetMap();
        remapSectionsToPositions();
    }

    /**
     * Fills Section To Position Map with the @Param section and its very first @Param position
     * in the list
     */
    private void populateSectionToPositionMap() {
        // Walking backwards means the last put for each section is its smallest index, which is
        // its first item.
        for (int i = super.getCount() - 1; i >= 0; i--) {
            sectionToPosition.put(getSectionForPositionIndexer(i), i);
        }
    }

    /**
     * Fills Section To Offset Map with the @Param section and its offset(number of previous
     * sections)
     * Offset @Param points to the position of the next item in list
     *          when in group displays sections and content (in our case)
     * This function also fills used Section Numbers array
     */
    private void populateSectionToOffsetMap() {
        int offset = 0;
        usedSectionNumbers = new int[sectionToPosition.keySet().size()];

        for (Integer section: sectionToPosition.keySet()) {
            sectionToOffset.put(section, offset);
            usedSectionNumbers[offset++] = section;
        }
    }

    /**
     * Remaps SectionToPosition map to make it return a correct absolute position
     * taking into account the offset issued by displaying section headers
     */
    private void remapSectionsToPositions() {
        for (Integer section: sectionToPosition.keySet()) {
            // Example: types H,H,C,A have first indices 0,2,3 and offsets 0,1,2. Headers land at
            // 0,3,5 and items at 1,2,4,6. Only existing keys are replaced, so iterating the key
            // set while doing this is allowed.
            sectionToPosition.put(section, sectionToPosition.get(section) +
                    sectionToOffset.get(section));
        }
    }

    @NonNull
	@Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // Header rows return before any coupon is read, since getItem is null for them.
        int type = getItemViewType(position);

        switch (type) {
            case TYPE_HEADER: {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(R.layout.view_gap, parent, false);
                }
                return convertView;
            }
            case TYPE_NORMAL: {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(R.layout.list_item_coupon, parent, false);
                }

                Coupon coupon = getItem(position);
                ListeningImageView imageView = (ListeningImageView) convertView
                        .findViewById(R.id.icon);
                if (coupon.getListImage() != null) {
                    mDownloader.loadImage(coupon.getListImage(), imageView, mImageOption);
                } else {
                    // A recycled row drops the previous coupon's image.
                    imageView.onSetTag(null);
                    imageView.setImageDrawable(null);
                }

                TextView title = convertView.findViewById(R.id.title);
                title.setText(coupon.getTitle());

                TextView subTitle = convertView.findViewById(R.id.subtitle);
                subTitle.setText(coupon.getDescription());

                // Favorite visibility and background are set both ways, so a recycled row does not
                // keep the previous coupon's state.
                convertView.findViewById(R.id.favorite).setVisibility(
                        fileManager.isFavorite(coupon.getId()) ? View.VISIBLE : View.GONE);

                if (coupon.isLimited())
                {
                    convertView.setBackgroundResource(R.color.light_blue);
                }
                else
                {
                    convertView.setBackgroundResource(android.R.color.transparent);
                }

                break;
            }
            default:
                break;
        }

        return convertView;
    }

    /**
     * Calculates an item position for a given section Index
     *      uses multi step divide and conquer algorithm.
     */
    private int getPositionForSectionIndexer(int section) {
        // Returns the data index, without header offsets, of the first item not ordered before
        // sections[section], or count if there is none. The data must be sorted by compare.
        Map<Coupon.Type,Integer> alphaMap = mAlphaMap;

        List<Coupon> data = mDataList;
        Coupon.Type[] sections = mAlphabet;

        if (data == null || sections == null) return 0;

        /**
         * cut the limits below 0 and above sections last element
         */
        if (section <= 0) return 0;
        // Sections past the alphabet are treated as the last one. Section 0 always starts at index
        // 0.
        if (section >= mAlphabetLength) section = mAlphabetLength - 1;

        int count = data.size();

        Coupon.Type type = sections[section];
        Integer  recent = alphaMap.get(type);
        int start = 0;
        int end = count;

        /**
         * if there is a value in map
         */
        if (recent != null) {
            /**
             * if what we retrieved really is a  position
             */
            if (recent >= 0) return recent;
            else
            {
                /**
                 *  a negative value is only a bound for the position,
                 *  so it is used as the end of the search interval
                 */
                end = -recent;
            }
        }

        /**
         * we bias our starting position to the position of the previous section found
         * we do not start from 0 because that is too conservative an approach
         */
        if (section > 0) {
            Coupon.Type prevType = sections[section-1];
            Integer prev = alphaMap.get(prevType);
            if (prev != null) {

                // abs is used because a cached value may be a negative bound. Where the previous
                // section starts is a lower bound for this one.
                start = Math.abs(prev);
            }
        }

        int pos = (end+start)/2;

        // Narrows [start, end) down to the first matching index. Searching C in H,H,C,A ends at 2.
        while (pos < end) {
            /**
             * binary search of approximately  maximum order of log(count)
             */
            Coupon.Type midType = data.get(pos).getType();
            if (midType != null) {
                int cmp = compare(midType, type);
                if (cmp == 0)
                {
                    /**
                     * if we've collided w/ no more elements between is found, we've got it
                     * this situation tipically comes when start == pos
                     */
                    if (start==pos) break;
                    /**
                     * else we must've hit a proper maximum of the coupons of this section
                     * lets take the median of this interval
                     */
                    else {
                        /**
                         * and assign the end to be the just found mediane
                         */
                        end = pos;
                        pos = (start+pos)/2;
                    }
                }
                else if (cmp < 0) {
                    start = pos+1;
                    /**
                     * stop at the end of the list
                     */
                    if (start>=count) { pos = count; break; }

                    pos = (start+end)/2;
                    continue;
                }
                else {
                    end = pos;

                    pos = (start+end)/2;
                }
            }
            else {
                /**
                 * in case we hit a coupon without a type, we step back towards
                 * the start of the list
                 */
                if (pos == 0) break;
                // A coupon without a type is passed over by stepping back one index.
                pos--;
            }
        }

        /**
         * we save the result so that later lookups of this section are answered from the map
         */
        alphaMap.put(type, pos);

        return pos;
    }

    /**
     * Calculates section of an item in the data list
     *
     * Returns the index in the alphabet of the type of the item in position,
     * or 0 if the type is not found
     * */
    public int getSectionForPositionIndexer(int position) {
        // Takes a data index, not a display position. Types outside mAlphabet, including null,
        // fall into section 0.
        Coupon.Type type = mDataList.get(position).getType();

        for(int i = 0; i < mAlphabetLength; i++)
            if(type == mAlphabet[i])
                return i;

        return 0;
    }

    /**
     * Calculates the used section the specified position belongs to
     *
     * Finds the first used section starting after the position
     * Picks the used section prior to it
     * Returns it
     */
    @Override
    public int getSectionForPosition(int position) {
        // With grouped data the first header is at 0, so the loop below advances at least once and
        // i-1 is valid.
        if(usedSectionNumbers.length == 0)
            return 0;

        int i = 0;
        // Stops at the first header beyond position; the section before it owns the row. In the
        // example, position 4 passes headers 0 and 3, stops at 5 and returns section 1.
        while(i < usedSectionNumbers.length &&
                position >= sectionToPosition.get(usedSectionNumbers[i])) {
            i++;
        }
        return usedSectionNumbers[i-1];
    }

    /**
     * Returns the absolute position a scroller should go if it needs get to absolute section@param
     */
    @Override
    public int getPositionForSection(int section) {

        /**
         * We don't need to track back if position is already found so we skip
         * if map contains the value
         */
        if(!sectionToOffset.containsKey(section)){
            // An unused section jumps to the header of the next used section, or to getCount()
            // when no used section follows.
            int subAmount = 0;

            /**
             * Find the first used section not before @Param section
             */
            int i = 0;
            while(i < usedSectionNumbers.length && section > usedSectionNumbers[i])
                i++;

            if(i == usedSectionNumbers.length)
                return this.getCount();

            // Header position = first data index of the section + number of earlier headers.
            subAmount = getPositionForSectionIndexer(usedSectionNumbers[i]);
            subAmount += sectionToOffset.get(usedSectionNumbers[i]);

            return subAmount;
        }

        return sectionToPosition.get(section);
    }

    /**
     * Returns the whole and unremapped section list in the form of sorted array
     *
     * @Return mAlphabet
     */
    @Override
    public Object[] getSections() {
        // Every alphabet entry is returned, used or not, so section numbers stay alphabet indexes.
        return mAlphabet;
    }

    @Override
    public int getItemViewType(int position) {

        // A row is a header exactly when it sits at the header position of its own section.
        if (position == getPositionForSection(getSectionForPosition(position)))
        {
            return TYPE_HEADER;
        }
        else
        {
            return TYPE_NORMAL;
        }
    }

    @Override
    public int getCount() {
        // With no data, no header rows are counted, so an empty list stays empty.
        if (super.getCount() == 0)
            return 0;
        return super.getCount() +  usedSectionNumbers.length;
    }

    @Override
    public void notifyDataSetChanged(){
        // Any insert or removal moves the header positions, so all section maps, and the fast
        // scroller's cached positions, are rebuilt from the current data before the observers
        // read them.
        sectionToPosition.clear();
        sectionToOffset.clear();
        mAlphaMap.clear();
        populateSectionToPositionMap();
        populateSectionToOffsetMap();
        remapSectionsToPositions();
        super.notifyDataSetChanged();
    }

    @Override
    public Coupon getItem(int position) {
        switch (getItemViewType(position)) {
            case TYPE_NORMAL:
                int section = getSectionForPosition(position);
                // Subtracts the headers above this section plus its own header. In the example,
                // position 4 becomes 4 - 1 - 1 = data index 2.
                int positionInData = position - sectionToOffset.get(section) - 1;

                return mDataList.get(positionInData);
            case TYPE_HEADER:
                return null;
            default:
                return null;
        }
    }

    /**
     * Compares  type1 and type2 enumerated entities
     *
     * @param type1 a coupon type to compare
     * @param type2 another coupon type to compare
     * @return  0 if the constants are same, 1 if type1 > type2 and -1 if type1 < type2
     */
    protected int compare(Coupon.Type type1, Coupon.Type type2) {
        // Order is HISTORY < CATEGORIES < ACTIVE, as in mAlphabet. Every pairing not listed
        // returns 1.
        if (type1 == type2) {
            return 0;
        }

        if (type1 == Coupon.Type.HISTORY) {
            return -1;
        }
        if (type1 == Coupon.Type.CATEGORIES && type2 == Coupon.Type.ACTIVE) {
            return -1;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }
}
