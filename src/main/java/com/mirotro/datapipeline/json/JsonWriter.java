/*
 * Writes Records as JSON through a JsonTemplate. open makes a Jackson generator over the inherited
 * writer and writes the template's header, and each record is written as a detail. close writes
 * the footer, closes the generator and then closes the base writer. open must run before any
 * record is written or close is called, since the generator is only created there.
 */
package com.mirotro.datapipeline.json;

import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.TextWriter;
import com.mirotro.datapipeline.json.builder.JsonTemplate;

import java.io.File;
import java.io.Writer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

public class JsonWriter extends TextWriter {

	private final JsonTemplate template;
	private JsonGenerator generator;

	public JsonWriter(JsonTemplate template, File file) {
		super(file);
		this.template = template;
		// Turns off the inherited first row of field names, leaving all output to the template.
		setFieldNamesInFirstRow(false);
	}

	public JsonWriter(JsonTemplate template, Writer writer) {
		super(writer);
		this.template = template;
		setFieldNamesInFirstRow(false);
	}

	@Override
	public void open() {
		super.open();
		// A mapping factory, so a template can write any value the records hold, such as a char.
		JsonFactory jsonFactory = new MappingJsonFactory();
		try {
			this.generator = jsonFactory.createJsonGenerator(getWriter());
			template.buildHeader(this.generator);
		} catch (Throwable t) {
			throw exception(t);
		}
	}

	@Override
	public void close() {
		try {
			template.buildFooter(this.generator);
			this.generator.close();
		} catch (Throwable t) {
			throw exception(t);
		} finally {
			// The base writer is closed even when writing the footer or closing the generator
			// fails.
			super.close();
		}
	}

	@Override
	protected void writeRecord(Record record) throws Throwable {
		template.buildDetail(record, this.generator);
	}

}
