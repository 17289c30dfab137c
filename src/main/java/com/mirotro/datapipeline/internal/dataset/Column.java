/*
 * Builds a profile of one column from the values passed to it: how many values, nulls and blanks
 * there are, how often each distinct value occurs, the range and total of value lengths, and the
 * first non-null value as a sample. addField passes the value on to addValue and also counts each
 * declared FieldType. It then narrows three Boolean flags (numeric, temporal, boolean), each of
 * which starts as null. The first non-null field sets a flag, and a flag that becomes false stays
 * false. getInferredTypeName and getFieldType turn these counts and flags into a single type.
 */
package com.mirotro.datapipeline.internal.dataset;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.internal.lang.IntPointer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.math.NumberUtils;

public class Column {
    private String name;
    private int valueCount;
    private int nullCount;
    private int blankCount;
    /**
     * The three flags hold three states: null means no non-null field has reached addField yet.
     * After that, addField can move a flag from true to false but never from false back to true.
     */
    private Boolean numerical;
    private Boolean temporal;
    private Boolean booleanFlag;
    /**
     * -1 means no non-null value has been measured yet, so recordLength takes the first length as
     * is.
     */
    private int minimumLength = -1;
    private int maximumLength = -1;
    /**
     * Kept as a long, so summing many lengths has far more headroom than an int would.
     */
    private long lengthSum;
    /**
     * Only addField updates this map; direct addValue calls, such as those for XML values, leave
     * it empty.
     */
    private final Map<FieldType, IntPointer> fieldTypes = new HashMap<FieldType, IntPointer>();
    private String sampleValue;
    /**
     * Counts are keyed by the value object itself, so sameness follows its equals/hashCode, and
     * null is counted as a distinct value of its own. As a transient field it is left out of Java
     * serialization.
     */
    private final transient Map<Object, IntPointer> uniqueValues = new HashMap<Object, IntPointer>();

    public String getName() {
        return name;
    }

    public Column setName(String name) {
        this.name = name;
        return this;
    }

    public int getValueCount() {
        return valueCount;
    }

    public Column setValueCount(int valueCount) {
        this.valueCount = valueCount;
        return this;
    }

    public Column addValue(Object value) {
        // Every call counts, including nulls, so valueCount is at least nullCount.
        valueCount++;

        // update unique values map
        Object key = value;
        IntPointer count = uniqueValues.get(key);
        if (count != null){
            count.inc();
        } else {
            count = new IntPointer(1);
            uniqueValues.put(key, count);
        }

        // update sampleValue - first non-null value
        if (sampleValue == null && value != null) {
            // Only the first non-null value is kept; later values never replace it.
            sampleValue = value.toString();
        }

        // check for specific cases
        if (value == null) {
            incNullCount();
        } else {
            // An empty string is counted as blank and still records length 0, so minimumLength can
            // become 0.
            int length = value.toString().length();
            if (length == 0) {
                incBlankCount();
            }
            recordLength(length);
        }

        return this;
    }

    public Map<Object, IntPointer> getUniqueValues() {
        return uniqueValues;
    }

    /**
     * Returns a new list sorted from most to least frequent. Collections.sort is stable, so
     * entries with equal counts keep the HashMap's iteration order.
     */
    public List<Entry<Object, IntPointer>> getUniqueValuesByCount() {
        List<Entry<Object, IntPointer>> list = new ArrayList<Entry<Object, IntPointer>>(uniqueValues.entrySet());
        Collections.sort(list, uniqueValuesComparator);
        return list;
    }

    public int getUniqueCount() {
        return uniqueValues.size();
    }

    public int getNullCount() {
        return nullCount;
    }

    public Column setNullCount(int nullCount) {
        this.nullCount = nullCount;
        return this;
    }

    public Column incNullCount() {
        nullCount++;
        return this;
    }

    public int getBlankCount() {
        return blankCount;
    }

    public Column setBlankCount(int blankCount) {
        this.blankCount = blankCount;
        return this;
    }

