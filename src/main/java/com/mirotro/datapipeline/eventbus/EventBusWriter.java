/*
 * Publishes pipeline records onto an event bus by obtaining, in open, a RecordListener publisher
 * for the configured event source and topic, then forwarding each written record to its onRecord.
 * A shutdown listener is registered with the bus in open so that bus shutdown closes the writer.
 * Close removes that listener and sends one final null record. Source and topic must be set before
 * open, because open captures them in the publisher.
 */
package com.mirotro.datapipeline.eventbus;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Record;

public class EventBusWriter extends DataWriter {
    
    private final EventBus eventBus;
    /**
     * Defaults to the writer itself, so published events name this writer as their source unless
     * it is replaced before open.
     */
    private Object eventSource = this;
    private Object topic;
    private RecordListener recordListener;
    /**
     * Kept in a final field so the same instance registered in open can be removed in close.
     */
    private final ShutdownListener shutdownListener = new ShutdownListenerImpl();
    
    public EventBusWriter(EventBus eventBus, Object topic) {
        this.eventBus = eventBus;
        this.topic = topic;
    }
    
    public EventBus getEventBus() {
        return eventBus;
    }
    
    public Object getEventSource() {
        return eventSource;
    }
    
    public EventBusWriter setEventSource(Object eventSource) {
        // Rejected once open has run, since the publisher already holds the old source.
        assertNotOpened();
        this.eventSource = eventSource;
        return this;
    }
    
    public Object getTopic() {
        return topic;
    }
    
    @Override
	public DataException addExceptionProperties(DataException e) {
        // The topic is attached before the superclass adds its own properties.
        e.set("EventBusWriter.topic", topic);
    	return super.addExceptionProperties(e);
    }
    
    public EventBusWriter setTopic(Object topic) {
        assertNotOpened();
        this.topic = topic;
        return this;
    }
    
    @Override
    public void open() throws DataException {
        // The publisher is non-null only between open and close, which writeImpl relies on.
        recordListener = eventBus.getPublisher(eventSource, RecordListener.class, topic);
        eventBus.addShutdownListener(null, shutdownListener);
        super.open();
    }
    
    @Override
    public synchronized void close() throws DataException {
        // A second close, whether explicit or triggered by the shutdown listener, returns here
        // without publishing another null record.
        if (isClosed()) {
            return;
        }
        
        try {
            eventBus.removeShutdownListener(shutdownListener);
            if (recordListener != null) {
                // Subscribers receive a null record as the last call from this writer, after every
                // real record.
                recordListener.onRecord(null);
            }
        } catch (Throwable e) {
            throw exception(e);
        } finally {
            // Cleared even when removal or publishing throws, so no write can reach the publisher
            // after close.
            recordListener = null;
            super.close();
        }
    }
    
    @Override
    protected void writeImpl(Record record) throws Throwable {
        recordListener.onRecord(record);
    }
    
    @Override
    public String toString() {
        String s = super.toString();
        if (topic != null) {
            s += " (topic: " + topic + ")";
        }
        return s;
    }
    
    class ShutdownListenerImpl implements ShutdownListener {
        private EventBusWriter writer;
        
        ShutdownListenerImpl() {
            writer = EventBusWriter.this;
        }

        @Override
        public void onShuttingDown(EventBus eventBus) {
            // Closes the enclosing writer, which also unregisters this listener.
            writer.close();
        }
        
    }
    
}
