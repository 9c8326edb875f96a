package com.renrolin.tista.ui.utils.adapters;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renrolin.tista.R;
import com.renrolin.tista.data.entities.Shop;

import java.text.Collator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adapter that inserts one header cell before each alphabet section. List positions count headers;
 * data indices do not. Example: titles A1, A2, B1 give header A 0, A1 1, A2 2, header B 3, B1 4,
 * so getCount() is 5.
 */
public class ShopArrayAdapter extends ArrayAdapter<Shop> implements SectionIndexer {

    private static final String TAG = "ShopArrayAdapter";

    private Map<Integer, Integer> sectionToPosition;
    private Map<Integer, Integer> sectionToOffset;
    private int[] usedSectionNumbers;

    private List<Shop> mDataList;
    private Collator mCollator;

    private CharSequence mAlphabet;
    private int mAlphabetLength;
    private String[] mAlphabetArray;

    private SparseIntArray mAlphaMap;

    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_COUNT = 2;

    public ShopArrayAdapter(Context context, List<Shop> items) {
        super(context, 0, items);

        this.mDataList = items;

        mAlphabet = context.getString(R.string.alphabet);
        mAlphabetLength = mAlphabet.length();

        mAlphabetArray = new String[mAlphabetLength];
        for (int i = 0; i < mAlphabetLength; i++) {
            mAlphabetArray[i] = Character.toString(mAlphabet.charAt(i));
        }

        mAlphaMap = new SparseIntArray(mAlphabetLength);
        mCollator = Collator.getInstance();
        mCollator.setStrength(Collator.PRIMARY);

        // Create the sectionToPosition mapping. For each section,
        // it will contain the index of the first item that is a part of that section
        sectionToPosition = new TreeMap<>();

        // Walks backwards so each put overwrites with a smaller index, leaving the first data
        // index of every section.
        for (int i = super.getCount() - 1; i >= 0; i--) {
            sectionToPosition.put(getSectionForPositionIndexer(i), i);
        }

        sectionToOffset = new HashMap<>();
        int j = 0;

        // Using the newly generated sectionToPosition map
        // we put together a map to get from section number to offset of the section
        // An offset, here, is defined as the number of extra header cells
        // In the list at the point of a section number
        usedSectionNumbers = new int[sectionToPosition.keySet().size()];

        // TreeMap keys come in ascending order, so j is the number of sections (and headers)
        // before i, and usedSectionNumbers ends up sorted.
        for (Integer i : sectionToPosition.keySet()) {
            sectionToOffset.put(i, j);

            // You need an index -> section mapping
            // For getSectionForPosition to work
            usedSectionNumbers[j] = i;
            j++;

        }


        // Since we now know the offset for each section, we
        // adjust the sectionToPosition map to take this into account
        // after this, sectionToPosition maps to positions in the list
        // view.
        for (Integer i : sectionToPosition.keySet()) {
            // Replacing the value of an existing key is not a structural change, so the keySet
            // iteration goes on. Example: B starts at data index 2 with offset 1, so its header
            // sits at 3.
            sectionToPosition.put(i, sectionToPosition.get(i) + sectionToOffset.get(i));
        }
    }

