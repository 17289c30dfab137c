/*
 * Holds a fixed-size tuple of values that acts as one value, with positional get and set. The hash
 * is computed lazily and cached, and each set clears the cache. A one-element composite hashes
 * like its element and compares equal to that bare element, so it can stand in for a single value.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.lang.Util;

import java.util.Arrays;
import java.util.List;

public class CompositeValue {
    private final Object[] values;

    /**
     * Zero means the hash has not been computed yet, so a tuple whose real hash is 0 is recomputed
     * on every call.
     */
    private int hashCache;

    public CompositeValue(int size) {
        values = new Object[size];
    }

    public CompositeValue(List<?> values) {
        this.values = values.toArray();
    }

    public CompositeValue(Object... values) {
        // The given array is kept as is, not copied, so a caller passing an array shares it with
        // this object.
        this.values = values;
    }

    public CompositeValue set(int index, Object value) {
        values[index] = value;
        hashCache = 0;
        return this;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object[] getAll() {
        return values;
    }

    public boolean isNull() {
        // The array is null only if null was passed to the varargs constructor. An empty array or
        // one with all elements null also counts as null.
        if (values == null) {
            return true;
        }

        for (Object v : values) {
            if (v != null) {
                return false;
            }
        }

        return true;
    }

    public int size() {
        return values.length;
    }

    @Override
    public int hashCode() {
        if (hashCache != 0) {
            return hashCache;
        }
        // A single element's own hash is used, which keeps equals below consistent when it matches
        // a bare value.
        if (values.length == 1) {
            Object value = values[0];
            hashCache = (value == null ? 0 : value.hashCode());
        } else {
            // For example, values (1, 2) give 31*(31*1+1)+2 = 994.
            hashCache = 1;
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                hashCache = 31 * hashCache + (value == null ? 0 : value.hashCode());
            }
        }
        return hashCache;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CompositeValue)) {
            // A non-composite object can only equal a one-element composite, and only when
            // Util.equals matches it to that element.
            if (values.length == 1) {
                if (Util.equals(obj, values[0])) {
                    return true;
                }
            }
            return false;
        }
        CompositeValue other = (CompositeValue) obj;
        return Arrays.equals(values, other.values);
    }

    public String getValuesAsString() {
        return Arrays.toString(values);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CompositeValue [values=");
        builder.append(getValuesAsString());
        builder.append("]");
        return builder.toString();
    }
}
