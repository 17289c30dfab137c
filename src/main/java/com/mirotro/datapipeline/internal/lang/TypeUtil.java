/*
 * Maps Java classes to the library's field types and converts values from one Java type to
 * another. convertToType boxes a primitive target and returns a value already of that type
 * unchanged. Otherwise it tries strings, date-like values, booleans, characters and numbers in
 * that order, and hands numeric targets to convertNumber. Conversion failures are reported as
 * DataException with the value attached.
 */
package com.mirotro.datapipeline.internal.lang;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Static helpers for Java types and field types.
 */
public final class TypeUtil {

    private TypeUtil() {
    }

    /**
     * The field type that holds values of the class (primitive or boxed), or null when no single
     * type does (Object, Number, BigDecimal...), in which case each value's own class decides.
     */
    public static FieldType getFieldTypeForClass(Class<?> type) {
        // A null class maps to no field type, the same as an unlisted class.
        if (type == null) {
            return null;
        } else if (type == Boolean.class || type == boolean.class) {
            // Each primitive maps to the same field type as its wrapper, e.g. int and Integer both
            // give INT.
            return FieldType.BOOLEAN;
        } else if (type == Byte.class || type == byte.class) {
            return FieldType.BYTE;
        } else if (type == Character.class || type == char.class) {
            return FieldType.CHAR;
        } else if (type == Short.class || type == short.class) {
            return FieldType.SHORT;
        } else if (type == Integer.class || type == int.class) {
            return FieldType.INT;
        } else if (type == Long.class || type == long.class) {
            return FieldType.LONG;
        } else if (type == Float.class || type == float.class) {
            return FieldType.FLOAT;
        } else if (type == Double.class || type == double.class) {
            return FieldType.DOUBLE;
        } else if (type == String.class) {
            return FieldType.STRING;
        } else if (type == byte[].class) {
            return FieldType.BLOB;
        } else if (type == java.sql.Date.class) {
            return FieldType.DATE;
        } else if (type == Time.class) {
            return FieldType.TIME;
        } else if (Date.class.isAssignableFrom(type)) {
            // Reached for Date, Timestamp and any other Date subclass; java.sql.Date and Time are
            // matched above first because they also extend Date.
            return FieldType.DATETIME;
        } else if (type == Record.class) {
            return FieldType.RECORD;
        }
        return null;
    }

    /**
     * Converts between numbers, strings, booleans, characters, dates and Moments. A null value, a
     * null type or a value already of the type is returned as is; anything else throws.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convertToType(Object value, Class<T> type) {
        if (value == null || type == null) {
            return (T) value;
        }
        // Primitive targets are boxed because int.class.isInstance never accepts an Integer.
        // void.class becomes Void, which no later branch handles, so a non-null value ends in the
        // final exception.
        final Class<?> to = type.isPrimitive() ? boxed(type) : type;
        if (to.isInstance(value)) {
            return (T) value;
        }
        try {
            if (to == String.class) {
                // Every value reaches String through its own toString(), dates and Moments
                // included.
                return (T) value.toString();
            }
            if (value instanceof Moment) {
                // A Moment is turned into a Date so the date branch below serves both.
                value = new Date(((Moment) value).time);
            }
            if (value instanceof Date) {
                long time = ((Date) value).getTime();
                if (to == Moment.class) {
                    return (T) new Moment(time);
                } else if (to == java.sql.Date.class) {
                    return (T) new java.sql.Date(time);
                } else if (to == Time.class) {
                    return (T) new Time(time);
                } else if (to == Timestamp.class) {
                    return (T) new Timestamp(time);
                } else if (to == Date.class) {
                    return (T) new Date(time);
                } else if (to == Long.class) {
                    // A date becomes its epoch milliseconds for a Long target. Other numeric
                    // targets fall through to the number branch, where parsing the date's text
                    // fails.
                    return (T) Long.valueOf(time);
                }
            }
            if (to == Boolean.class) {
                if (value instanceof Number) {
                    // Any non-zero number is true, e.g. 0.5 gives true and 0 gives false.
                    return (T) Boolean.valueOf(((Number) value).doubleValue() != 0);
                }
                String s = value.toString().trim();
                // Only "true" or "false", in any case, are accepted; other text such as "yes"
                // skips to the exception at the end.
                if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
                    return (T) Boolean.valueOf(s);
                }
            } else if (to == Character.class && value.toString().length() == 1) {
                // Any value whose text is exactly one character converts, e.g. the Integer 7 gives
                // '7'.
                return (T) Character.valueOf(value.toString().charAt(0));
            } else if (Number.class.isAssignableFrom(to)) {
                Number number;
                if (value instanceof Number) {
                    number = (Number) value;
                } else if (value instanceof Boolean) {
                    number = ((Boolean) value) ? 1 : 0;
                } else {
                    // Text is parsed as a BigDecimal and narrowed afterwards, so " 4.7 " to
                    // Integer gives 4; unparsable text throws NumberFormatException, caught below.
                    number = new BigDecimal(value.toString().trim());
                }
                return (T) convertNumber(number, to);
            }
        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught here; the message names the target type.
            throw new DataException("cannot convert value to " + getJavaName(type), e).set("value", value);
        }
        throw new DataException("cannot convert " + getQualifiedClassName(value) + " to " + getJavaName(type))
                .set("value", value);
    }

    private static Number convertNumber(Number number, Class<?> to) {
        if (to == Integer.class) {
            // Narrowing follows Java's primitive conversions: fractions are truncated, and
            // integers out of range keep only their low bits, e.g. Long 4,294,967,297 gives int 1.
            return number.intValue();
        } else if (to == Long.class) {
            return number.longValue();
        } else if (to == Double.class) {
            return number.doubleValue();
        } else if (to == Float.class) {
            return number.floatValue();
        } else if (to == Short.class) {
            return number.shortValue();
        } else if (to == Byte.class) {
            return number.byteValue();
        } else if (to == BigInteger.class) {
            return Util.toBigInteger(number);
        } else if (to == BigDecimal.class || to == Number.class) {
            return Util.toBigDecimal(number);
        }
        throw new DataException("cannot convert number to " + getJavaName(to)).set("value", number);
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.class;
        } else if (type == char.class) {
            return Character.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == double.class) {
            return Double.class;
        }
        return Void.class;
    }

    /**
     * The name as written in Java source, e.g. "java.lang.String" or "int[]".
     */
    public static String getJavaName(Class<?> type) {
        if (type == null) {
            return "null";
        }
        // Anonymous and local classes have no canonical name, so their binary name is used
        // instead.
        return type.getCanonicalName() != null ? type.getCanonicalName() : type.getName();
    }

    public static String getQualifiedClassName(Object object) {
        // Uses Class.getName, so an int array prints as "[I" rather than "int[]".
        return object == null ? "null" : object.getClass().getName();
    }
}
