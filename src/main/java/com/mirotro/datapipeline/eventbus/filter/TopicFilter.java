/*
 * Accepts events whose topic equals one of the given topics. A null or empty list accepts
 * everything.
 */
package com.mirotro.datapipeline.eventbus.filter;

import com.mirotro.datapipeline.eventbus.Event;
import com.mirotro.datapipeline.eventbus.EventFilter;

public class TopicFilter implements EventFilter {
    
    private final Object[] topics;
    
    public TopicFilter(Object... topics) {
        this.topics = topics;
    }

    @Override
    public boolean allow(Event<?> event, Object eventBus) {
        if (topics == null || topics.length == 0) {
            return true;
        }
        
        Object eventTopic = event.getTopic();

        for (int i = 0; i < topics.length; i++) {
            Object topic = topics[i];
            // A null entry matches any event topic, so new TopicFilter("a", null) accepts even
            // events with no topic; otherwise an identical or equal topic matches.
            if (topic == null || eventTopic == topic || eventTopic != null && eventTopic.equals(topic)) {
                return true;
            }
        }
        
        return false;
    }

}
