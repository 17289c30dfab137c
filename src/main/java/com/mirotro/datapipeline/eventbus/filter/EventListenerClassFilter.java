/*
 * Accepts events whose listener class is one of the given classes. A null or empty list accepts
 * everything.
 */
package com.mirotro.datapipeline.eventbus.filter;

import com.mirotro.datapipeline.eventbus.Event;
import com.mirotro.datapipeline.eventbus.EventFilter;

public class EventListenerClassFilter implements EventFilter {
    
    private final Class<?>[] listenerClasses;
    
    public EventListenerClassFilter(Class<?>... listenerClasses) {
        this.listenerClasses = listenerClasses;
    }

    @Override
    public boolean allow(Event<?> event, Object eventBus) {
        if (listenerClasses == null || listenerClasses.length == 0) {
            return true;
        }
        
        for (int i = 0; i < listenerClasses.length; i++) {
            Class<?> listenerClass = listenerClasses[i];
            // Classes are compared by identity, so a subclass or superinterface of the event's
            // listener class does not match.
            if (event.getEventListenerClass() == listenerClass) {
                return true;
            }
        }
        
        return false;
    }

}
