/*
 * Defines how expressions look up variables by name: their type, their value, and whether the name
 * exists. NULL answers null or false for every name. Helper gives static forms of the lookups and
 * can read a named field from a Record.
 */
package com.mirotro.datapipeline.internal.expression;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;

/**
 * Supplies the values and types of the variables an expression reads.
 */
public abstract class ExpressionContext {

    /**
     * A context with no variables.
     */
    public static final ExpressionContext NULL = new ExpressionContext() {

        @Override
        public Class<?> getType(String name) {
            return null;
        }

        @Override
        public Object getValue(String name) {
            return null;
        }

        @Override
        public boolean containsKey(String name) {
            return false;
        }

    };

    public abstract Class<?> getType(String name);

    public abstract Object getValue(String name);

    public abstract boolean containsKey(String name);

    public static class Helper {

        public static Object getValue(ExpressionContext context, String name) {
            return context.getValue(name);
        }

        public static Class<?> getType(ExpressionContext context, String name) {
            return context.getType(name);
        }

        /**
         * Reads a field of a record by name; a null reference or a missing field gives null.
         */
        public static Object getQualifiedValue(Object reference, String property) {
            // A null reference gives null instead of failing, so reading a property of a missing
            // value also yields null.
            if (reference == null) {
                return null;
            }
            if (reference instanceof Record) {
                Field field = ((Record) reference).getField(property);
                return field == null ? null : field.getValue();
            }
            // Only a Record has properties here. Any other type fails, and the property name and
            // the class name are attached to the error.
            throw new DataException("cannot read a property of this object").set("property", property)
                    .set("type", reference.getClass().getName());
        }

    }

}
