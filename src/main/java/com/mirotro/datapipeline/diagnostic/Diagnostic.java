/*
 * Builds a plain-text report of the running environment and posts it as an HTTP form submission to
 * the address held in contactUrl. send clears the shared report buffer and appends name=[value]
 * lines for the clock, time zone, class loaders, a license resource, the location DataReader was
 * loaded from, a large in-memory transfer and every JVM system property. It then calls postReport,
 * which URL-encodes the report together with the sender's identity and writes it as the POST body.
 * The report buffer is shared between these two calls, and send is synchronized so that two
 * reports on one instance never interleave.
 */
package com.mirotro.datapipeline.diagnostic;

import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.NullWriter;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Util;
import com.mirotro.datapipeline.job.Job;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class Diagnostic {

	public static final Logger log = DataEndpoint.log;
	private static final String LICENSE_FILE = "MiroTro-DataPipeline.license";
	/**
	 * Cap, in characters, on each value written to the report; abbreviateValue cuts longer values.
	 */
	public static final int MAX_ENV_VALUE_LENGTH = 1024;

	private String contactUrl = "https://vendor.example/contact";
	/**
	 * Preallocated for about 50K characters; send resets and refills it on every call, and
	 * postReport reads it.
	 */
	private final StringBuilder report = new StringBuilder(50 * 1024);
	private String email = "diagnostics@vendor.example";
	private String firstName = "dpdiag";
	private String lastName = "datapipeline";

	/**
	 * Exactly three arguments are taken as email, first name and last name, in that order; any
	 * other count, including none, uses the default identity.
	 */
	public static void main(String[] args) {
		if (args == null || args.length == 0) {
			new Diagnostic().send();
		} else if (args.length == 3) {
			new Diagnostic(args[0], args[1], args[2]).send();
		} else {
			new Diagnostic().send();
		}
	}

	public Diagnostic() {
		super();
	}

	public Diagnostic(String email, String firstName, String lastName) {
		super();
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	/**
	 * A null value is written as the word null, because appending a null String to a StringBuilder
	 * writes that word.
	 */
	private void appendField(String name, Object value) {
		report.append(name);
		report.append("=[");
		report.append(abbreviateValue(value));
		report.append("]");
		report.append(Util.LINE_SEPARATOR);
	}

	public synchronized void send() {
		// Clearing first stops a second call on the same instance from sending the earlier report
		// again.
		report.setLength(0);

		appendField("date", new Date());
		appendField("timezone", TimeZone.getDefault());
		appendField("ContextClassLoader", Thread.currentThread().getContextClassLoader());
		appendField("DiagnosticClassLoader", Diagnostic.class.getClassLoader());

		{
			// The context loader is tried first, and the class's own loader is used when it is
			// null, so the lookup still works on threads that have no context loader.
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			if (classLoader == null) {
				classLoader = Diagnostic.class.getClassLoader();
			}
			URL url = classLoader.getResource(LICENSE_FILE);
			appendField(LICENSE_FILE + ":url", url);
			if (url == null) {
				appendField(LICENSE_FILE, null);
			} else {
				// Any failure while reading the resource, errors included, is recorded as null
				// content instead of ending the report; the reader decodes with the platform
				// default charset.
				try {
					appendField(LICENSE_FILE, readFully(new InputStreamReader(url.openStream())));
				} catch (Throwable t) {
					appendField(LICENSE_FILE, null);
				}
			}
		}

		// Shows which jar or directory supplied the library classes.
		appendField("DataReader.class:url", DataReader.class.getResource(DataReader.class.getSimpleName() + ".class"));

		{
			// Records from BigDataReader go to a writer that discards them, and the count the
			// writer reached is reported against the reader's cap.
			final DataWriter nullWriter = new NullWriter();
			Job.run(new BigDataReader(), nullWriter);
			appendField("records.transferred", nullWriter.getRecordCount() + " of 100000000");
		}

		{
			Properties properties = System.getProperties();
			if (properties != null) {
				// Keys are copied into a TreeSet so the properties appear in sorted order.
				for (Object key : new TreeSet<Object>(properties.keySet())) {
					appendField("JVM::" + key, System.getProperty((String) key));
				}
			}
			log.info(properties);
		}

		// A failed post is printed and swallowed, so network errors do not propagate out of send.
		try {
			postReport();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Any IOException from connecting, writing or reading propagates to the caller, and the
	 * finally block disconnects once the connection object exists.
	 */
	private void postReport() throws IOException {
		// build form data to be sent as HTTP request body
		StringBuilder postData = new StringBuilder(16 * 1024);
		appendEncodedField(postData, "email", email);
		appendEncodedField(postData, "firstName", firstName);
		appendEncodedField(postData, "lastName", lastName);
		appendEncodedField(postData, "type", "Diagnostic");
		appendEncodedField(postData, "message", report.toString());

		// get byte array form post data
		byte[] postDataBytes = postData.toString().getBytes("UTF-8");

		// prepare HTTP post
		URL url = new URL(contactUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		try {
			// setup http request
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");
			// This is the UTF-8 byte count, not the character count, so non-ASCII text in the
			// report is measured correctly.
			connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			// send http request
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(postDataBytes);
			outputStream.flush();

			// get and ignore response
			Reader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// The response is read to its end and discarded; reading getInputStream also makes
			// HttpURLConnection raise an IOException for HTTP error statuses.
			while (responseReader.read() >= 0) {
			}

		} finally {
			// close http connection
			connection.disconnect();
		}
	}

	/**
	 * Pairs are joined as name=value, with '&' placed before every pair except the first. For
	 * example, two calls give "email=a%40b.c&firstName=x", and URLEncoder turns spaces into '+'.
	 */
	private static void appendEncodedField(final StringBuilder builder, final String name, final String value)
			throws UnsupportedEncodingException {
		if (builder.length() > 0) {
			builder.append('&');
		}
		builder.append(URLEncoder.encode(name, "UTF-8"));
		builder.append('=');
		builder.append(URLEncoder.encode(value, "UTF-8"));
	}

	/**
	 * A 1500-character value becomes its first 1024 characters followed by "...", 1027 in all,
	 * while a value of exactly 1024 characters is kept whole.
	 */
	private static String abbreviateValue(Object value) {
		if (value == null) {
			return null;
		} else {
			String s = value.toString();
			if (s.length() > MAX_ENV_VALUE_LENGTH) {
				s = s.substring(0, MAX_ENV_VALUE_LENGTH) + "...";
			}
			return s;
		}
	}

	/**
	 * Reads in 1024-character chunks until end of stream, and the finally block closes the reader
	 * even when a read throws.
	 */
	public static String readFully(Reader reader) throws IOException {
		try {
			StringBuilder stringBuilder = new StringBuilder(1024);
			char[] buffer = new char[1024];
			for (int n; (n = reader.read(buffer)) != -1;) {
				stringBuilder.append(buffer, 0, n);
			}
			return stringBuilder.toString();
		} finally {
			reader.close();
		}

	}

	/**
	 * Returns the same Record instance until the base class's count reaches MAX_RECORDS, then
	 * returns null, so the load needs no allocation per record.
	 */
	private static class BigDataReader extends DataReader {
		/**
		 * The product 100000000 is computed in int, within its range, and then widened to long.
		 */
		private static final long MAX_RECORDS = 100 * 1000 * 1000;
		private Record record = new Record();

		@Override
		protected Record readImpl() throws Throwable {
			if (getRecordCount() < MAX_RECORDS) {
				return record;
			} else {
				return null;
			}
		}
	}
}
