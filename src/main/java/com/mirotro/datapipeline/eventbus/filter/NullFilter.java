/*
 * Filter that accepts every event; it is used as EventFilter.NULL.
 */
package com.mirotro.datapipeline.eventbus.filter;

import com.mirotro.datapipeline.eventbus.Event;
import com.mirotro.datapipeline.eventbus.EventFilter;

public class NullFilter implements EventFilter {
    
    public NullFilter() {
    }

    @Override
    public boolean allow(Event<?> event, Object eventBus) {
        return true;
    }

}
