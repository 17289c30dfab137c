/*
 * Removes a set of fields, given by name, from each record. Names map to parsed paths in a
 * HashMap, so a repeated name keeps a single entry. transform hands the collection of paths to the
 * record's excludeFields.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;

import java.util.Collection;
import java.util.HashMap;

/**
 * Removes a list of fields from the record.
 */
public class RemoveFields extends Transformer {

    private final HashMap<String, FieldPath> fieldPaths = new HashMap<String, FieldPath>();
    /**
     * Cached values view of fieldPaths; transform sets it lazily and each add clears it.
     */
    private Collection<FieldPath> paths;

    public RemoveFields(Collection<String> fieldNames) {
        add(fieldNames);
    }

    public RemoveFields(String... fieldNames) {
        add(fieldNames);
    }

    public RemoveFields add(Collection<String> fieldNames) {
        if (fieldNames != null) {
            for (String fieldName : fieldNames) {
                fieldPaths.put(fieldName, FieldPath.parse(fieldName));
            }
        }
        // Cleared so that the next transform fetches the paths again after this add.
        paths = null;
        return this;
    }

    public RemoveFields add(String... fieldNames) {
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            fieldPaths.put(fieldName, FieldPath.parse(fieldName));
        }
        paths = null;
        return this;
    }

    @Override
    public boolean transform(Record record) throws Throwable {
        if (paths == null) {
            paths = fieldPaths.values();
        }
        record.excludeFields(paths);
        return true;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // keySet prints its own brackets in hash order, so the names appear inside double
        // brackets, not in the order they were given.
        text.append("remove fields ")
            .append("[")
            .append(fieldPaths.keySet())
            .append("]")
            ;
        return text.toString();
    }
    
}
