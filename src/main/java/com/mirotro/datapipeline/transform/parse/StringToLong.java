/*
 * Replaces a string field's value with a long, and stores a typed LONG null for a null or empty
 * string.
 */
package com.mirotro.datapipeline.transform.parse;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.transform.FieldTransformer;

public class StringToLong extends FieldTransformer {
	public StringToLong(String fieldName) {
		super(fieldName);
	}

	@Override
	protected void transformField(Field field) throws Throwable {
		String s = field.getValueAsString();
		if (s == null || s.length() == 0) {
			field.setNull(FieldType.LONG);
		} else {
			// Long.valueOf rejects whitespace and decimals, and "9223372036854775808", one past
			// the maximum long, throws NumberFormatException.
			long value = Long.valueOf(s);
			field.setValue(value);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder()
			.append("convert "). append(getName())
			.append(" from String to long")
			.toString();
	}

}