    public Column incBlankCount() {
        blankCount++;
        return this;
    }

    public Boolean getNumerical() {
        return numerical;
    }

    public Column setNumerical(Boolean numerical) {
        this.numerical = numerical;
        return this;
    }

    public Boolean getTemporal() {
        return temporal;
    }

    public Column setTemporal(Boolean temporal) {
        this.temporal = temporal;
        return this;
    }

    public Boolean getBoolean() {
        return booleanFlag;
    }

    public Column setBoolean(Boolean boolean_) {
        this.booleanFlag = boolean_;
        return this;
    }

    public String getInferredTypeName() {
        // The flags are checked in a fixed order, so a column whose flags are all true reports
        // "Boolean". A column that never saw a non-null field keeps all flags null and reports
        // "String".
        if (booleanFlag != null && booleanFlag){
            return "Boolean";
        } else if (numerical != null && numerical){
            return "Number";
        } else if (temporal != null && temporal){
            return "Date/Time";
        }
        return "String";
    }

    public int getMinimumLength() {
        return minimumLength;
    }

    public Column setMinimumLength(int minimumLength) {
        this.minimumLength = minimumLength;
        return this;
    }

    public int getMaximumLength() {
        return maximumLength;
    }

    public Column setMaximumLength(int maximumLength) {
        this.maximumLength = maximumLength;
        return this;
    }

    public long getLengthSum() {
        return lengthSum;
    }

    public Column setLengthSum(long lengthSum) {
        this.lengthSum = lengthSum;
        return this;
    }

    private Column recordLength(int length) {
        lengthSum += length;
        // -1 is treated as unset, so the first length becomes both the minimum and the maximum.
        if (minimumLength == -1 || length < minimumLength) {
            minimumLength = length;
        }
        if (maximumLength == -1 || length > maximumLength) {
            maximumLength = length;
        }
        return this;
    }

    public long getAverageLength() {
        if (valueCount == 0) {
            return 0;
        }
        // This is integer division and valueCount includes nulls, which add 0 to lengthSum. For
        // example, "ab", null and "abcd" give 6 / 3 = 2.
        return lengthSum / valueCount;
    }

    public Map<FieldType, IntPointer> getFieldTypes() {
        return fieldTypes;
    }

    public Column addField(Field field) {
        addValue(field.getValue());

        FieldType type = field.getType();
        IntPointer count = fieldTypes.get(type);
        if (count != null) {
            count.inc();
        } else {
            count = new IntPointer(1);
            fieldTypes.put(type, count);
        }

        if (field.isNotNull()) {
            // The check runs only while the flag is undecided or true. For example, values "12",
            // "x", "7" give true, then false, and the third value is not examined.
            if (getNumerical() == null) {
                setNumerical(isNumber(field));
            } else if (getNumerical()) {
                setNumerical(getNumerical() && isNumber(field));
            }

            if (getTemporal() == null) {
                setTemporal(isTemporal(field));
            } else if (getTemporal()) {
                setTemporal(getTemporal() && isTemporal(field));
            }

            if (getBoolean() == null) {
                setBoolean(isBoolean(field));
            } else if (getBoolean()) {
                setBoolean(getBoolean() && isBoolean(field));
            }
        }

        return this;
    }

    private Column addFieldType(FieldType type) {
        IntPointer count = fieldTypes.get(type);
        if (count != null) {
            count.inc();
        } else {
            count = new IntPointer(1);
            fieldTypes.put(type, count);
        }
        return this;
    }

    public int getFieldTypeCount() {
        return fieldTypes.size();
    }

