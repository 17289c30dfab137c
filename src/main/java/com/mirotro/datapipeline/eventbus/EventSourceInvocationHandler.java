/*
 * Turns every method call on a listener proxy into an Event published on the bus. Each event
 * carries the fixed source, listener class and topic, together with the called method and its
 * arguments.
 */
package com.mirotro.datapipeline.eventbus;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class EventSourceInvocationHandler<T> implements InvocationHandler {
    
    private final EventBus eventBus;
    private final Object eventSource;
    private final Class<T> listenerClass;
    private final Object topic;
    
    public EventSourceInvocationHandler(EventBus eventBus, Object eventSource, Class<T> listenerClass, Object topic) {
        this.eventBus = eventBus;
        this.eventSource = eventSource;
        this.listenerClass = listenerClass;
        this.topic = topic;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The proxy itself is stored in the event along with the invoked method and arguments, so
        // the bus can replay the call on real listeners.
        eventBus.publishEvent(new Event<T>(eventSource, proxy, listenerClass, topic, method, args));
        
        // Every proxied call returns null to its caller.
        return null;
    }
    
}
