/*
 * Replaces a string field's value with an int, and stores a typed INT null for a null or empty
 * string.
 */
package com.mirotro.datapipeline.transform.parse;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.transform.FieldTransformer;

public class StringToInt extends FieldTransformer {
	public StringToInt(String fieldName) {
		super(fieldName);
	}

	@Override
	protected void transformField(Field field) throws Throwable {
		String s = field.getValueAsString();
		if (s == null || s.length() == 0) {
			field.setNull(FieldType.INT);
		} else {
			// Integer.valueOf rejects whitespace, decimals and values past the int range, so " 7",
			// "7.0" and "2147483648" each throw NumberFormatException.
			int value = Integer.valueOf(s);
			field.setValue(value);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder()
			.append("convert "). append(getName())
			.append(" from String to int")
			.toString();
	}

}
