package com.mirotro.datapipeline.transform.net;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Util;
import com.mirotro.datapipeline.transform.Transformer;

/**
 * Copies values of matching query parameters from a URL field into another field, one value per
 * matching pair.
 */
public class GetUrlQueryParam extends Transformer {
	private final FieldPath urlField;
	private final String paramNamePattern;
	private final FieldPath paramField;

	public GetUrlQueryParam(String url, String paramNamePattern, String param) {
		this.urlField = FieldPath.parse(url);
		this.paramNamePattern = paramNamePattern;
		this.paramField = FieldPath.parse(param);
	}

	@Override
	public boolean transform(Record record) throws Throwable {
		Field urlField = record.getField(this.urlField);
		Field paramField = record.getField(this.paramField, true);
		if (urlField.isNull()) {
			return true;
		}

		// The fragment after '#' is not part of the query, so it is cut off first.
		String url = urlField.getValueAsString().split("#", 2)[0];
		int queryStartIndex = url.indexOf('?');
		if (queryStartIndex < 0) {
			return true;
		}

		String queryString = url.substring(queryStartIndex + 1);
		// Splits on '&' and '?', so "?a=1&b=2?c" yields "a=1", "b=2" and "c"; "c" has no '=' and
		// is skipped.
		String[] parts = queryString.split("[&?]");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			int index = part.indexOf('=');
			// Pairs without '=' are ignored. Names and values are used as written, with no URL
			// decoding.
			if (index >= 0) {
				String name = part.substring(0, index);
				String value = part.substring(index + 1);
				if (Util.matches(name, paramNamePattern, false, false)) {
					// Each match appends a value, so repeated names or a pattern matching several
					// names give several values.
					paramField.addValue(value);
				}
			}
		}

		return true;
	}

}
