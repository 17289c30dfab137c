/*
 * Writes records as XML text through an XmlTemplate. open emits the header, each record goes
 * through buildDetail, and close emits the footer, all via a CodeWriter wrapping the parent's
 * writer. The pretty flag switches the CodeWriter's formatting on or off.
 */
package com.mirotro.datapipeline.xml;

import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.TextWriter;
import com.mirotro.datapipeline.internal.io.CodeWriter;
import com.mirotro.datapipeline.xml.builder.XmlTemplate;

import java.io.File;
import java.io.Writer;

public class XmlWriter extends TextWriter {

	private final XmlTemplate template;
	/**
	 * Wraps the TextWriter's own writer, so template output reaches the same destination.
	 */
	private final CodeWriter codeWriter = new CodeWriter(super.getWriter());
	private boolean pretty;
	
	public XmlWriter(final XmlTemplate template,final File file) {
		super(file);
		this.template = template;
		// No field-name row is written; any leading text comes from the template's header.
		setFieldNamesInFirstRow(false);
	}
	
	public XmlWriter(final XmlTemplate template,final Writer writer) {
		super(writer);
		this.codeWriter.setFormat(pretty);
		this.template = template;
		setFieldNamesInFirstRow(false);
	}

	public boolean isPretty() {
		return pretty;
	}

	public XmlWriter setPretty(boolean pretty) {
		this.pretty = pretty;
		// Passed straight to the CodeWriter, so it affects output written after this call.
		this.codeWriter.setFormat(pretty);
		return this;
	}

	@Override
	public void open() {
		try {
			// The header goes out before super.open runs.
			template.buildHeader(codeWriter);
		} catch (Throwable e) {
			throw exception(e);
		}
		super.open();
	}
	
	@Override
	public void close() {
		try {
			template.buildFooter(codeWriter);
		} catch (Throwable e) {
			throw exception(e);
		} finally {
			// super.close runs even when the footer fails.
			super.close();
		}
	}

	@Override
	protected void writeRecord(Record record) throws Throwable {
		template.buildDetail(record, codeWriter);
	}

}
