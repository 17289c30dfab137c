/*
 * Tests one field of a record. The path is parsed once in the constructor, and each rule is bound
 * back to this filter. allow() passes the record only when the field exists and every rule,
 * checked in order, accepts it.
 */
package com.mirotro.datapipeline.filter;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;

import java.util.Arrays;

/**
 * Allows a record when the named field exists and every rule allows that field.
 */
public class FieldFilter extends Filter {
	private final FieldPath path;
	private final FieldFilterRule[] rules;

	public FieldFilter(String name, FieldFilterRule... rules) {
		this.path = FieldPath.parse(name);
		this.rules = rules;
		for (FieldFilterRule rule : rules) {
			rule.setFieldFilter(this);
		}
	}

	public boolean allow(Record record) {
		// A missing field fails the record, even when there are no rules.
		if (!record.containsField(path)) {
			return false;
		}
		Field field = record.getField(path);
		for (FieldFilterRule rule : rules) {
			if (!rule.allow(field)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "field " + path + " passes " + Arrays.asList(rules);
	}

}
