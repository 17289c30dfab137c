/*
 * Deprecated alias of SelectFields; both constructors forward the field names unchanged and add
 * nothing else.
 */
package com.mirotro.datapipeline.transform;

import java.util.Collection;

/**
 * @deprecated Use {@link SelectFields} instead.
 */
@Deprecated
public class IncludeFields extends SelectFields {

    public IncludeFields(Collection<String> fields) {
        super(fields);
    }

    public IncludeFields(String... fields) {
        super(fields);
    }

}
