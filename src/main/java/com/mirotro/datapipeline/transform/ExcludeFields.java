/*
 * Deprecated alias of RemoveFields whose two constructors pass the field names straight through
 * and add no behavior.
 */
package com.mirotro.datapipeline.transform;

import java.util.Collection;

/**
 * @deprecated Use {@link RemoveFields} instead.
 */
@Deprecated
public class ExcludeFields extends RemoveFields {

    public ExcludeFields(Collection<String> fieldNames) {
        super(fieldNames);
    }

    public ExcludeFields(String... fieldNames) {
        super(fieldNames);
    }

}
