/*
 * Adapts an Enumeration to the Iterator interface, passing hasNext and next straight through. A
 * null enumeration reads as empty in hasNext, while next on it throws NoSuchElementException.
 */
package com.mirotro.datapipeline.internal.lang;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class EnumerationIterator<T> implements Iterator<T> {
    private final Enumeration<T> enumeration;

    public EnumerationIterator(Enumeration<T> enumeration) {
        this.enumeration = enumeration;
    }

    public boolean hasNext() {
        return enumeration != null && enumeration.hasMoreElements();
    }

    public T next() {
        if (enumeration == null) {
            throw new NoSuchElementException("enumeration is null");
        }
        return enumeration.nextElement();
    }

    /**
     * Enumeration offers no way to delete elements, so removal always fails.
     */
    public void remove() {
        throw new UnsupportedOperationException("remove");
    }
}
