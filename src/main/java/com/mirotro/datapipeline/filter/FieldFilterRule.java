/*
 * Base for per-field rules: allow decides one Field, and package-private setFieldFilter attaches
 * the owning FieldFilter.
 */
package com.mirotro.datapipeline.filter;

import com.mirotro.datapipeline.core.Field;

public abstract class FieldFilterRule {
	private FieldFilter filter;

	public FieldFilter getFieldFilter() {
		return filter;
	}

	final void setFieldFilter(FieldFilter fieldFilter) {
		this.filter = fieldFilter;
	}

	public abstract boolean allow(Field field);
}
