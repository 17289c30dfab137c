package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.lang.TypeUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A value in a record tree: a single value, an array or a record. T is the Java type of the value.
 */
public abstract class ValueNode<T> extends Node implements Comparable<ValueNode<T>>, Cloneable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> sessionProperties;

    /**
     * Wraps a value as a node. A node is returned as it is, a Java array or Iterable becomes an
     * ArrayValue (byte[] is a BLOB), and a null type is taken from the value's class.
     */
    @SuppressWarnings("unchecked")
    public static <T> ValueNode<T> from(FieldType type, Object value) {
        if (value instanceof ValueNode<?>) {
            return (ValueNode<T>) value;
        }
        if (value == null) {
            return (ValueNode<T>) new SingleValue(type, null);
        }
        if (value instanceof byte[]) {
            return (ValueNode<T>) new SingleValue(type == null ? FieldType.BLOB : type, value);
        }
        if (value.getClass().isArray()) {
            return (ValueNode<T>) ArrayValue.fromArray(value);
        }
        if (value instanceof Iterable<?>) {
            return (ValueNode<T>) new ArrayValue(value);
        }
        if (type == null) {
            type = TypeUtil.getFieldTypeForClass(value.getClass());
        }
        return (ValueNode<T>) new SingleValue(type, value);
    }

    public abstract T getValue();

    public abstract FieldType getType();

    public abstract String getValueAsString();

    public abstract long getSizeInBytes();

    @Override
    public abstract ValueNode<T> clone();

    @Override
    public boolean isValueNode() {
        return true;
    }

    public boolean isNull() {
        return getValue() == null;
    }

    public boolean isNotNull() {
        return !isNull();
    }

    public void setSessionProperty(String name, String value) {
        if (sessionProperties == null) {
            sessionProperties = new HashMap<String, String>();
        }
        sessionProperties.put(name, value);
    }

}
