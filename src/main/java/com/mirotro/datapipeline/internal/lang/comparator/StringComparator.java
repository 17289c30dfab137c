package com.mirotro.datapipeline.internal.lang.comparator;

import com.mirotro.datapipeline.internal.lang.Util;

import java.util.Comparator;

/**
 * Case-sensitive string order that returns exactly -1, 0 or 1; null sorts first.
 */
public class StringComparator implements Comparator<String> {

    public static final StringComparator INSTANCE = new StringComparator();

    @Override
    public int compare(String s1, String s2) {
        return Util.compare(s1, s2);
    }
}
