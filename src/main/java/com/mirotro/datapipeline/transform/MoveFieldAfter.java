/*
 * Moves the field at one path so that it sits right after the field at another path in each
 * record. Both paths are parsed once at construction and reused for every record, and the move
 * itself is left to Record.moveFieldAfter.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;

public class MoveFieldAfter extends Transformer {

    private final FieldPath fieldPath;
    private final FieldPath afterFieldPath;

    public MoveFieldAfter(String fieldName, String afterFieldName) {
        this.fieldPath = FieldPath.parse(fieldName);
        this.afterFieldPath = FieldPath.parse(afterFieldName);
    }

    public String getFieldName() {
        return fieldPath.toString();
    }

    public String getAfterFieldName() {
        return afterFieldPath.toString();
    }

    @Override
    public boolean transform(Record record) throws Throwable {
        record.moveFieldAfter(fieldPath, afterFieldPath);
        return true;
    }

    @Override
    public String toString() {
        // Renders as "MoveFieldAfter a after b", using the text form of each parsed path.
        StringBuilder text = new StringBuilder();
        text.append("MoveFieldAfter ")
            .append(getFieldName())
            .append(" after ")
            .append(getAfterFieldName())
            ;
        return text.toString();
    }
    
}
