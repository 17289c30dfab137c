/*
 * Holds one group's running state for one GroupOperation. Window calls apply for each record of
 * the group that passes the operation's filter and null check, and calls getValue when writing the
 * group's output record.
 */
package com.mirotro.datapipeline.group;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;

public abstract class GroupOperationField<T> {
	private final GroupOperation<T> operation;
	
	public GroupOperationField(GroupOperation<T> operation) {
		if (operation == null) {
			throw new NullPointerException("operation is null");
		}
		this.operation = operation;
	}
	
	public GroupOperation<T> getOperation() {
		return operation;
	}
	
	protected abstract void apply(Record record, Field field);

	protected abstract T getValue();

	@Override
	public String toString() {
		return "GroupFieldOperation: " + operation;
	}
}
