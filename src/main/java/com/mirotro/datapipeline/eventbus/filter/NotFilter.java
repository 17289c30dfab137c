/*
 * Accepts an event only when none of the wrapped filters accepts it. With no filters, every event
 * is accepted.
 */
package com.mirotro.datapipeline.eventbus.filter;

import com.mirotro.datapipeline.eventbus.Event;
import com.mirotro.datapipeline.eventbus.EventFilter;

public class NotFilter implements EventFilter {
    
    private final EventFilter[] filters;
    
    public NotFilter(EventFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean allow(Event<?> event, Object eventBus) {
        for (int i = 0; i < filters.length; i++) {
            EventFilter filter = filters[i];
            if (filter.allow(event, eventBus)) { 
                return false;
            }
        }
        
        return true;
    }

}
