/*
 * Immutable description of a single listener-method call made through the event bus. It holds the
 * source, the publisher, the listener interface, the topic, the reflected method and its
 * arguments. The sequence number is the only mutable part and is assigned after construction. The
 * accessors expose these values and toString combines listener class, method and topic.
 */
package com.mirotro.datapipeline.eventbus;

import java.lang.reflect.Method;

public class Event<T> {

    private long sequence;
    private final Object eventSource;
    private final Object eventPublisher;
    private final Class<T> eventListenerClass;
    private final Object topic;
    private final Method method;
    private final Object[] arguments;

    public Event(Object eventSource, Object eventPublisher, Class<T> eventListenerClass, Object topic, Method method, Object[] arguments) {
        this.eventSource = eventSource;
        this.eventPublisher = eventPublisher;
        this.eventListenerClass = eventListenerClass;
        this.topic = topic;
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Package-private and set after construction, so sequence cannot be a final field; until this
     * runs getSequence returns 0.
     */
    final void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getSequence() {
        return sequence;
    }

    public Object getEventSource() {
        return eventSource;
    }

    public Object getEventPublisher() {
        return eventPublisher;
    }

    public Class<T> getEventListenerClass() {
        return eventListenerClass;
    }

    public Object getTopic() {
        return topic;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        // For example, RecordListener's onRecord on topic "orders" renders as
        // "...RecordListener.onRecord#orders".
        return eventListenerClass.getName() + "." + method.getName() + "#" + topic;
    }
}
