/*
 * Declares the fixed bean name and the count attribute for the event-bus group.
 */
package com.mirotro.datapipeline.internal.jmx;

public interface ManagedEventBusesMXBean {

    String NAME = "com.mirotro.datapipeline:type=EventBuses";
    
    int getCount();

}
