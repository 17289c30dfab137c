/*
 * Holds the listener stubs for one listener type. The list is copy-on-write, so iteration works on
 * a snapshot while stubs are added or removed.
 */
package com.mirotro.datapipeline.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TypedListenerList<T> {
    
    private final Class<T> type;
    private final CopyOnWriteArrayList<EventListenerStub<T>> listeners = new CopyOnWriteArrayList<>();
    
    public TypedListenerList(Class<T> type) {
        this.type = type;
    }
    
    public Class<T> getType() {
        return type;
    }
    
    /**
     * Returns the live list rather than a copy, so callers add and remove stubs directly.
     */
    public List<EventListenerStub<T>> getList() {
        return listeners;
    }
    
}
