/*
 * Converts a string field to a java.sql.Time by reusing StringToDateTime's parsing with
 * FieldType.TIME, which keeps the parsed instant's milliseconds.
 */
package com.mirotro.datapipeline.transform.parse;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;

import java.sql.Time;
import java.util.Date;

public class StringToTime extends StringToDateTime {
	public StringToTime(String fieldName, String pattern) {
		super(fieldName, pattern);
	}

	@Override
	protected void transformField(Field field) throws Throwable {
		Date date = parseField(field, FieldType.TIME);
		// A null result from parseField leaves the field as it was after parsing, and no Time is
		// built.
		if (date != null) {
			field.setValue(new Time(date.getTime()));
		}
	}

	@Override
	public String toString() {
		return new StringBuilder()
			.append("convert "). append(getName())
			.append(" from String to time using pattern ")
			.append(parser.toPattern())
			.toString();
	}

}
