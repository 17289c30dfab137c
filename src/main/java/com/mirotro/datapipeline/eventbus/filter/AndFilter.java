/*
 * Accepts an event only when every wrapped filter accepts it, stopping at the first rejection. An
 * empty filter list accepts everything.
 */
package com.mirotro.datapipeline.eventbus.filter;

import com.mirotro.datapipeline.eventbus.Event;
import com.mirotro.datapipeline.eventbus.EventFilter;

public class AndFilter implements EventFilter {
    
    private final EventFilter[] filters;
    
    public AndFilter(EventFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean allow(Event<?> event, Object eventBus) {
        for (int i = 0; i < filters.length; i++) {
            EventFilter filter = filters[i];
            if (!filter.allow(event, eventBus)) { 
                return false;
            }
        }
        
        return true;
    }

}