    /**
     * This method will show the proper cell depending on what kind of item is in that
     * position.
     *
     * @param position    position in list
     * @param convertView old view to re-use if possible
     * @param parent      Parent containing all of the list items
     * @return proper view given the item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Shop item;

        // Recycled views only come back for the same type because getViewTypeCount() is 2, so each
        // inflated layout is reused only for its own kind of cell.
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                if (convertView == null) {
                    LayoutInflater vi = LayoutInflater.from(getContext());
                    convertView = vi.inflate(R.layout.alphabetic_header, parent, false);
                }

                TextView text = convertView.findViewById(R.id.header);
                // The header text is the alphabet letter of the section this position falls in.
                text.setText(((String) getSections()[getSectionForPosition(position)]));
                break;
            case TYPE_NORMAL:
                if (convertView == null) {
                    LayoutInflater vi = LayoutInflater.from(getContext());
                    convertView = vi.inflate(R.layout.list_item_shop, parent, false);
                }

                item = getItem(position);

                TextView text2 = convertView.findViewById(R.id.title);
                text2.setText(item.getTitle());
                break;
        }

        return convertView;
    }

    /**
     * Fast-scroller section indexer, showing proper sections in the list
     *
     * @return 0 if mDataList is null, else lookup item based on given section
     */
    public int getPositionForSectionIndexer(int sectionIndex) {

        // Binary search over data indices, not list positions, so it assumes the list is sorted by
        // first letter under the collator. Results are cached per letter in mAlphaMap.
        SparseIntArray alphaIndexer = mAlphaMap;
        List<Shop> items = mDataList;

        if (items == null || mAlphabet == null) {
            return 0;
        }

        // Section 0 and below always map to the start. Indices past the alphabet are clamped to
        // the last letter.
        if (sectionIndex <= 0) {
            return 0;
        }
        if (sectionIndex >= mAlphabetLength) {
            sectionIndex = mAlphabetLength - 1;
        }


        int count = items.size();

        int start = 0;
        int end = count;

        char letter = mAlphabet.charAt(sectionIndex);
        String targetLetter = Character.toString(letter);
        int key = letter;

        // A cached non-negative value is returned directly. A negative one is used only as an
        // upper bound.
        int pos = alphaIndexer.get(key, Integer.MIN_VALUE);

        if (Integer.MIN_VALUE != pos) {
            if (pos < 0) {
                pos = -pos;
                end = pos;
            } else {
                return pos;
            }
        }

        // The previous letter's cached position, if any, becomes the lower bound.
        if (sectionIndex > 0) {
            char prevLetter = mAlphabet.charAt(sectionIndex - 1);
            pos = alphaIndexer.get(prevLetter, Integer.MIN_VALUE);
            if (Integer.MIN_VALUE != pos) {
                start = Math.abs(pos);
            }
        }

        int currentPos = (start + end) / 2;
        while (currentPos < end) {
            String currentLetter = items.get(currentPos).getTitle();
            if (currentLetter != null) {
                int diff = compare(currentLetter, targetLetter);
                if (0 != diff) {
                    if (0 > diff) {
                        ++currentPos;
                        if (currentPos >= count) {
                            currentPos = count;
                            break;
                        }
                        start = currentPos;
                    } else {
                        end = currentPos;
                    }
                } else {
                    if (start == currentPos) {
                        break;
                    } else {
                        end = currentPos;
                    }
                }
            } else {
                // Null titles are stepped back over until a titled item or index 0 is reached.
                if (currentPos == 0) {
                    break;
                } else {
                    --currentPos;
                    continue;
                }
            }
            currentPos = (start + end) / 2;
        }

        // The cache key is the letter's char value, not the section index.
        alphaIndexer.put(key, currentPos);
        return currentPos;
    }

