/*
 * A one-field transform: the base class keeps the field name, and transformField rewrites that
 * field in place with getValueAsString.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.Field;

/**
 * Replaces the field's value with its string form.
 */
public class ValueToString extends FieldTransformer {

	public ValueToString(String fieldName) {
		super(fieldName);
	}

	@Override
	protected void transformField(Field field) throws Throwable {
		field.setValue(field.getValueAsString());
	}

	@Override
	public String toString() {
		// Describes the step in readable form, e.g. "convert price to string".
		return "convert " + getName() + " to string";
	}

}
