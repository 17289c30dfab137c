package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.lang.Util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unchecked exception of the library. It carries named properties (set by the object that threw it
 * and by the objects it passed through), which toString() lists one per line after the message.
 */
public class DataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
    private Record record;

    public DataException(String message) {
        super(message);
    }

    public DataException(Throwable cause) {
        super(cause);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns the argument itself when it is already a DataException, so its properties are kept.
     */
    public static DataException wrap(Throwable cause) {
        if (cause instanceof DataException) {
            return (DataException) cause;
        }
        return new DataException(cause);
    }

    public static DataException wrap(String message, Throwable cause) {
        return new DataException(message, cause);
    }

    /**
     * Adds or replaces a property; a later value under the same name replaces the earlier one.
     */
    public DataException set(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    public DataException setRecord(Record record) {
        this.record = record;
        return this;
    }

    public Record getRecord() {
        return record;
    }

    public DataException setFieldName(String fieldName) {
        return set("fieldName", fieldName);
    }

    public boolean isCauseInterruptedException() {
        for (Throwable t = this; t != null; t = t.getCause()) {
            if (t instanceof InterruptedException) {
                return true;
            }
        }
        return false;
    }

    /**
     * The innermost cause, or this exception when it has no cause.
     */
    public Throwable getRootCause() {
        Throwable t = this;
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            // deepToString also prints array values (primitive or not) element by element.
            String value = Arrays.deepToString(new Object[] {entry.getValue()});
            sb.append(Util.LINE_SEPARATOR).append("    ").append(entry.getKey()).append(": ")
                    .append(value, 1, value.length() - 1);
        }
        if (record != null) {
            sb.append(Util.LINE_SEPARATOR).append("    record: ").append(record);
        }
        return sb.toString();
    }
}
