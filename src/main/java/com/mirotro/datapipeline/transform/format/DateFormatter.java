/*
 * Replaces a field's value with the text of its date rendered by a DateFormat, given either
 * directly or as a SimpleDateFormat pattern. A field with no date value, or a formatter with no
 * format set, is turned into a null string field.
 */
package com.mirotro.datapipeline.transform.format;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.transform.FieldTransformer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter extends FieldTransformer {
	private DateFormat format;

	public DateFormatter(String fieldName) {
		super(fieldName);
	}

	public DateFormatter(String fieldName, DateFormat format) {
		super(fieldName);
		this.format = format;
	}

	public DateFormatter(String fieldName, String pattern) {
		super(fieldName);
		this.format = new SimpleDateFormat(pattern);
	}

	@Override
	protected void transformField(Field field) throws Throwable {
		Date date;
		// Both cases give a typed null rather than leaving the old value, so the field is a string
		// after every call.
		if ((date = field.getValueAsDatetime()) == null || this.format == null) {
			field.setNull(FieldType.STRING);
		} else {
			String formatted = this.format.format(date);
			field.setValue(formatted);
		}
	}

	@Override
	public DataException addExceptionProperties(DataException e) {
		// Only a SimpleDateFormat exposes its pattern, so other DateFormat types add no property.
		if (format instanceof SimpleDateFormat) {
			e.set("DateFormatter.pattern", ((SimpleDateFormat) format).toPattern());
		}
		return e;
	}

	public DateFormat getFormat() {
		return format;
	}

	public DateFormatter setFormat(DateFormat format) {
		this.format = format;
		return this;
	}

	public DateFormatter setFormat(String pattern) {
		// The pattern is compiled right away, so an invalid pattern fails here rather than during
		// transformation.
		return setFormat(new SimpleDateFormat(pattern));
	}

}
