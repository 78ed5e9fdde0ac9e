package com.landetra.testmanagement.util;

import java.util.Comparator;

/**
 * Orders names alphabetically without regard to case; names that differ only in case keep a
 * fixed order.
 */
public class T4JStringComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
        return result != 0 ? result : o1.compareTo(o2);
    }
}
