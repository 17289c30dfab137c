/*
 * Registers a job's writer as a management bean named under the job's object name. The padded
 * offset, class name and hexadecimal hash code keep the names apart, and isWriter reports true.
 */
package com.mirotro.datapipeline.internal.jmx;

import com.mirotro.datapipeline.core.DataWriter;

public class ManagedDataWriter extends ManagedDataEndpoint {
    
    private final DataWriter writer;
    
    public ManagedDataWriter(ManagedJob job, DataWriter writer, int offset) {
        super(job, writer, offset);
        this.writer = writer;
    }

    @Override
    public String getObjectNameImpl() {
        return getJob().getObjectNameImpl() + ",name=" + getNamePrefix() + writer.getClass().getSimpleName() + "@" + Integer.toHexString(writer.hashCode());
    }
    
    @Override
    public boolean isWriter() {
        return true;
    }

}
