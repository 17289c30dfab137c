/*
 * Replaces a string field's value with a double, and stores a typed DOUBLE null for a null or
 * empty string.
 */
package com.mirotro.datapipeline.transform.parse;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.transform.FieldTransformer;

public class StringToDouble extends FieldTransformer {
	public StringToDouble(String fieldName) {
		super(fieldName);
	}

	@Override
	protected void transformField(Field field) throws Throwable {
		String s = field.getValueAsString();
		if (s == null || s.length() == 0) {
			field.setNull(FieldType.DOUBLE);
		} else {
			// Double.valueOf trims surrounding whitespace, so " 2.5 " gives 2.5, while "abc"
			// throws NumberFormatException out of transformField.
			double value = Double.valueOf(s);
			field.setValue(value);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder()
			.append("convert "). append(getName())
			.append(" from String to double")
			.toString();
	}

}
