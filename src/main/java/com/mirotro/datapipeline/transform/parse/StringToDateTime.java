package com.mirotro.datapipeline.transform.parse;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.transform.FieldTransformer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the converters that parse a field's text by a SimpleDateFormat pattern.
 */
abstract class StringToDateTime extends FieldTransformer {
	protected final SimpleDateFormat parser;

	public StringToDateTime(String fieldName, String pattern) {
		super(fieldName);
		this.parser = new SimpleDateFormat(pattern);
	}

	/**
	 * Null or empty text becomes a null of the given type and gives null; other text must parse.
	 */
	protected Date parseField(Field field, FieldType type) throws Throwable {
		String s = field.getValueAsString();
		if (s == null || s.length() == 0) {
			field.setNull(type);
			return null;
		}
		return parser.parse(s);
	}

}
