package com.mirotro.datapipeline.eventbus;

/**
 * One registration on a bus: the listener and the filter its events must pass (null passes all).
 */
public class EventListenerStub<T> {

    private final T listener;
    private final EventFilter filter;

    public EventListenerStub(T listener, EventFilter filter) {
        this.listener = listener;
        this.filter = filter;
    }

    public T getListener() {
        return listener;
    }

    public boolean allow(Event<?> event, Object eventBus) {
        return filter == null || filter.allow(event, eventBus);
    }

}
