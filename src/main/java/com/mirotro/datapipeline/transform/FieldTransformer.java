/*
 * Gives each subclass one field per record: the name is parsed once into a FieldPath at
 * construction, and transform resolves that path on each record and hands the field to
 * transformField.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;

/**
 * Base for transformers that change one named field of each record.
 */
public abstract class FieldTransformer extends Transformer {

    private final String name;
    private final FieldPath path;

    public FieldTransformer(String fieldName) {
        this.name = fieldName;
        this.path = FieldPath.parse(fieldName);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean transform(Record record) throws Throwable {
        transformField(record.getField(path));
        // Always reports success, so a subclass signals failure only by throwing from
        // transformField; TransformingReader then adds the transformer and the record to the
        // exception.
        return true;
    }

    protected abstract void transformField(Field field) throws Throwable;

}
