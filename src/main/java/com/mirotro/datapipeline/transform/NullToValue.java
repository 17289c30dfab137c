/*
 * Replaces a null value in the named field with a fixed value given at construction and leaves
 * non-null values unchanged.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.Field;

public class NullToValue extends FieldTransformer {

    private final Object value;

    public NullToValue(String name, Object value) {
        super(name);
        this.value = value;
    }

    @Override
    protected void transformField(Field field) throws Throwable {
        if (field.isNull()) {
            field.setValue(value);
        }
    }

    @Override
    public String toString() {
        // Renders as "convert name from null to [value]"; a null replacement value prints as
        // [null].
        StringBuilder text = new StringBuilder();
        text.append("convert ")
            .append(getName())
            .append(" from null to [")
            .append(value)
            .append("]")
            ;
        return text.toString();
    }

}
