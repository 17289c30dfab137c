/*
 * Registers a management bean for each event bus that already exists, then listens for bus
 * start-up and shutdown to register or unregister beans for later buses. Its count attribute asks
 * EventBus for the current list on every read.
 */
package com.mirotro.datapipeline.internal.jmx;

import com.mirotro.datapipeline.eventbus.EventBus;
import com.mirotro.datapipeline.eventbus.EventBusLifecycleListener;

import java.util.List;

public class ManagedEventBuses extends ManagedBean implements EventBusLifecycleListener, ManagedEventBusesMXBean {

    public ManagedEventBuses() {
        List<EventBus> eventBuses = EventBus.getAll();
        for (EventBus eventBus : eventBuses) {
            onStartUp(eventBus);
        }
        
        EventBus.addEventBusLifecycleListener(this);
    }
    
    @Override
    public String getObjectNameImpl() {
        return NAME;
    }
    
    @Override
    public int getCount() {
        List<EventBus> eventBuses = EventBus.getAll();
        return eventBuses.size();
    }
    
    @Override
    public void onStartUp(EventBus eventBus) {
        ManagedBean.registerMBean(new ManagedEventBus(eventBus));
    }
    
    @Override
    public void onShuttingDown(EventBus eventBus) {
        // A fresh wrapper is enough to unregister, because only its name, built from the bus name,
        // is used.
        ManagedBean.unregisterMBean(new ManagedEventBus(eventBus));
    }

}
