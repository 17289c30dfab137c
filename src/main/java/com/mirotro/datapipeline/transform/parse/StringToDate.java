/*
 * Converts a string field to a java.sql.Date by reusing StringToDateTime's parsing with
 * FieldType.DATE and storing the result as the SQL date class.
 */
package com.mirotro.datapipeline.transform.parse;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;

import java.util.Date;

public class StringToDate extends StringToDateTime {
	public StringToDate(String fieldName, String pattern) {
		super(fieldName, pattern);
	}

	@Override
	protected void transformField(Field field) throws Throwable {
		Date date = parseField(field, FieldType.DATE);
		// When parseField returns null, the field is left as parseField left it.
		if (date != null) {
			field.setValue(new java.sql.Date(date.getTime()));
		}
	}

	@Override
	public String toString() {
		return new StringBuilder()
			.append("convert "). append(getName())
			.append(" from String to date using pattern ")
			.append(parser.toPattern())
			.toString();
	}

}
