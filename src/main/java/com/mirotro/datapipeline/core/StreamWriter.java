/*
 * Each write hands the record to the current Format constant, which prints the running record
 * count and the record as plain text, JSON or XML; writeImpl then adds a separator line. open
 * prints one separator before any record. close prints the count, flushes, and closes the
 * underlying writer only when closeStream is set, which the File constructor does on its own.
 */
package com.mirotro.datapipeline.core;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes each record as a line of text to a {@link PrintWriter}, followed by
 * a separator line, and prints the record count when closed.
 */
public class StreamWriter extends DataWriter {

	private final PrintWriter out;
	private Format format = Format.RECORD;
	/**
	 * Defaults to false. Only the File constructor sets it, so writers built on System.out,
	 * System.err or a caller's stream leave that stream open unless setCloseStream(true) is
	 * called.
	 */
	private boolean closeStream;

	/**
	 * The three constants differ only in how the record becomes text: its toString, toJson or
	 * toXml.
	 */
	public enum Format {
		RECORD {
			@Override
			protected final void writeImpl(PrintWriter out,
					StreamWriter stream, Record record) throws Throwable {
				out.println(stream.getRecordCountAsString() + " - " + record);
			}
		},
		JSON {
			@Override
			protected final void writeImpl(PrintWriter out,
					StreamWriter stream, Record record) throws Throwable {
				out.println(stream.getRecordCountAsString() + " - " + record.toJson());
			}
		},
		XML {
			@Override
			protected final void writeImpl(PrintWriter out,
					StreamWriter stream, Record record) throws Throwable {
				out.println(stream.getRecordCountAsString() + " - " + record.toXml());
			}
		};

		protected abstract void writeImpl(PrintWriter out, StreamWriter stream, Record record) throws Throwable;
	}

	public static StreamWriter newSystemOutWriter(){
		return new StreamWriter(System.out);
	}

	public static StreamWriter newJsonSystemOutWriter(){
		return newSystemOutWriter().setFormat(Format.JSON);
	}

	public static StreamWriter newXmlSystemOutWriter() {
		return newSystemOutWriter().setFormat(Format.XML);
	}

	public static StreamWriter newSystemErrWriter(){
		return new StreamWriter(System.err);
	}

	/**
	 * Any failure to open the file becomes a DataException with the absolute path stored under
	 * "file", or null when file is null.
	 */
	public StreamWriter(File file) throws DataException {
		try {
			this.out = new PrintWriter(new FileWriter(file));
			setCloseStream(true);
		} catch (Throwable e) {
			throw DataException.wrap(e).set("file", file == null ? null : file.getAbsolutePath());
		}
	}

	public StreamWriter(Writer out){
		// An existing PrintWriter is used as is rather than wrapped a second time.
		if (out instanceof PrintWriter){
			this.out = (PrintWriter)out;
		} else {
			this.out = new PrintWriter(out);
		}
	}

	public StreamWriter(OutputStream out){
		this.out = new PrintWriter(out);
	}

	public Format getFormat(){
		return format;
	}

	public StreamWriter setFormat(Format format){
		// A null argument falls back to RECORD, so format is never null when writeImpl delegates
		// to it.
		if (format == null){
			format = Format.RECORD;
		}
		this.format = format;

		return this;
	}

	public boolean getCloseStream() {
		return closeStream;
	}

	public StreamWriter setCloseStream(boolean closeStream) {
		this.closeStream = closeStream;
		return this;
	}

	@Override
	public void open() throws DataException {
		super.open();
		writeSeparator();
	}

	@Override
	public void close() throws DataException {
		// The summary is printed and flushed before the stream may be closed and before
		// super.close() runs.
		out.println(getRecordCountAsString() + " records");
		out.flush();

		if (closeStream) { // System.out & System.err are not closed by default
			out.close();
		}

		super.close();
	}

	@Override
	protected void writeImpl(Record record) throws Throwable {
		format.writeImpl(out, this, record);
		writeSeparator();
	}

	private void writeSeparator() {
		// Each separator is flushed at once, so output shows up as it is written even when the
		// underlying stream buffers.
		out.println("-----------------------------------------------");
		out.flush();
	}

}
