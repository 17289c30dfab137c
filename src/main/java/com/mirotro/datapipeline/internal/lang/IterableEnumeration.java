/*
 * Lets an Enumeration drive a for-each loop through EnumerationIterator adapters.
 */
package com.mirotro.datapipeline.internal.lang;

import java.util.Enumeration;
import java.util.Iterator;

public class IterableEnumeration<T> implements Iterable<T> {
    private final Enumeration<T> enumeration;

    public IterableEnumeration(Enumeration<T> enumeration) {
        this.enumeration = enumeration;
    }

    /**
     * Each iterator shares the one enumeration, so a second pass sees only what earlier passes
     * left.
     */
    public Iterator<T> iterator() {
        return new EnumerationIterator<T>(enumeration);
    }
}
