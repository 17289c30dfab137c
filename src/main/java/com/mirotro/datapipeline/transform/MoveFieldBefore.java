/*
 * Moves the field at one path so that it sits right before the field at another path in each
 * record. Both paths are parsed once at construction and reused for every record, and the move
 * itself is left to Record.moveFieldBefore.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;

public class MoveFieldBefore extends Transformer {

    private final FieldPath fieldPath;
    private final FieldPath beforeFieldPath;

    public MoveFieldBefore(String fieldName, String beforeFieldName) {
        this.fieldPath = FieldPath.parse(fieldName);
        this.beforeFieldPath = FieldPath.parse(beforeFieldName);
    }

    public String getFieldName() {
        return fieldPath.toString();
    }

    public String getBeforeFieldName() {
        return beforeFieldPath.toString();
    }

    @Override
    public boolean transform(Record record) throws Throwable {
        record.moveFieldBefore(fieldPath, beforeFieldPath);
        return true;
    }

    @Override
    public String toString() {
        // Renders as "MoveFieldBefore a before b", using the text form of each parsed path.
        StringBuilder text = new StringBuilder();
        text.append("MoveFieldBefore ")
            .append(getFieldName())
            .append(" before ")
            .append(getBeforeFieldName())
            ;
        return text.toString();
    }
    
}
