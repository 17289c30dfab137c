/*
 * Decides whether an event passes, given the event and the bus handling it.
 */
package com.mirotro.datapipeline.eventbus;

import com.mirotro.datapipeline.eventbus.filter.NullFilter;

public interface EventFilter {
    
    /**
     * Shared filter that accepts every event.
     */
    public static final EventFilter NULL = new NullFilter();

    public boolean allow(Event<?> event, Object eventBus);

}
