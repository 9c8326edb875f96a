/*
 * Membership tests for int and String arrays. Each public contains method hands off to a private
 * linear scan that returns a sentinel, and a null array simply counts as not containing the value.
 */
package com.renrolin.tista.utils;

public final class ArrayUtils {

    private static final int INDEX_NOT_FOUND = -1;
    private static final int INDEX_FOUND = 0;

    private ArrayUtils() {
        // Util class
    }

    public static boolean contains(int[] array, int value) {
        return indexOf(array, value) != INDEX_NOT_FOUND;
    }

    public static boolean contains(String[] array, String value) {
        return indexOf(array, value) != INDEX_NOT_FOUND;
    }

    /**
     * Returns 0 on the first match, not the element's position, so the result only means something
     * when compared with INDEX_NOT_FOUND, as contains does.
     */
    private static int indexOf(int[] array, int value) {
        if (array == null) {
            return INDEX_NOT_FOUND;
        }

        for (int i : array) {
            if (value == i) {
                return INDEX_FOUND;
            }
        }

        return INDEX_NOT_FOUND;
    }

    private static int indexOf(String[] array, String value) {
        if (array == null) {
            return INDEX_NOT_FOUND;
        }

        for (String str : array) {
            // value is the receiver, so null elements in the array are passed over, but value
            // itself must be non-null.
            if (value.equals(str)) {
                return INDEX_FOUND;
            }
        }

        return INDEX_NOT_FOUND;
    }

}
