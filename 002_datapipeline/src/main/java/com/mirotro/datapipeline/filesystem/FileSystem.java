package com.mirotro.datapipeline.filesystem;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Endpoint;
import com.mirotro.datapipeline.core.e;

public abstract class FileSystem extends Endpoint{

    /**
     * Every FileSystem subclass passes through this check, so none can be constructed when e.e()
     * returns false.
     */
    public FileSystem() {
        if (!e.e()) {
            throw exception("This file system is not supported");
        }
    }

    @Override
    public DataException addExceptionProperties(DataException ex) {
        super.addExceptionProperties(ex);
        return ex;
    }
    
}
