/*
 * Describes one aggregate over grouped records: which field to read, where to write the result,
 * whether null source values are skipped, and an optional Filter that decides per record whether
 * the record counts. Subclasses supply createField, and each group in a Window gets its own field
 * from it. The operation therefore holds only configuration, while each field holds one group's
 * running state.
 */
package com.mirotro.datapipeline.group;

import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.filter.Filter;
import com.mirotro.datapipeline.internal.lang.Util;

public abstract class GroupOperation<T> {
	private Filter filter;
	private final FieldPath sourceFieldPath;
	private FieldPath targetFieldPath;
	private boolean excludeNulls;
	
	/**
	 * Leaves the target unset, so the target getters fall back to the source.
	 */
	public GroupOperation(String sourceFieldName) {
		this.sourceFieldPath = FieldPath.parse(sourceFieldName);
	}
	
	public GroupOperation(String sourceFieldName, String targetFieldName) {
		// An empty source name gives a null path. Window then treats the operation as having no
		// source field and passes a null Field to apply.
		this.sourceFieldPath = Util.isEmpty(sourceFieldName) ? null : FieldPath.parse(sourceFieldName);
		this.targetFieldPath = FieldPath.parse(targetFieldName);
	}
	
	public GroupOperation(String sourceFieldName, String targetFieldName, boolean excludeNulls) {
		this.sourceFieldPath = Util.isEmpty(sourceFieldName) ? null : FieldPath.parse(sourceFieldName);
		this.targetFieldPath = FieldPath.parse(targetFieldName);
		this.excludeNulls = excludeNulls;
	}

	public Filter getFilter() {
		return filter;
	}

	public GroupOperation<T> setFilter(Filter filter) {
		this.filter = filter;
		return this;
	}

	public FieldPath getSourceFieldPath() {
		return sourceFieldPath;
	}
	
	public String getSourceFieldName() {
		if (sourceFieldPath == null) {
			return null;
		}
		
		return sourceFieldPath.toString();
	}
	
	public FieldPath getTargetFieldPath() {
		if (targetFieldPath == null) {
			return getSourceFieldPath();
		}
		
		return targetFieldPath;
	}
	
	public String getTargetFieldName() {
		if (targetFieldPath == null) {
			return getSourceFieldName();
		}
		
		return targetFieldPath.toString();
	}

	/**
	 * An empty name clears the target so it follows the source again.
	 */
	public GroupOperation<T> setTargetFieldName(String targetFieldName) {
		if (Util.isEmpty(targetFieldName)) {
			targetFieldPath = null;
		} else {
			targetFieldPath = FieldPath.parse(targetFieldName);
		}
		return this;
	}
	
	public boolean getExcludeNulls() {
		return excludeNulls;
	}

	public GroupOperation<T> setExcludeNulls(boolean excludeNulls) {
		this.excludeNulls = excludeNulls;
		return this;
	}
	
	protected abstract GroupOperationField<T> createField();
	
	@Override
	public String toString() {
		String s = "";
		if (filter != null) {
			s += "if filter(" + filter + ") then ";
		}
		s += getClass().getSimpleName() + " " + getSourceFieldName()
				+ " as " + getTargetFieldName()
				+ (excludeNulls ? " excluding nulls" : " including nulls");
		return s;
	}
}
