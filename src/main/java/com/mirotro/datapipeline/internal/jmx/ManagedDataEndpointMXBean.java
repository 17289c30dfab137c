/*
 * Declares the attributes a management client reads for a reader or writer endpoint: its kind,
 * type, name, timing, state and record counts. The MXBean suffix on the interface name makes the
 * platform server treat implementors as MXBeans.
 */
package com.mirotro.datapipeline.internal.jmx;

import java.util.Date;

public interface ManagedDataEndpointMXBean {
    
    boolean isReader();
    
    boolean isWriter();
    
    String getSimpleType();
    
    String getQualifiedType();
    
    String getToString();
    
    long getId();
    
    String getName();
    
    String getDescription();
    
    Date getOpenedOn();
    
    Date getClosedOn();
    
    long getOpenElapsedTime();
    
    String getOpenElapsedTimeAsString();
    
    String getLastRecord();
    
    String getState();
    
    boolean isOpen();
    
    boolean isClosed();
    
    long getRecordCount();
    
    long getElapsedTime();
    
    String getElapsedTimeAsString();
    
}
