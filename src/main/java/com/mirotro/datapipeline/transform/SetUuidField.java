/*
 * Stores a freshly generated random UUID string in a field of each record. An existing value is
 * replaced only when overwrite is set, which the one-argument constructor does.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;

import java.util.UUID;

public class SetUuidField extends Transformer {

    private final FieldPath path;
    private final boolean overwrite;

    public SetUuidField(String path) {
        this(path, true);
    }

    public SetUuidField(String path, boolean overwriteIfExist) {
        this.path = FieldPath.parse(path);
        this.overwrite = overwriteIfExist;
    }

    public String getName() {
        return path.toString();
    }

    public boolean getOverwrite() {
        return overwrite;
    }

    @Override
    public boolean transform(Record record) throws Throwable {
        if (overwrite || !record.containsField(path)) {
            // A new UUID is generated for each record that is written, so no two written records
            // share a value from this call.
            record.getField(path, true).setValue(UUID.randomUUID().toString());
        }
        return true;
    }

    @Override
    public String toString() {
        // The description shows the path and whether overwriting is allowed.
        return new StringBuilder()
            .append("set UUID field \"")
            .append(path)
            .append("\"")
            .append(overwrite ? " allow overwrite" : " no overwrite")
        .toString();
    }

}
