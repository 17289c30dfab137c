/*
 * Keeps records in an ArrayList in the order they were added, and offers indexed access, a count,
 * clearing and iteration straight over that list.
 */
package com.mirotro.datapipeline.core;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Records in insertion order.
 */
public class RecordList implements Iterable<Record> {

    private final ArrayList<Record> records;

    public RecordList() {
        records = new ArrayList<Record>();
    }

    public RecordList(int initialCapacity) {
        records = new ArrayList<Record>(initialCapacity);
    }

    /**
     * Returns this list, so several add calls can be chained in one expression.
     */
    public RecordList add(Record record) {
        records.add(record);
        return this;
    }

    public Record get(int index) {
        return records.get(index);
    }

    public int getRecordCount() {
        return records.size();
    }

    public void clear() {
        records.clear();
    }

    @Override
    public Iterator<Record> iterator() {
        return records.iterator();
    }

}
