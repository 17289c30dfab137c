package com.mirotro.datapipeline.core;

/**
 * Type of a value. An array reports the type of its elements.
 */
public enum FieldType {
    UNDEFINED, BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, BLOB, DATE, TIME, DATETIME, RECORD
}
