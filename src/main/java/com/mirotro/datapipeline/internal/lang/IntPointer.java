package com.mirotro.datapipeline.internal.lang;

/**
 * A mutable int, e.g. a counter kept as a map value.
 */
public class IntPointer {

    public int value;

    public IntPointer(int value) {
        this.value = value;
    }

    public int inc() {
        return ++value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
