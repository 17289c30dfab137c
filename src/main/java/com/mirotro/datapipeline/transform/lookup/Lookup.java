/*
 * Base contract for key-based record retrieval; the List overload converts its argument and passes
 * a null array, not an empty one, for a null or empty list.
 */
package com.mirotro.datapipeline.transform.lookup;

import com.mirotro.datapipeline.core.RecordList;

import java.util.List;

public abstract class Lookup {

    public abstract RecordList get(Object... values);

    public RecordList get(List<?> values) {
        if (values == null || values.size() == 0) {
            return get((Object[]) null);
        }
        return get(values.toArray());
    }

}
