package com.mirotro.datapipeline.internal.lang.comparator;

import java.util.Comparator;

/**
 * Case-sensitive string order that returns exactly -1, 0 or 1; null sorts first.
 */
public class StringComparator implements Comparator<String> {

    public static final StringComparator INSTANCE = new StringComparator();

    @Override
    public int compare(String s1, String s2) {
        if (s1 == s2) {
            return 0;
        } else if (s1 == null) {
            return -1;
        } else if (s2 == null) {
            return 1;
        }
        return Integer.signum(s1.compareTo(s2));
    }
}
