/*
 * Holds one immutable typed value for a record tree. The constructor passes any non-null input
 * through convert, which coerces it into the Java class of its FieldType. It uses toNumber for
 * numeric targets, toMillis for date targets and toString for text and BLOBs. The typed getters
 * run the same helpers again on the stored value on each call, so any getter works whatever type
 * the value was stored under. Comparison, equality and hashing go by the stored value alone, not
 * by its FieldType.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.lang.Util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * One typed value, possibly null. The value is kept in its type's Java class (INT as Integer,
 * DATE as java.sql.Date, DATETIME as java.util.Date, ...); UNDEFINED keeps any object. Strings
 * convert to numbers through BigDecimal and to dates in JDBC escape form (yyyy-mm-dd hh:mm:ss.f,
 * yyyy-mm-dd, hh:mm:ss); primitive getters give 0 or false for null.
 */
public class SingleValue extends ValueNode<Object> {
    private static final long serialVersionUID = 1L;

    private final FieldType type;
    private final Object value;

    public SingleValue(FieldType type, Object value) {
        // A null type becomes UNDEFINED, whose default branch in convert keeps the value
        // unchanged.
        this.type = type == null ? FieldType.UNDEFINED : type;
        // convert and its helpers never see null, because a null value is stored as is and each
        // getter checks for it first.
        this.value = value == null ? null : convert(this.type, value);
    }

