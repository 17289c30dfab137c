/*
 * Keeps records in memory and profiles them by field name as they arrive. Records written through
 * getDataWriter are appended to recordList and then passed field by field to a Column found or
 * created by name, so columns appear in the order their fields are first seen. getDataReader
 * replays the stored records. getColumnsDataReader streams one summary record per column.
 */
package com.mirotro.datapipeline.internal.dataset;

import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.internal.lang.Util;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.util.ArrayList;
import java.util.List;

public class Dataset {

    private final List<Column> columns = new ArrayList<Column>();
    private RecordList recordList = new RecordList();

    public List<Column> getColumns() {
        return columns;
    }

    public RecordList getRecordList() {
        return recordList;
    }

    /**
     * Each call returns a new writer over the same recordList, and every one of them updates this
     * dataset's columns. Records added to recordList directly are stored but not profiled.
     */
    public DataWriter getDataWriter() {
        return new DatasetMemoryWriter(recordList);
    }

    public DataReader getDataReader() {
        return new MemoryReader(recordList);
    }

    public DataReader getColumnsDataReader() {
        // The reader is handed the live columns list, so columns added after it is created are
        // still read if its position has not passed them.
        return new ColumnsDataReader(columns);
    }

    /**
     * A linear scan using Util.namesMatch. The first match wins; otherwise a column is appended
     * only when createNew is true, else null is returned.
     */
    public Column getColumn(String name, boolean createNew) {
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            if (Util.namesMatch(column.getName(), name)) {
                return column;
            }
        }
        if (createNew) {
            Column newColumn = createColumn().setName(name);
            columns.add(newColumn);
            return newColumn;
        }
        return null;
    }

    protected Column createColumn() {
        // A protected factory, so a subclass can supply its own Column subtype for new columns.
        return new Column();
    }

    protected void updateColumns(Record record) {
        for (int i = 0; i < record.getFieldCount(); i++) {
            Field field = record.getField(i);
            Column column = getColumn(field.getName(), true);
            // A field name not seen before appends a new column, which fixes the column order by
            // first appearance.
            column.addField(field);
        }
    }

    private static class ColumnsDataReader extends DataReader {
        private final List<Column> columns;
        private int position;

        public ColumnsDataReader(List<Column> columns) {
            this.columns = columns;
        }

        @Override
        public void open() {
            super.open();
            // Resetting position in open makes each reopen start again at the first column.
            position = 0;
        }

        @Override
        protected Record readImpl() throws Throwable {
            if (position >= columns.size()) {
                return null;
            }
            Column column = columns.get(position++);

            Record record = new Record();
            record.setField("name", column.getName());
            record.setField("valueCount", column.getValueCount());
            record.setField("uniqueCount", column.getUniqueCount());
            record.setField("nullCount", column.getNullCount());
            record.setField("blankCount", column.getBlankCount());
            record.setField("numerical", column.getNumerical());
            record.setField("temporal", column.getTemporal());
            record.setField("boolean_", column.getBoolean());
            record.setField("inferredType", column.getInferredTypeName());
            record.setField("minimumLength", column.getMinimumLength());
            record.setField("maximumLength", column.getMaximumLength());
            record.setField("averageLength", column.getAverageLength());
            record.setField("fieldTypeCount", column.getFieldTypeCount());
            FieldType fieldType = column.getFieldType();
            // The enum name is written, or null when the column never received a field through
            // addField.
            record.setField("fieldType", fieldType == null ? null : fieldType.name());
            record.setField("sampleValue", column.getSampleValue());

            return record;
        }

        @Override
        public int available() {
            // For example, with 5 columns, position 2 and super.available() of 0, this gives 3.
            return columns.size() + super.available() - position;
        }
    }

    private class DatasetMemoryWriter extends MemoryWriter {

        private Dataset dataset;

        public DatasetMemoryWriter(RecordList recordList) {
            super(recordList);
            this.dataset = Dataset.this;
        }

        @Override
        protected void writeImpl(Record record) throws Throwable {
            // The record is stored before profiling, so if updateColumns throws, the record is
            // already in the list.
            super.writeImpl(record);
            dataset.updateColumns(record);
        }
    }
}
