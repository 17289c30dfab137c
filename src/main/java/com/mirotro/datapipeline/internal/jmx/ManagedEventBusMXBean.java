/*
 * Declares what a management client sees for an event bus: identity, state, event counters,
 * thread-pool figures and listener counts, plus a single shutdown operation. The MXBean suffix
 * makes the platform server treat implementors as MXBeans.
 */
package com.mirotro.datapipeline.internal.jmx;

import java.util.Date;

public interface ManagedEventBusMXBean {
    
    String getUuid();

    long getId();

    String getName();

    String getState();

    boolean isAlive();

    Date getCreatedOn();

    boolean isDebug();

    long getShutdownTimeout();

    String getShutdownTimeoutAsString();

    long getPublishersCreated();

    long getEventsPublished();

    long getEventsDelivered();

    long getEventsActive();

    long getEventsQueued();

    long getTaskCount();

    long getCompletedTaskCount();

    long getCorePoolSize();

    long getLargestPoolSize();

    long getMaximumPoolSize();

    long getPoolSize();

    long getErrorCount();

    int getTypedListenerCount();

    int getUntypedListenerCount();

    int getListenerCount();

    void shutdown() throws InterruptedException;

}