    public FieldType getFieldType() {
        // A single type is returned directly and an empty map gives null. Otherwise the loop keeps
        // the first entry with the highest count, because it only replaces on a strict >. Ties
        // therefore go to whichever type the HashMap yields first.
        if (fieldTypes.size() == 1) {
            return fieldTypes.entrySet().iterator().next().getKey();
        }
        if (fieldTypes.size() == 0) {
            return null;
        }
        Entry<FieldType, IntPointer> max = null;
        for (Entry<FieldType, IntPointer> e : fieldTypes.entrySet()) {
            if (max == null || e.getValue().value > max.getValue().value) {
                max = e;
            }
        }
        return max == null ? null : max.getKey();
    }

    public String getSampleValue() {
        return sampleValue;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Column [name=");
        builder.append(name);
        builder.append(", valueCount=");
        builder.append(valueCount);
        builder.append(", nullCount=");
        builder.append(nullCount);
        builder.append(", blankCount=");
        builder.append(blankCount);
        builder.append(", numerical=");
        builder.append(numerical);
        builder.append(", temporal=");
        builder.append(temporal);
        builder.append(", boolean_=");
        builder.append(booleanFlag);
        builder.append(", minimumLength=");
        builder.append(minimumLength);
        builder.append(", maximumLength=");
        builder.append(maximumLength);
        builder.append(", lengthSum=");
        builder.append(lengthSum);
        builder.append(", fieldTypes=");
        builder.append(fieldTypes);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Sorts by descending count and places null entries after all others.
     */
    private static class UniqueValuesComparator implements Comparator<Entry<Object, IntPointer>> {
        @Override
        public int compare(Entry<Object, IntPointer> o1, Entry<Object, IntPointer> o2) {
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                return 1;
            }
            if (o2 == null) {
                return -1;
            }
            // The arguments are compared in reversed order, which puts higher counts first.
            return Integer.compare(o2.getValue().value, o1.getValue().value);
        }
    }

    private static final UniqueValuesComparator uniqueValuesComparator = new UniqueValuesComparator();

    public static boolean isNumber(Field field) {
        FieldType type = field.getType();
        // Declared numeric types count as numbers without looking at the value, and the listed
        // non-numeric types never count. Any other type, such as text, is decided by parsing its
        // string value.
        switch (type) {
            case BYTE:
            case INT:
            case SHORT:
            case LONG:
            case FLOAT:
            case DOUBLE:
                return true;

            case BOOLEAN:
            case DATE:
            case DATETIME:
            case TIME:
            case RECORD:
            case BLOB:
                return false;

            default: {
                if (field.isNull()) return false;
                return isNumber(field.getValueAsString());
            }
        }
    }

    public static boolean isNumber(String s) {
        // commons-lang3 accepts Java number literal forms here, such as "0x1F", "1e5" or "10L",
        // and rejects null and the empty string.
        return NumberUtils.isNumber(s);
    }

    public static boolean isTemporal(Field field) {
        FieldType type = field.getType();
        // Only the three declared date and time types count. Values of other types are never
        // parsed, so a text field holding a date gives false.
        switch (type) {
            case BYTE:
            case INT:
            case SHORT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case BOOLEAN:
            case RECORD:
            case BLOB:
                return false;

            case DATE:
            case DATETIME:
            case TIME:
                return true;

            default:
                if (field.isNull()) {
                    return false;
                }
                return false;
        }
    }

    public static boolean isBoolean(Field field) {
        FieldType type = field.getType();
        // Numeric types are not excluded here, so they fall to the string check. A numeric 1 or 0
        // gives false, because "1" and "0" are not among the accepted words.
        switch (type) {
            case BOOLEAN:
                return true;

            case DATE:
            case DATETIME:
            case TIME:
            case RECORD:
            case BLOB:
                return false;

            default:
                if (field.isNull()) {
                    return false;
                }
                // The value is trimmed and lowercased first, so " Yes " is accepted.
                return isBoolean(field.getValueAsString().trim().toLowerCase());
        }
    }

    public static boolean isBoolean(String s) {
        // The match is exact against these four words only; "y", "1" or "on" give false.
        return "true".equals(s)
                || "false".equals(s)
                || "yes".equals(s)
                || "no".equals(s);
    }
}
