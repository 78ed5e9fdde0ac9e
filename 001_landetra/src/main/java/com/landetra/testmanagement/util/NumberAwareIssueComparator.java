package com.landetra.testmanagement.util;

import com.atlassian.jira.issue.Issue;

import java.util.Comparator;

/**
 * Orders issues by key: first by the project key, then by the issue number as a number, so KEY-2
 * comes before KEY-10. A key without a number after its last "-" counts as a project key alone and
 * comes before that project's numbered keys.
 */
public class NumberAwareIssueComparator implements Comparator<Issue> {
    private final T4JStringComparator textComparator = new T4JStringComparator();

    @Override
    public int compare(Issue o1, Issue o2) {
        String key1 = o1.getKey();
        String key2 = o2.getKey();
        long number1 = getNumber(key1);
        long number2 = getNumber(key2);
        int result = textComparator.compare(getProjectKey(key1, number1), getProjectKey(key2, number2));
        if (result == 0) {
            result = Long.compare(number1, number2);
        }
        // Keys such as KEY-7 and KEY-07 have the same number; the text keeps their order fixed.
        return result != 0 ? result : key1.compareTo(key2);
    }

    private static String getProjectKey(String key, long number) {
        return number < 0 ? key : key.substring(0, key.lastIndexOf('-'));
    }

    /**
     * The number after the last "-", or -1 when there is none.
     */
    private static long getNumber(String key) {
        int dash = key.lastIndexOf('-');
        String number = key.substring(dash + 1);
        if (dash < 0 || number.isEmpty() || !number.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return -1;
        }
        return Long.parseLong(number);
    }
}
