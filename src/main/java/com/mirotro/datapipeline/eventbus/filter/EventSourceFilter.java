/*
 * Accepts events whose source is one of the given objects. A null or empty list accepts
 * everything.
 */
package com.mirotro.datapipeline.eventbus.filter;

import com.mirotro.datapipeline.eventbus.Event;
import com.mirotro.datapipeline.eventbus.EventFilter;

public class EventSourceFilter implements EventFilter {
    
    private final Object[] sources;
    
    public EventSourceFilter(Object... sources) {
        this.sources = sources;
    }

    @Override
    public boolean allow(Event<?> event, Object eventBus) {
        if (sources == null || sources.length == 0) {
            return true;
        }
        
        for (int i = 0; i < sources.length; i++) {
            Object source = sources[i];
            // Compared by identity rather than equals, so an equal but distinct source object is
            // rejected.
            if (event.getEventSource() == source) {
                return true;
            }
        }
        
        return false;
    }

}
