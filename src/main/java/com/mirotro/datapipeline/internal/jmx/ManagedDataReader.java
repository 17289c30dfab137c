/*
 * Registers a job's reader as a management bean named under the job's object name. The padded
 * offset, class name and hexadecimal hash code keep the names apart, and isReader reports true.
 */
package com.mirotro.datapipeline.internal.jmx;

import com.mirotro.datapipeline.core.DataReader;

public class ManagedDataReader extends ManagedDataEndpoint {
    
    private final DataReader reader;
    
    public ManagedDataReader(ManagedJob job, DataReader reader, int offset) {
        super(job, reader, offset);
        this.reader = reader;
    }
    
    @Override
    public String getObjectNameImpl() {
        return getJob().getObjectNameImpl() + ",name=" + getNamePrefix() + reader.getClass().getSimpleName() + "@" + Integer.toHexString(reader.hashCode());
    }
    
    @Override
    public boolean isReader() {
        return true;
    }
    
}
