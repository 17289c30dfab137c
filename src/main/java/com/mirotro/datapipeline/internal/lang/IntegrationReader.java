package com.mirotro.datapipeline.internal.lang;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Enterprise;

public abstract class IntegrationReader extends DataReader {

    public IntegrationReader() {
    }
    
    /**
     * When Enterprise.isLicensed() returns false, open() returns without opening anything and
     * throws nothing.
     */
    @Override
    public void open() throws DataException {
        if (Enterprise.isLicensed()) {
            super.open();
        } 
    }

}
