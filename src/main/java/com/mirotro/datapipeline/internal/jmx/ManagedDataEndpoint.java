/*
 * Exposes a job's reader or writer endpoint as a management bean by forwarding each attribute read
 * to the wrapped endpoint. Timestamps become dates, and the last record and state become strings.
 * Subclasses build the bean name under their job's name and set the reader or writer flag, both of
 * which are false here.
 */
package com.mirotro.datapipeline.internal.jmx;

import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.Date;

public abstract class ManagedDataEndpoint extends ManagedBean implements ManagedDataEndpointMXBean {
    
    private final ManagedJob job;
    private final DataEndpoint endpoint;
    /**
     * Position of the endpoint within its job, used as the padded prefix of the bean name.
     */
    private final int offset;

    public ManagedDataEndpoint(ManagedJob job, DataEndpoint endpoint, int offset) {
        this.job = job;
        this.endpoint = endpoint;
        this.offset = offset;
    }
    
    public ManagedJob getJob() {
        return job;
    }
    
    public int getOffset() {
        return offset;
    }
    
    /**
     * The padded offset is followed by a dash and, in subclass bean names, by the endpoint's class
     * name.
     */
    public String getNamePrefix() {
        return Util.padLeft(String.valueOf(this.getOffset()), 3, '0') + "-";
    }
    
    @Override
    public boolean isReader() {
        return false;
    }

    @Override
    public boolean isWriter() {
        return false;
    }
    
    /**
     * Timestamps of zero or below become null rather than a date at the epoch.
     */
    private static Date toDate(long milliseconds) {
        return (milliseconds <= 0) ? null : new Date(milliseconds);
    }
    
    @Override
    public String getSimpleType() {
        return endpoint.getClass().getSimpleName();
    }
    
    @Override
    public String getQualifiedType() {
        return endpoint.getClass().getName();
    }
    
    @Override
    public String getToString() {
        return endpoint.toString();
    }
    
    @Override
    public long getId() {
        return endpoint.getId();
    }
    
    @Override
    public String getName() {
        return endpoint.getName();
    }
    
    @Override
    public String getDescription() {
        return endpoint.getDescription();
    }
   
    @Override
    public Date getOpenedOn() {
        return toDate(endpoint.getOpenedOn());
    }
    
    @Override
    public Date getClosedOn() {
        return toDate(endpoint.getClosedOn());
    }

    @Override
    public long getOpenElapsedTime() {
        return endpoint.getOpenElapsedTime();
    }

    @Override
    public String getOpenElapsedTimeAsString() {
        return endpoint.getOpenElapsedTimeAsString();
    }
    
    /**
     * String.valueOf gives "null" when the endpoint has no last record, because the MXBean
     * interface declares this attribute as text.
     */
    @Override
    public String getLastRecord() {
        return String.valueOf(endpoint.getLastRecord());
    }    
    
    @Override
    public String getState() {
        return String.valueOf(endpoint.getState());
    }
    
    @Override
    public boolean isOpen() {
        return endpoint.isOpen();
    }
    
    @Override
    public boolean isClosed() {
        return endpoint.isClosed();
    }
    
    @Override
    public long getRecordCount() {
        return endpoint.getRecordCount();
    }
    
    @Override
    public long getElapsedTime() {
        return endpoint.getElapsedTime();
    }
    
    @Override
    public String getElapsedTimeAsString() {
        return endpoint.getElapsedTimeAsString();
    }

}
