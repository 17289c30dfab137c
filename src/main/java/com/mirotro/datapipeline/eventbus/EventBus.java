/*
 * Runs a synchronous publish/subscribe bus keyed by listener interface. getPublisher hands out
 * proxies whose calls reach publishEvent. publishEvent numbers each event, delivers it through
 * reflection to the typed listener list, then to the untyped list, and routes any listener failure
 * to onException. A static registry tracks live buses, and a per-thread slot exposes the event
 * being delivered. The counters are guarded by the bus's own monitor. shutdown moves the state
 * from RUNNING to SHUTTING_DOWN to TERMINATED, and waits on the same monitor for active deliveries
 * to finish.
 */
package com.mirotro.datapipeline.eventbus;

import com.mirotro.datapipeline.core.DataObject;
import com.mirotro.datapipeline.internal.lang.Interval;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers events from publisher proxies to the listeners registered for the same interface whose
 * filter allows the event. Delivery runs on the publishing thread, in publishing order, so a
 * publisher blocks while a listener blocks. Listeners registered as UntypedEventListener get every
 * event; ExceptionListeners are told when a listener throws.
 */
public class EventBus {

    public enum State {
        RUNNING, SHUTTING_DOWN, TERMINATED
    }

    /**
     * Live buses in creation order. The copy-on-write list lets getAll and lifecycle iteration run
     * without locking while buses are added or removed.
     */
    private static final List<EventBus> all = new CopyOnWriteArrayList<EventBus>();
    private static final List<EventBusLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<EventBusLifecycleListener>();
    /**
     * Set only during publishEvent and restored afterwards, so a listener that publishes again
     * sees the inner event, and then the outer one once the inner delivery returns.
     */
    private static final ThreadLocal<Event<?>> currentEvent = new ThreadLocal<Event<?>>();
    /**
     * Guarded by the EventBus class lock in the constructor, so bus ids start at 1 and never
     * repeat within one class loader.
     */
    private static long lastId;

    /**
     * Looked up once at class load. If the method were missing, getMethod would throw
     * IllegalStateException and class initialisation would fail.
     */
    private static final Method ON_SHUTTING_DOWN = getMethod(ShutdownListener.class, "onShuttingDown", EventBus.class);
    private static final Method ON_EVENT = getMethod(UntypedEventListener.class, "onEvent", Event.class);
    /**
     * Static fields initialise in the order they are written. This bus must come after all,
     * lifecycleListeners and the Method constants, which its constructor and shutdown use. It is
     * created before any lifecycle listener can register, so none hears its startup.
     */
    private static final EventBus systemEventBus = new EventBus("system");

    private final long id;
    private final UUID uuid = UUID.randomUUID();
    private final String name;
    private final Date createdOn = new Date();
    /**
     * One list of registrations per listener interface. Entries are created on first addListener
     * and are never removed from the map.
     */
    private final Map<Class<?>, TypedListenerList<?>> listeners = new ConcurrentHashMap<Class<?>, TypedListenerList<?>>();
    /**
     * Volatile because publishEvent and isAlive read it without holding the monitor.
     */
    private volatile State state = State.RUNNING;
    /**
     * In milliseconds: shutdown waits at most 5000 ms for active deliveries before terminating
     * anyway.
     */
    private final long shutdownTimeout = 5000L;
    private long sequence;
    private long publishersCreated;
    private long eventsPublished;
    private long eventsDelivered;
    private long eventsCompleted;
    /**
     * The number of publishEvent calls still inside delivery, across all threads. shutdown waits
     * on this value.
     */
    private int eventsActive;
    /**
     * The highest number of deliveries ever in progress at once, reported as the largest pool
     * size.
     */
    private int largestActive;
    private long errorCount;

    public EventBus(String name) {
        synchronized (EventBus.class) {
            this.id = ++lastId;
        }
        this.name = name;
        // The bus is registered before the lifecycle listeners hear about it. A failing lifecycle
        // listener is only logged, so construction still completes.
        all.add(this);
        for (EventBusLifecycleListener listener : lifecycleListeners) {
            try {
                listener.onStartUp(this);
            } catch (Throwable e) {
                DataObject.log.error(e, e);
            }
        }
    }

    private static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static EventBus getSystemEventBus() {
        return systemEventBus;
    }

    /**
     * The buses not yet shut down.
     */
    public static List<EventBus> getAll() {
        return new ArrayList<EventBus>(all);
    }