    private static Object convert(FieldType type, Object value) {
        switch (type) {
        case BOOLEAN:
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                // Any non-zero number is true, judged as a double, so 0.5 gives true and 0 gives
                // false.
                return ((Number) value).doubleValue() != 0;
            }
            // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" as text
            // give false.
            return Boolean.valueOf(value.toString().trim());
        case BYTE:
            // The narrowing conversions wrap or truncate rather than fail. For example, 300 gives
            // the byte 44 (300 - 256), and the text "1.9" first becomes BigDecimal 1.9 and then
            // the byte 1.
            return toNumber(value).byteValue();
        case CHAR:
            if (value instanceof Number) {
                // A number is taken as a character code, so 65 becomes 'A'.
                return (char) ((Number) value).intValue();
            }
            // Only the first character is kept, and an empty string has no first character, so
            // charAt throws.
            return value.toString().charAt(0);
        case SHORT:
            return toNumber(value).shortValue();
        case INT:
            return toNumber(value).intValue();
        case LONG:
            return toNumber(value).longValue();
        case FLOAT:
            return toNumber(value).floatValue();
        case DOUBLE:
            return toNumber(value).doubleValue();
        case STRING:
            return toString(value);
        case BLOB:
            return value instanceof byte[] ? value : toString(value).getBytes(StandardCharsets.UTF_8);
        case DATE:
            // The exact class is checked rather than instanceof, so a Timestamp or plain Date is
            // rebuilt from its millis as a java.sql.Date instead of being kept as a subclass.
            return value.getClass() == java.sql.Date.class ? value : new java.sql.Date(toMillis(value));
        case TIME:
            return value.getClass() == Time.class ? value : new Time(toMillis(value));
        case DATETIME:
            // Timestamp, java.sql.Date and Time are Date subclasses but are still copied into a
            // plain Date. toString relies on this exact class to print the Timestamp form.
            return value.getClass() == Date.class ? value : new Date(toMillis(value));
        case RECORD:
            // RECORD values cannot be held here at all. Any value given with this type throws.
            throw new DataException("a record value is held by a Record node").set("value", value);
        default:
            return value;
        }
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Character) {
            return (int) ((Character) value).charValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        // Any other object is parsed from its trimmed text, so " 12.7 " becomes BigDecimal 12.7
        // and intValue then gives 12. Text that is not a number makes the BigDecimal constructor
        // throw NumberFormatException.
        return new BigDecimal(toString(value).trim());
    }

    /**
     * Numbers are taken as epoch milliseconds. Text picks its parser by shape: a space means a
     * full timestamp, a colon alone means a time of day, and anything else is read as a date.
     */
    private static long toMillis(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        if (s.indexOf(' ') >= 0) {
            // Timestamp.valueOf reads the text in the JVM's default time zone, so the same text
            // can give different millis on differently configured machines.
            return Timestamp.valueOf(s).getTime();
        }
        if (s.indexOf(':') >= 0) {
            // A bare time is placed on the epoch day, so its millis are only the time of day
            // offset by the default time zone.
            return Time.valueOf(s).getTime();
        }
        return java.sql.Date.valueOf(s).getTime();
    }

    private static String toString(Object value) {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        // A plain Date prints in Timestamp form. That text contains a space, so toMillis reads it
        // back as a full timestamp. java.sql.Date and Time print their own date-only or time-only
        // forms, which also parse back.
        if (value.getClass() == Date.class) {
            return new Timestamp(((Date) value).getTime()).toString();
        }
        return value.toString();
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.SINGLE_VALUE;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public FieldType getType() {
        return type;
    }

    @Override
    public String getValueAsString() {
        return value == null ? null : toString(value);
    }

    public Date getValueAsDatetime() {
        // Each call converts again. It returns the stored object itself only when it is already
        // exactly a java.util.Date, and otherwise a new one.
        return value == null ? null : (Date) convert(FieldType.DATETIME, value);
    }

    public java.sql.Date getValueAsDate() {
        return value == null ? null : (java.sql.Date) convert(FieldType.DATE, value);
    }

    public Time getValueAsTime() {
        return value == null ? null : (Time) convert(FieldType.TIME, value);
    }

    public int getValueAsInteger() {
        return value == null ? 0 : toNumber(value).intValue();
    }

    public long getValueAsLong() {
        return value == null ? 0 : toNumber(value).longValue();
    }

    public short getValueAsShort() {
        return value == null ? 0 : toNumber(value).shortValue();
    }

    public byte getValueAsByte() {
        return value == null ? 0 : toNumber(value).byteValue();
    }

    public boolean getValueAsBoolean() {
        // Text follows the BOOLEAN rules of convert, not toNumber, so "1" gives false here while
        // getValueAsInteger gives 1.
        return value == null ? false : (Boolean) convert(FieldType.BOOLEAN, value);
    }

    public char getValueAsChar() {
        return value == null ? 0 : (Character) convert(FieldType.CHAR, value);
    }

    public double getValueAsDouble() {
        return value == null ? 0 : toNumber(value).doubleValue();
    }

    public float getValueAsFloat() {
        return value == null ? 0 : toNumber(value).floatValue();
    }

    public byte[] getValueAsBytes() {
        return value == null ? null : (byte[]) convert(FieldType.BLOB, value);
    }

    public BigDecimal getValueAsBigDecimal() {
        return value == null ? null : Util.toBigDecimal(toNumber(value));
    }

    public BigInteger getValueAsBigInteger() {
        return value == null ? null : Util.toBigInteger(toNumber(value));
    }

    /**
     * Counts the bytes of the Java value: 1 for boolean and byte, 2 per char, 4 for int and float,
     * 8 for long, double and dates, the length of a BLOB; 0 for null.
     */
    @Override
    public long getSizeInBytes() {
        // Null counts as 0 bytes whatever the type.
        if (value == null) {
            return 0;
        }
        switch (type) {
        case BOOLEAN:
        case BYTE:
            return 1;
        case CHAR:
        case SHORT:
            return 2;
        case INT:
        case FLOAT:
            return 4;
        case BLOB:
            // The cast holds because convert always stores a BLOB as byte[].
            return ((byte[]) value).length;
        case STRING:
        case UNDEFINED:
            // Two bytes per UTF-16 unit of the text form, so "abc" gives 6. An UNDEFINED value is
            // counted by its toString length.
            return 2L * getValueAsString().length();
        default:
            // Covers LONG, DOUBLE, DATE, TIME and DATETIME.
            return 8;
        }
    }

    @Override
    public int compareTo(ValueNode<Object> valueNode) {
        if (valueNode == null) {
            // A missing node sorts before any value, including a null one.
            return 1;
        }
        return Util.compare(value, valueNode.getValue());
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on compareTo, so values of different FieldTypes are equal whenever
        // the comparison returns 0.
        return obj instanceof SingleValue && compareTo((SingleValue) obj) == 0;
    }

    @Override
    public int hashCode() {
        if (value instanceof Number) {
            // Every number hashes through its double value, so Integer 1 and Long 1L hash alike,
            // since both become 1.0.
            return Double.valueOf(((Number) value).doubleValue()).hashCode();
        }
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public SingleValue clone() {
        // Since the value already has its type's class, convert returns the same object for byte[]
        // and exactly matching date classes. The clone then shares that instance.
        return new SingleValue(type, value);
    }

    @Override
    public String toString() {
        // String.valueOf turns a null value into the text "null".
        return String.valueOf(getValueAsString());
    }

}
