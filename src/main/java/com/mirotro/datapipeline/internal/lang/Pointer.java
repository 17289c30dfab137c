package com.mirotro.datapipeline.internal.lang;

/**
 * Holds one value, which may be null.
 */
public class Pointer<T> {

    private final T value;

    public Pointer(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