    /**
     * Finds the alphabet section of an item in the data list
     *
     * @return index of the letter the item's title starts with, or 0 if none matches
     */
    public int getSectionForPositionIndexer(int position) {
        // Uses the collator at primary strength, so case and accents are ignored. Titles matching
        // no letter fall into section 0.
        String item = mDataList.get(position).getTitle();

        for (int i = 0; i < mAlphabetLength; i++) {
            char currentLetter = mAlphabet.charAt(i);
            String currentString = Character.toString(currentLetter);

            if (0 == compare(item, currentString)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Finds the section a list position belongs to
     *
     * @return section index for the given list position
     */
    @Override
    public int getSectionForPosition(int position) {

        // With no data there are no sections, and 0 is returned.
        if (this.usedSectionNumbers.length == 0) {
            return 0;
        }

        int i;

        // Iterates through the sectionToPosition looking for a sectionPosition
        // which starts after the current position. By that, we know that the previous one
        // must be the one we're looking for. A minor offset'ing is done
        for (i = 0; i < usedSectionNumbers.length; i++) {
            if (position < sectionToPosition.get(usedSectionNumbers[i])) {
                break;
            }
        }

        // usedSectionNumbers is ascending, so the last section that starts at or before position
        // is the one before the break.
        return usedSectionNumbers[i - 1];
    }

    /**
     * Get position for selected section
     *
     * @return integer position
     */
    @Override
    public int getPositionForSection(int section) {
        if (!sectionToOffset.containsKey(section)) {
            // This is here because FastScroller might request a position
            // for a character which doesn't appear within the list. This will essentially
            // Move it up to the closest alphabetical one.
            int i = 0;

            int max = usedSectionNumbers.length;

            // For an unused section, moves forward to the next used one. Past the last one, it
            // returns getCount(), the end of the list.
            while (i < max && section > usedSectionNumbers[i]) {
                i++;
            }

            if (i == max) {
                return getCount();
            }

            section = usedSectionNumbers[i];
            // Adds the header offset to the data index found by the letter search.
            return getPositionForSectionIndexer(section) + sectionToOffset.get(section);
        }

        // A used section maps straight to its header position.
        return sectionToPosition.get(section);
    }

    /**
     * Sections to show on fast-scroller
     *
     * @return string array of items at beginning of each section
     */
    @Override
    public Object[] getSections() {
        return mAlphabetArray;
    }

    protected int compare(String word, String letter) {
        final String firstLetter;
        // An empty title is compared as a single space.
        if (word.length() == 0) {
            firstLetter = " ";
        } else {
            firstLetter = word.substring(0, 1).toUpperCase();
        }

        return mCollator.compare(firstLetter, letter);
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header exactly when it equals its own section's header position.
        return position == getPositionForSection(getSectionForPosition(position)) ? TYPE_HEADER : TYPE_NORMAL;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getCount() {
        // Items plus one header per used section, and 0 with no data, even though no headers are
        // built then.
        return super.getCount() != 0 ? super.getCount() + usedSectionNumbers.length : 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds the section maps and clears the fast scroller's cached positions for the
        // current data, in the same way as the constructor, then notifies the observers.
        mAlphaMap.clear();

        // Create the sectionToPosition mapping. For each section,
        // it will contain the index of the first item that is a part of that section
        sectionToPosition.clear();
        sectionToOffset.clear();

        // Iterates in reverse so each section keeps its first data index.
        for (int i = super.getCount() - 1; i >= 0; i--) {
            sectionToPosition.put(getSectionForPositionIndexer(i), i);
        }

        int j = 0;

        // Using the newly generated sectionToPosition map
        // we put together a map to get from section number to offset of the section
        // An offset, here, is defined as the number of extra header cells
        // In the list at the point of a section number
        usedSectionNumbers = new int[sectionToPosition.keySet().size()];

        for (Integer i : sectionToPosition.keySet()) {

            sectionToOffset.put(i, j);

            // You need an index -> section mapping
            // For getSectionForPosition to work
            usedSectionNumbers[j] = i;
            j++;

        }

        // Since we now know the offset for each section, we
        // adjust the sectionToPosition map to take this into account
        // after this, sectionToPosition maps to positions in the list
        // view.
        for (Integer i : sectionToPosition.keySet()) {
            // Shifts each section start by the headers before it, giving list-view positions.
            sectionToPosition.put(i, sectionToPosition.get(i) + sectionToOffset.get(i));
        }
        super.notifyDataSetChanged();
    }

    @Override
    public Shop getItem(int position) {
        if (getItemViewType(position) == TYPE_NORMAL) {
            // Removes the headers before this section and the section's own header. Example:
            // position 4 in section B, with offset 1, gives data index 2.
            return super.getItem(position - sectionToOffset.get(getSectionForPosition(position)) - 1);
        } else {
            // Header cells have no Shop.
            return null;
        }
    }
}