    public static void addEventBusLifecycleListener(EventBusLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    /**
     * The event being delivered on this thread, or null.
     */
    public static Event<?> getCurrentEvent() {
        return currentEvent.get();
    }

    public <T> T getPublisher(Object eventSource, Class<T> listenerClass) {
        return getPublisher(eventSource, listenerClass, null);
    }

    /**
     * A proxy of listenerClass: each call on it is published as an event with this source and
     * topic.
     */
    public <T> T getPublisher(Object eventSource, Class<T> listenerClass, Object topic) {
        synchronized (this) {
            publishersCreated++;
        }
        // Proxy requires listenerClass to be an interface, and the proxy is defined in that
        // interface's class loader.
        return listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass },
                new EventSourceInvocationHandler<T>(this, eventSource, listenerClass, topic)));
    }

    @SuppressWarnings("unchecked")
    private <T> TypedListenerList<T> getListenerList(Class<T> listenerClass, boolean create) {
        // A first lookup without the lock serves the common case. The second lookup under the lock
        // stops two threads from each creating a list for the same interface, where one thread's
        // registration would be lost.
        TypedListenerList<T> list = (TypedListenerList<T>) listeners.get(listenerClass);
        if (list == null && create) {
            synchronized (listeners) {
                list = (TypedListenerList<T>) listeners.get(listenerClass);
                if (list == null) {
                    list = new TypedListenerList<T>(listenerClass);
                    listeners.put(listenerClass, list);
                }
            }
        }
        return list;
    }

    /**
     * A null filter lets every event through.
     */
    public <T> void addListener(Class<T> listenerClass, EventFilter filter, T listener) {
        getListenerList(listenerClass, true).getList().add(new EventListenerStub<T>(listener, filter));
    }

    public <T> void removeListener(Class<T> listenerClass, T listener) {
        TypedListenerList<T> list = getListenerList(listenerClass, false);
        if (list != null) {
            for (EventListenerStub<T> stub : list.getList()) {
                // Matches by identity, not equals, and drops every registration of that same
                // listener object.
                if (stub.getListener() == listener) {
                    list.getList().remove(stub);
                }
            }
        }
    }

    public void addShutdownListener(EventFilter filter, ShutdownListener listener) {
        addListener(ShutdownListener.class, filter, listener);
    }

    public void removeShutdownListener(ShutdownListener listener) {
        removeListener(ShutdownListener.class, listener);
    }

    /**
     * Numbers the event and delivers it to the allowed listeners; ignored once the bus has
     * terminated.
     */
    <T> void publishEvent(Event<T> event) {
        // Only TERMINATED blocks publishing. While SHUTTING_DOWN, events are still delivered,
        // which lets shutdown's own event get through.
        if (state == State.TERMINATED) {
            return;
        }
        synchronized (this) {
            // Numbered under the monitor, so sequence numbers start at 1 and follow the order in
            // which threads entered here.
            event.setSequence(++sequence);
            eventsPublished++;
            eventsActive++;
            largestActive = Math.max(largestActive, eventsActive);
        }
        if (isDebug()) {
            DataObject.log.debug(name + " publish #" + event.getSequence() + " " + event);
        }
        // The outer event is saved so that a nested publish from inside a listener restores it
        // instead of clearing the slot.
        final Event<?> previous = currentEvent.get();
        currentEvent.set(event);
        try {
            deliver(event, event.getEventListenerClass(), event.getMethod(), event.getArguments());
            // Untyped listeners run after the typed ones, wrapped in onEvent. When the event is
            // already untyped, this second pass is skipped so they are not called twice.
            if (event.getEventListenerClass() != UntypedEventListener.class) {
                deliver(event, UntypedEventListener.class, ON_EVENT, new Object[] { event });
            }
        } finally {
            currentEvent.set(previous);
            // This runs even if delivery throws. notifyAll wakes a shutdown waiting for
            // eventsActive to fall.
            synchronized (this) {
                eventsActive--;
                eventsCompleted++;
                notifyAll();
            }
        }
    }

    private void deliver(Event<?> event, Class<?> listenerClass, Method method, Object[] arguments) {
        TypedListenerList<?> list = getListenerList(listenerClass, false);
        if (list == null) {
            return;
        }
        for (EventListenerStub<?> stub : list.getList()) {
            if (stub.allow(event, this)) {
                try {
                    // A listener that throws is caught per stub, so the remaining listeners still
                    // run. eventsDelivered counts only calls that returned normally.
                    method.invoke(stub.getListener(), arguments);
                    synchronized (this) {
                        eventsDelivered++;
                    }
                } catch (Throwable e) {
                    // Method.invoke wraps the listener's own exception in
                    // InvocationTargetException. Unwrapping it reports the real cause.
                    onException(event, e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }
        }
    }

    private void onException(Event<?> event, Throwable exception) {
        synchronized (this) {
            errorCount++;
        }
        DataObject.log.error(name + " failed delivering " + event, exception);
        TypedListenerList<ExceptionListener> list = getListenerList(ExceptionListener.class, false);
        if (list != null) {
            for (EventListenerStub<ExceptionListener> stub : list.getList()) {
                if (stub.allow(event, this)) {
                    try {
                        // Failures of an exception listener are only logged and not passed back
                        // into onException, so they cannot recurse.
                        stub.getListener().onException(event, exception, this);
                    } catch (Throwable e) {
                        DataObject.log.error(e, e);
                    }
                }
            }
        }
    }

    /**
     * Tells the shutdown and lifecycle listeners, waits up to the shutdown timeout for deliveries
     * in progress on other threads, then stops delivering.
     */
    public void shutdown() throws InterruptedException {
        synchronized (this) {
            // Only the first call goes on. A second or concurrent call returns at once, without
            // waiting for termination.
            if (state != State.RUNNING) {
                return;
            }
            state = State.SHUTTING_DOWN;
        }
        // Published after the state leaves RUNNING, but still delivered, since only TERMINATED
        // suppresses events.
        publishEvent(new Event<ShutdownListener>(this, null, ShutdownListener.class, null, ON_SHUTTING_DOWN, new Object[] { this }));
        for (EventBusLifecycleListener listener : lifecycleListeners) {
            try {
                listener.onShuttingDown(this);
            } catch (Throwable e) {
                DataObject.log.error(e, e);
            }
        }
        // When shutdown is called from inside a listener, this thread's own delivery counts as
        // active and cannot finish while it waits, so it is excluded. For example, with one active
        // event published by this thread, own is 1 and the loop does not wait.
        final int own = currentEvent.get() == null ? 0 : 1;
        final long end = System.currentTimeMillis() + shutdownTimeout;
        synchronized (this) {
            long wait;
            // wait releases the monitor. Each completed delivery calls notifyAll, so the loop
            // rechecks the count against the remaining time. With 2 active events and 5000 ms
            // left, it wakes up to twice before the count reaches 0.
            while (eventsActive > own && (wait = end - System.currentTimeMillis()) > 0) {
                wait(wait);
            }
            // The bus terminates even if deliveries are still running when the timeout expires.
            state = State.TERMINATED;
        }
        all.remove(this);
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public long getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    public boolean isAlive() {
        return state == State.RUNNING;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    /**
     * True when the library's logger logs at debug level; each published event is then logged.
     */
    public boolean isDebug() {
        return DataObject.log.isDebugEnabled();
    }

    public long getShutdownTimeout() {
        return shutdownTimeout;
    }

    public String getShutdownTimeoutAsString() {
        return new Interval(shutdownTimeout, 0).toFormattedString(false);
    }

    public synchronized long getPublishersCreated() {
        return publishersCreated;
    }

    public synchronized long getEventsPublished() {
        return eventsPublished;
    }

    /**
     * Counts one per listener that received an event.
     */
    public synchronized long getEventsDelivered() {
        return eventsDelivered;
    }

    public synchronized long getEventsActive() {
        return eventsActive;
    }

    /**
     * Always 0: events are delivered at once on the publishing thread, never queued.
     */
    public long getEventsQueued() {
        return 0L;
    }

    /**
     * Each published event is one delivery task.
     */
    public synchronized long getTaskCount() {
        return eventsPublished;
    }

    public synchronized long getCompletedTaskCount() {
        return eventsCompleted;
    }

    /**
     * 0: the bus keeps no threads of its own; the pool sizes count publishing threads inside a
     * delivery.
     */
    public long getCorePoolSize() {
        return 0L;
    }

    public synchronized long getLargestPoolSize() {
        return largestActive;
    }

    public long getMaximumPoolSize() {
        return 0L;
    }

    public synchronized long getPoolSize() {
        return eventsActive;
    }

    public synchronized long getErrorCount() {
        return errorCount;
    }

    public int getTypedListenerCount() {
        // Counts all registrations, including ExceptionListener and ShutdownListener ones, minus
        // the untyped ones.
        return getListenerCount() - getUntypedListenerCount();
    }

    public int getUntypedListenerCount() {
        TypedListenerList<?> list = getListenerList(UntypedEventListener.class, false);
        return list == null ? 0 : list.getList().size();
    }

    public int getListenerCount() {
        int count = 0;
        for (TypedListenerList<?> list : listeners.values()) {
            count += list.getList().size();
        }
        return count;
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }

}
