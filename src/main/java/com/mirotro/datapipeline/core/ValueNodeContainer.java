package com.mirotro.datapipeline.core;

/**
 * A node that values can be added to.
 */
public interface ValueNodeContainer {

    ValueNodeContainer addValue(FieldType type, Object value);

    ValueNodeContainer addValue(Object value);

    ValueNodeContainer addNull(FieldType type);

}
