/*
 * Publishes one event bus as a management bean, forwarding each attribute read to the wrapped bus.
 * The UUID and state are converted to strings. The bean name depends only on the bus name, which
 * lets ManagedEventBuses unregister a bus through a freshly built wrapper.
 */
package com.mirotro.datapipeline.internal.jmx;

import com.mirotro.datapipeline.eventbus.EventBus;

import java.util.Date;

public class ManagedEventBus extends ManagedBean implements ManagedEventBusMXBean {

    private final EventBus eventBus;
    
    public ManagedEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public String getObjectNameImpl() {
        // The bus name goes through quoteName, so a name with a comma or quote still parses as an
        // ObjectName; a bus named a,b yields name1="a,b".
        return "com.mirotro.datapipeline:type=EventBuses,name1=" + quoteName(this.eventBus.getName());
    }
    
    @Override
    public String getUuid() {
        // Converted with toString because the MXBean interface declares the UUID as text.
        return this.eventBus.getUuid().toString();
    }
    
    @Override
    public long getId() {
        return this.eventBus.getId();
    }
    
    @Override
    public String getName() {
        return this.eventBus.getName();
    }
    
    @Override
    public String getState() {
        // String.valueOf gives "null" when the bus reports no state.
        return String.valueOf(this.eventBus.getState());
    }
    
    @Override
    public boolean isAlive() {
        return this.eventBus.isAlive();
    }
    
    @Override
    public Date getCreatedOn() {
        return this.eventBus.getCreatedOn();
    }
    
    @Override
    public boolean isDebug() {
        return this.eventBus.isDebug();
    }
    
    @Override
    public long getShutdownTimeout() {
        return this.eventBus.getShutdownTimeout();
    }
    
    @Override
    public String getShutdownTimeoutAsString() {
        return this.eventBus.getShutdownTimeoutAsString();
    }
    
    @Override
    public long getPublishersCreated() {
        return this.eventBus.getPublishersCreated();
    }
    
    @Override
    public long getEventsPublished() {
        return this.eventBus.getEventsPublished();
    }
    
    @Override
    public long getEventsDelivered() {
        return this.eventBus.getEventsDelivered();
    }
    
    @Override
    public long getEventsActive() {
        return this.eventBus.getEventsActive();
    }
    
    @Override
    public long getEventsQueued() {
        return this.eventBus.getEventsQueued();
    }
    
    /**
     * Task and pool figures are fetched from the bus on each attribute read, so a client sees the
     * values current at that moment rather than a snapshot.
     */
    @Override
    public long getTaskCount() {
        return this.eventBus.getTaskCount();
    }
    
    @Override
    public long getCompletedTaskCount() {
        return this.eventBus.getCompletedTaskCount();
    }
    
    @Override
    public long getCorePoolSize() {
        return this.eventBus.getCorePoolSize();
    }
    
    @Override
    public long getLargestPoolSize() {
        return this.eventBus.getLargestPoolSize();
    }
    
    @Override
    public long getMaximumPoolSize() {
        return this.eventBus.getMaximumPoolSize();
    }
    
    @Override
    public long getPoolSize() {
        return this.eventBus.getPoolSize();
    }
    
    @Override
    public long getErrorCount() {
        return this.eventBus.getErrorCount();
    }
    
    @Override
    public int getTypedListenerCount() {
        return this.eventBus.getTypedListenerCount();
    }
    
    @Override
    public int getUntypedListenerCount() {
        return this.eventBus.getUntypedListenerCount();
    }
    
    @Override
    public int getListenerCount() {
        return this.eventBus.getListenerCount();
    }
    
    /**
     * Exposed as an operation so a management client can shut the bus down; an
     * InterruptedException from the bus propagates to the caller.
     */
    @Override
    public void shutdown() throws InterruptedException {
        this.eventBus.shutdown();
    }

}
