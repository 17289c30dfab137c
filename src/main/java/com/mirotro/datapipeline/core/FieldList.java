/*
 * Keeps field paths in the order they were added, parsing each name once, so that Record.getValues
 * and Record.selectFields can walk them by index. A name given twice is kept twice.
 */
package com.mirotro.datapipeline.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of field paths, each parsed from its name with FieldPath.parse.
 */
public class FieldList {

    private final List<FieldPath> fieldPaths = new ArrayList<FieldPath>();

    public FieldList(String... names) {
        add(names);
    }

    public FieldList add(String... names) {
        for (String name : names) {
            fieldPaths.add(FieldPath.parse(name));
        }
        return this;
    }

    public int size() {
        return fieldPaths.size();
    }

    public FieldPath getFieldPath(int index) {
        return fieldPaths.get(index);
    }

    @Override
    public String toString() {
        return fieldPaths.toString();
    }

}
