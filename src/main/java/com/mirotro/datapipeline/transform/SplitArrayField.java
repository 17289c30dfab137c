/*
 * Expands a record whose field holds a non-empty array into one record per element. Each new
 * record is a clone of the original with the field replaced by a clone of that element, and it is
 * pushed to the reader before the original is deleted. Records whose field is not an array, or
 * holds an empty array, pass through unchanged.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.ValueNode;

public class SplitArrayField extends Transformer {

    private final FieldPath path;

    public SplitArrayField(String field) {
        this.path = FieldPath.parse(field);
    }

    public String getName() {
        return path.toString();
    }

    @Override
    public boolean transform(Record record) throws Throwable {
        Field field = record.getField(path);
        if (field.isArray()){
            ArrayValue array = field.getValueAsArray();
            int size = array.size();
            // An empty array leaves the record as it is, with its field still holding the empty
            // array.
            if (size > 0){
                for (int i=0 ; i<size ; i++){
                    ValueNode node = array.getValueNode(i);
                    // Cloning both the record and the element keeps the new records from sharing
                    // values. For example, [a, b, c] yields three records whose field holds a, b
                    // and c.
                    Record newRecord = record.clone();
                    newRecord.getField(path).setValue(node.clone());
                    // This relies on a reader having been set through setReader; otherwise
                    // getReader returns null.
                    getReader().push(newRecord);
                }
                // The original is deleted only after all of its copies have been pushed.
                record.delete();
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("split ")
            .append(path)
            .append(" array field into multiple records")
        .toString();
    }

}
