/*
 * Writes records as one JSON array through a Jackson generator wrapped around the TextWriter's
 * writer. open starts the array, each writeRecord adds one object whose members follow the
 * record's field order, and close ends the array and closes the generator. open must run before
 * any record is written, since the generator stays null until then. The pretty flag inserts raw
 * line breaks and indents; the generator adds none of its own.
 */
package com.mirotro.datapipeline.json;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.TextWriter;
import com.mirotro.datapipeline.internal.lang.Util;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Writes all records as one JSON array with one object per record, with fields in record order.
 */
public class SimpleJsonWriter extends TextWriter {
	private static final String INDENT = "  ";
	private JsonGenerator generator;
	private DateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	{
		// Datetimes are rendered in UTC so the literal 'Z' suffix matches; an instant at noon UTC
		// becomes "...T12:00:00.000Z" whatever the local zone.
		datetimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * The date and time formats keep the JVM default time zone, unlike datetimeFormat.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * When set, line breaks and two-space indents are written raw around the generator calls. For
	 * example, each record's "{" starts its own line at 2 spaces and each field starts at 4.
	 */
	private boolean pretty;

	public SimpleJsonWriter(File file) {
		super(file);
		// No header row; each field name is written as an object key instead.
		setFieldNamesInFirstRow(false);
	}

	public SimpleJsonWriter(Writer writer) {
		super(writer);
		setFieldNamesInFirstRow(false);
	}

	public boolean isPretty() {
		return pretty;
	}

	public SimpleJsonWriter setPretty(boolean pretty) {
		this.pretty = pretty;
		return this;
	}

	@Override
	public void open() {
		super.open();
		JsonFactory jsonFactory = new JsonFactory();
		try {
			generator = jsonFactory.createJsonGenerator(getWriter());
			generator.writeStartArray();
		} catch (IOException e) {
			throw exception(e);
		}
	}

	@Override
	public void close() {
		try {
			// With pretty on, the closing bracket goes on its own line after the last record's
			// "}".
			if (pretty) {
				generator.writeRaw(Util.LINE_SEPARATOR);
			}
			generator.writeEndArray();
			generator.close();
		} catch (IOException e) {
			throw exception(e);
		}
		super.close();
	}

	@Override
	protected void writeRecord(Record record) throws Throwable {
		if (pretty) {
			generator.writeRaw(Util.LINE_SEPARATOR);
			generator.writeRaw(INDENT);
		}
		generator.writeStartObject();

		try {
			for (int i = 0; i < record.getFieldCount(); i++) {
				if (pretty) {
					generator.writeRaw(Util.LINE_SEPARATOR);
					generator.writeRaw(INDENT);
					generator.writeRaw(INDENT);
				}
				Field field = record.getField(i);

				// The null check comes first, so a null of any type becomes JSON null before its
				// type is looked at.
				if (field.isNull()) {
					generator.writeNullField(field.getName());
				} else if (field.getType() == FieldType.UNDEFINED || field.getType() == FieldType.CHAR) {
					generator.writeObjectField(field.getName(), field.getValueAsString());
				} else if (field.getType() == FieldType.DATETIME) {
					generator.writeObjectField(field.getName(), datetimeFormat.format(field.getValueAsDatetime()));
				} else if (field.getType() == FieldType.DATE) {
					generator.writeObjectField(field.getName(), dateFormat.format(field.getValueAsDate()));
				} else if (field.getType() == FieldType.TIME) {
					generator.writeObjectField(field.getName(), timeFormat.format(field.getValueAsTime()));
				} else {
					generator.writeObjectField(field.getName(), field.getValue());
				}
			}
		} finally {
			// This block writes the closing brace even when a field write throws.
			if (pretty) {
				generator.writeRaw(Util.LINE_SEPARATOR);
				generator.writeRaw(INDENT);
			}
			generator.writeEndObject();
		}
	}
}
