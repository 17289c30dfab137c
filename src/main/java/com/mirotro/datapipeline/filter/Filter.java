package com.mirotro.datapipeline.filter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

/**
 * Decides whether a record passes: true lets it through.
 */
public abstract class Filter {

    public abstract boolean allow(Record record);

    public DataException addExceptionProperties(DataException exception) {
        return exception;
    }

}
