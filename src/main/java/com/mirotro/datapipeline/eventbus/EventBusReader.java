/*
 * Turns an event bus into a pull-style data source. open registers a record listener, filtered by
 * topic and an optional custom filter, and also a shutdown listener. The record listener clones
 * each delivered record onto a blocking queue, and readImpl takes records from that queue on the
 * reader's thread. One shared sentinel record marks the end of the stream. close, bus shutdown, or
 * a null record (when stopOnWriterEOF is set) can each queue it. Failures inside the callback are
 * stored in a volatile field and rethrown by the next read.
 */
package com.mirotro.datapipeline.eventbus;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataObject;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.eventbus.filter.AndFilter;
import com.mirotro.datapipeline.eventbus.filter.TopicFilter;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.concurrent.LinkedBlockingQueue;

public class EventBusReader extends DataReader {

    // Sentinel placed on the queue to signal the end of the stream
    private static final Record endMarker = new Record();
    private final EventBus eventBus;
    private Object[] topics;
    private String topicFieldName;
    private EventFilter eventFilter;
    private final RecordListener recordListener = new RecordListenerImpl();
    private final ShutdownListener shutdownListener = new ShutdownListenerImpl();
    /**
     * Volatile because it is written on the bus delivery thread and read on the reader thread;
     * only the latest failure is kept, so a second failure overwrites an unread first one.
     */
    private volatile DataException queuedException;
    private boolean stopOnWriterEOF = true;
    private final LinkedBlockingQueue<Record> recordQueue;
    /**
     * Once true, every later read returns null without touching the queue.
     */
    private boolean endReached;

    public EventBusReader(EventBus eventBus, Object... topics) {
        this.eventBus = eventBus;
        this.topics = topics;
        recordQueue = new LinkedBlockingQueue<Record>();
    }

    public EventBusReader(EventBus eventBus, int capacity, Object... topics) {
        this.eventBus = eventBus;
        this.topics = topics;
        // Bounded queue: when it is full, put inside onRecord blocks the publishing thread until
        // the reader takes records.
        recordQueue = new LinkedBlockingQueue<Record>(capacity);
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Object[] getTopics() {
        return topics;
    }

    public EventBusReader setTopics(Object... topics) {
        this.assertNotOpened();
        this.topics = topics;
        return this;
    }

    public String getTopicFieldName() {
        return topicFieldName;
    }

    public EventBusReader setTopicFieldName(String topicFieldName) {
        this.topicFieldName = topicFieldName;
        return this;
    }

    public EventFilter getEventFilter() {
        return eventFilter;
    }

    public EventBusReader setEventFilter(EventFilter eventFilter) {
        this.assertNotOpened();
        this.eventFilter = eventFilter;
        return this;
    }

    public boolean isStopOnWriterEOF() {
        return stopOnWriterEOF;
    }

    public EventBusReader setStopOnWriterEOF(boolean stopOnWriterEOF) {
        this.stopOnWriterEOF = stopOnWriterEOF;
        return this;
    }

    @Override
    public void open() throws DataException {
        // With topics and a filter both set, an event must pass both; with only one of them set,
        // that one is used alone.
        EventFilter filter = eventFilter;
        if (topics != null) {
            if (filter == null) {
                filter = new TopicFilter(topics);
            } else {
                filter = new AndFilter(new TopicFilter(topics), filter);
            }
        }

        eventBus.addListener(RecordListener.class, filter, recordListener);
        eventBus.addShutdownListener(null, shutdownListener);
        super.open();
    }

    @Override
    public void close() throws DataException {
        try {
            unregisterListeners();

            // The listeners are removed before this point and the queue is emptied, so the end
            // marker fits even in a full bounded queue and is the next item a blocked take
            // receives.
            recordQueue.clear();
            recordQueue.put(endMarker);

        } catch (Throwable e) {
            throw exception(e);

        } finally {
            super.close();
        }
    }

    private void unregisterListeners() {
        eventBus.removeListener(RecordListener.class, recordListener);
        eventBus.removeShutdownListener(shutdownListener);
    }

    @Override
    public int available() throws DataException {
        // The queue size also counts the end marker when one is queued.
        return super.available() + recordQueue.size();
    }

    @Override
    protected Record readImpl() throws Throwable {
        // endReached is checked first, so a failure stored after the end of the stream is never
        // thrown.
        if (endReached) {
            return null;

        } else if (queuedException != null) {
            DataException queued = queuedException;
            queuedException = null;
            // A stored failure surfaces before any records still waiting in the queue.
            throw new DataException("failed queuing record from event bus", queued);
        }

        Record record;

        try {
            record = recordQueue.take();
        } catch (InterruptedException e) {
            record = endMarker;
        }

        if (record == endMarker) {
            endReached = true;
            return null;
        }

        return record;
    }

    @Override
    public DataException addExceptionProperties(DataException e) {
        e.set("EventBusReader.queueSize", recordQueue.size());
        e.set("EventBusReader.remainingCapacity", recordQueue.remainingCapacity());
        // Derived as remaining plus size: capacity 100 with 30 queued gives 70 + 30 = 100, and an
        // unbounded queue gives Integer.MAX_VALUE.
        e.set("EventBusReader.capacity", recordQueue.remainingCapacity() + recordQueue.size());
        e.set("EventBusReader.stopOnWriterEOF", stopOnWriterEOF);
        e.set("EventBusReader.topics", topics);
        e.set("EventBusReader.topicFieldName", topicFieldName);
        return super.addExceptionProperties(e);
    }

    @Override
    public String toString() {
        String s = super.toString();
        if (topics != null) {
            s += " (topics: " + Util.arrayToString(topics, ", ") + ")";
        }
        return s;
    }

    class ShutdownListenerImpl implements ShutdownListener {

        private EventBusReader reader;

        ShutdownListenerImpl() {
            this.reader = EventBusReader.this;
        }

        @Override
        public void onShuttingDown(EventBus eventBus) {
            try {
                // The marker is queued before unregistering; on a full bounded queue this put
                // waits until the reader frees space.
                reader.recordQueue.put(endMarker);
                reader.unregisterListeners();

            } catch (Throwable e) {
                DataObject.log.error(e, e);
            }
        }

    }

    class RecordListenerImpl implements RecordListener {

        private EventBusReader reader;

        RecordListenerImpl() {
            this.reader = EventBusReader.this;
        }

        @Override
        public void onRecord(Record record) {
            try {
                if (record == null) {
                    // A null record signals the writer's end of file; when stopOnWriterEOF is off
                    // it is ignored and the reader keeps waiting for more events.
                    if (!reader.stopOnWriterEOF) {
                        return;
                    }
                    record = endMarker;
                    reader.unregisterListeners();

                } else {
                    // Cloning keeps the queued record separate from the publisher's instance, so
                    // setting the topic field changes only the copy.
                    record = record.clone();
                    if (reader.topicFieldName != null) {
                        record.setField(reader.topicFieldName, EventBus.getCurrentEvent().getTopic());
                    }
                }

                reader.recordQueue.put(record);

            } catch (Throwable e) {
                // record may be the end marker or the clone at this point; the next readImpl call
                // rethrows this wrapped failure.
                reader.queuedException = DataException.wrap(e).setRecord(record);
            }
        }

        @Override
        public String toString() {
            return reader.toString() + "::" + super.toString();
        }

    }

}
