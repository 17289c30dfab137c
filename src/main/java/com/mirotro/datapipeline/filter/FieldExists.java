/*
 * Filter that passes a record only when every configured field path is present in it. Names are
 * parsed into FieldPath objects once, in the constructor, and allow() checks them in order,
 * stopping at the first missing one.
 */
package com.mirotro.datapipeline.filter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;

import java.util.Arrays;

public class FieldExists extends Filter {
	private final FieldPath[] paths;

	public FieldExists(String... names) {
		// Null or empty names are rejected, so allow() never passes with no paths to check.
		if ((names == null) || (names.length == 0)) {
			throw new DataException("no fields names specified").set("names", names);
		}

		this.paths = new FieldPath[names.length];
		for (int i = 0; i < names.length; i++) {
			this.paths[i] = FieldPath.parse(names[i]);
		}
	}

	public FieldExists(String name) {
		this(new String[] { name });
	}

	public FieldPath[] getNames() {
		return this.paths;
	}

	public String getName() {
		// Only a single-path filter has one name; with two or more, null is returned, and
		// exception properties then carry no field name.
		if (this.paths.length == 1) {
			return this.paths[0].toString();
		}

		return null;
	}

	public boolean allow(Record record) {
		for (FieldPath path : this.paths) {
			if (!record.containsField(path)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "field " + Arrays.asList(this.paths) + " exists";
	}

	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception.set("FieldExists.names", this.paths);
		exception.setFieldName(getName());
		return super.addExceptionProperties(exception);
	}

}
