/*
 * Collects records into groups keyed by their group-by field values and, once closed, yields one
 * output record per group. While open, add computes one or more keys per record, creates the
 * operation fields for each new key, and feeds the record to them. close then starts an iterator
 * over the keys, and nextRecord turns each key into a record holding the key values and each
 * operation's result. add requires the window to be open; nextRecord requires it to be closed.
 */
package com.mirotro.datapipeline.group;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.CompositeValue;
import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldList;
import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.filter.Filter;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Window extends DataEndpoint {
	private final FieldList groupByFields;
	private final List<GroupOperation<?>> operations;
	private final boolean excludeNulls;
	/**
	 * LinkedHashMap keeps groups in the order their keys first appeared, which is the order
	 * nextRecord emits them.
	 */
	private final Map<CompositeValue, List<GroupOperationField<?>>> groups = new LinkedHashMap<CompositeValue, List<GroupOperationField<?>>>();
	private Iterator<CompositeValue> groupIterator;
	
	public Window(GroupByReader reader) {
		this.groupByFields = reader.getGroupByFields();
		this.operations = reader.getOperations();
		this.excludeNulls = reader.isExcludeNulls();
	}
	
	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception.set(name + ".groupByFields", groupByFields);
		exception.set(name + ".operations", operations);
		exception.set(name + ".groups", groups);
		exception.set(name + ".iterator", groupIterator);
		return super.addExceptionProperties(exception);
	}
	
	public void add(Record record) {
		assertOpened();
		
		// instead of modifying the key fields to handle arrays, produce a group key for each
		// row of array elements and aggregate each of those.
		int rows = 1;
		int columns = groupByFields.size();
		ArrayList<Field> fields = new ArrayList<Field>(columns);
		for (int column = 0; column < columns; column++) {
			FieldPath fieldPath = groupByFields.getFieldPath(column);
			Field field = record.getField(fieldPath);
			fields.add(field);
			if (!field.isArray()) {
				continue;
			}
			
			ArrayValue av = field.getValueAsArray();
			int size = av.size();
			if (size <= 0) {
				continue;
			}
			
			// rows is the product of the sizes of the non-empty array fields. For A=[x,y] and
			// B=[1,2,3] it is 6, so the record joins six groups.
			rows = rows * size;
		}
		
		if (rows > 1) {
			Object[][] arrays = combineArrayValues(fields, rows);
			for (int row = 0; row < rows; row++) {
				CompositeValue key = new CompositeValue(arrays[row]);
				addToGroup(record, key);
			}
		} else {
			// With a single row, a one-element array is unwrapped to its element; an empty array
			// or a scalar keeps the field's own value.
			Object[] groupByValues = new Object[columns];
			for (int i = 0; i < columns; i++) {
				Field field = fields.get(i);
				if (field.isArray() && field.getValueAsArray().size() == 1) {
					groupByValues[i] = field.getValueAsArray().getValue(0);
				} else {
					// we've already accounted for arrays, so don't check them again
					groupByValues[i] = field.getValue();
				}
			}
			CompositeValue groupKey = new CompositeValue(groupByValues);
			addToGroup(record, groupKey);
		}

		// The record is counted once, however many groups it joined.
		incrementRecordCount();
	}

	private static Object[][] combineArrayValues(ArrayList<Field> fields, int rows) {
		Object[][] arrays = new Object[rows][fields.size()];
		for (int row = 0; row < arrays.length; row++) {
			Object[] array = arrays[row];
			int divisor = 1;
			for (int column = 0; column < array.length; column++) {
				Field field = fields.get(column);
				ArrayValue av;
				if (field.isArray() && (av = field.getValueAsArray()).size() > 0) {
					// the row read as a mixed-radix number, one digit per array field, so the rows
					// hold every combination of the arrays' elements once
					array[column] = av.getValue((row / divisor) % av.size());
					// Example with A=[x,y] and B=[1,2,3]: row 4 takes A[(4/1)%2]=x, the divisor
					// becomes 2, then B[(4/2)%3]=3, giving the key (x,3).
					divisor *= av.size();
				} else {
					// we've already accounted for arrays, so don't check them again
					array[column] = field.getValue();
				}
			}
		}
		return arrays;
	}

	private void addToGroup(Record record, CompositeValue key) {
		// Keys that CompositeValue.isNull reports as null are dropped when the reader's
		// excludeNulls flag was set at construction.
		if (key.isNull() && excludeNulls) {
			return;
		}
		
		List<GroupOperationField<?>> fields = groups.get(key);
		if (fields == null) {
			// Fields are created in operations order, so index i here matches operations.get(i) in
			// nextRecord.
			fields = new ArrayList<GroupOperationField<?>>(operations.size());
			for (GroupOperation<?> operation : operations) {
				try {
					fields.add(operation.createField());
				} catch (Throwable t) {
					throw exception(t).set(name + ".operation", operation);
				}
			}
			groups.put(key, fields);
		}
		
		for (GroupOperationField<?> field : fields) {
			try {
				GroupOperation<?> operation = field.getOperation();
				
				Field sourceField = null;
				// An empty or "*" source means the operation reads no field. apply then gets a
				// null Field, and the per-operation null check is skipped.
				boolean missing = Util.isEmpty(operation.getSourceFieldName())
						|| Util.equals(operation.getSourceFieldName(), "*");
				
				if (!missing) {
					sourceField = record.getField(operation.getSourceFieldPath());
				}
				
				// The filter applies per operation, so one record can count for some operations of
				// a group and not for others.
				Filter filter = operation.getFilter();
				if (filter != null && !filter.allow(record)) {
					continue;
				}
				
				if (!missing && operation.getExcludeNulls()) {
					if (!sourceField.isNotNull()) {
						continue;
					}
				}
				
				field.apply(record, sourceField);
				
			} catch (Throwable t) {
				throw exception(t).set(name + ".field", field);
			}
		}

	}

	@Override
	public void open() throws DataException {
		super.open();
	}
	
	@Override
	public void close() throws DataException {
		super.close();
		// The iterator is created only here, which is why nextRecord must come after close.
		groupIterator = groups.keySet().iterator();
	}

	public Record nextRecord() {
		assertClosed();
		if (!groupIterator.hasNext()) {
			// lastRecord is cleared once every group has been returned, and readImpl then drops
			// this window.
			lastRecord = null;
			return null;
		}
		
		CompositeValue currentKey = groupIterator.next();
		List<GroupOperationField<?>> operationFields = groups.get(currentKey);

		Record record = new Record();
		for (int i = 0; i < currentKey.size(); i++) {
			// Key values are written under each group-by path's simple name rather than its full
			// path.
			record.setField(groupByFields.getFieldPath(i).getSimpleName(), currentKey.get(i));
		}

		for (int i = 0; i < operationFields.size(); i++) {
			final GroupOperation<?> operation = operations.get(i);
			GroupOperationField<?> operationField = operationFields.get(i);
			try {
				// Each result goes to the operation's target path, which falls back to the source
				// path when no target was set.
				Field targetField = record.getField(operation.getTargetFieldPath(), true, true);
				targetField.setValue(operationField.getValue());
			} catch (Throwable t) {
				throw DataException.wrap(t)
						.set(name + ".groupOperation", operation)
						.set(name + ".groupOperationField", operationField);
			}
		}
		
		lastRecord = record;
		
		return record;
	}
}
