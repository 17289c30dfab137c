/*
 * Tests EventBus routing of RecordListener events through filters, error counting, removal and
 * shutdown, and the EventBusWriter to EventBusReader bridge. A publisher is obtained per source,
 * listener class and optional topic, and each call on it reaches each listener whose filter
 * accepts that event. Received collects the "n" values it sees, so assertions compare delivery
 * order.
 */
package com.mirotro.datapipeline.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.core.NullWriter;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.eventbus.filter.AndFilter;
import com.mirotro.datapipeline.eventbus.filter.EventListenerClassFilter;
import com.mirotro.datapipeline.eventbus.filter.EventSourceFilter;
import com.mirotro.datapipeline.eventbus.filter.NotFilter;
import com.mirotro.datapipeline.eventbus.filter.OrFilter;
import com.mirotro.datapipeline.eventbus.filter.TopicFilter;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventBusTest {

    /**
     * Records each record's "n" value, or null for a null record, in delivery order.
     */
    static class Received implements RecordListener {
        final List<String> values = new ArrayList<String>();

        @Override
        public void onRecord(Record record) {
            values.add(record == null ? null : record.getField("n").getValueAsString());
        }
    }

    private static Record record(String n) {
        return new Record().setField("n", n);
    }

    @Test
    public void listenersGetOnlyEventsTheirFilterAllows() throws Exception {
        EventBus bus = new EventBus("filters");
        Object source1 = new Object();
        Object source2 = new Object();
        Received all = new Received();
        Received topicA = new Received();
        Received fromSource1 = new Received();
        Received aAndSource2 = new Received();
        Received bOrSource1 = new Received();
        Received notA = new Received();
        Received shutdownClass = new Received();
        final List<EventBus> shutdowns = new ArrayList<EventBus>();
        // This listener throws on every event; the rest still receive each one, and each throw
        // adds to the error count.
        bus.addListener(RecordListener.class, null, new RecordListener() {
            @Override
            public void onRecord(Record record) {
                throw new IllegalStateException("listener broke");
            }
        });
        bus.addListener(RecordListener.class, null, all);
        bus.addListener(RecordListener.class, new TopicFilter("a"), topicA);
        bus.addListener(RecordListener.class, new EventSourceFilter(source1), fromSource1);
        bus.addListener(RecordListener.class, new AndFilter(new TopicFilter("a"), new EventSourceFilter(source2)), aAndSource2);
        bus.addListener(RecordListener.class, new OrFilter(new TopicFilter("b"), new EventSourceFilter(source1)), bOrSource1);
        bus.addListener(RecordListener.class, new NotFilter(new TopicFilter("a")), notA);
        // Filters on the ShutdownListener class, so RecordListener events never reach it.
        bus.addListener(RecordListener.class, new EventListenerClassFilter(ShutdownListener.class), shutdownClass);
        bus.addShutdownListener(null, new ShutdownListener() {
            @Override
            public void onShuttingDown(EventBus eventBus) {
                shutdowns.add(eventBus);
            }
        });

        // Three events: source1 on topic a, source2 on topic a, and source2 on topic b; each
        // assertion below follows from which of these its filter accepts.
        bus.getPublisher(source1, RecordListener.class, "a").onRecord(record("1"));
        bus.getPublisher(source2, RecordListener.class, "a").onRecord(record("2"));
        bus.getPublisher(source2, RecordListener.class, "b").onRecord(record("3"));

        assertEquals("[1, 2, 3]", all.values.toString());
        assertEquals("[1, 2]", topicA.values.toString());
        assertEquals("[1]", fromSource1.values.toString());
        assertEquals("[2]", aAndSource2.values.toString());
        // "b or source1" matches event 1 by its source and event 3 by its topic.
        assertEquals("[1, 3]", bOrSource1.values.toString());
        assertEquals("[3]", notA.values.toString());
        assertEquals("[]", shutdownClass.values.toString());
        // One error per event, all from the throwing listener.
        assertEquals(3, bus.getErrorCount());
        // Nothing has shut the bus down yet, so the shutdown listener has seen nothing.
        assertTrue(shutdowns.isEmpty());

        bus.removeListener(RecordListener.class, all);
        // A publisher with no topic still reaches the source filter, and the published count goes
        // from 3 to 4.
        bus.getPublisher(source1, RecordListener.class).onRecord(record("4"));
        assertEquals(3, all.values.size());
        assertEquals("[1, 4]", fromSource1.values.toString());
        assertEquals(4, bus.getEventsPublished());

        bus.shutdown();
        // shutdown notifies the shutdown listener once, ends the bus and drops it from
        // EventBus.getAll(), while the system bus stays alive.
        assertEquals(1, shutdowns.size());
        assertFalse(bus.isAlive());
        assertFalse(EventBus.getAll().contains(bus));
        assertTrue(EventBus.getSystemEventBus().isAlive());
    }

    @Test
    public void eventBusWriterFeedsEventBusReaderOnItsTopic() throws Exception {
        EventBus bus = new EventBus("records");
        RecordList in = new RecordList().add(record("1")).add(record("2"));
        RecordList out = new RecordList();
        // The test waits for the reader to start before any write, so it is listening when the
        // records are published.
        Job readJob = Job.runAsync(new EventBusReader(bus, "orders").setTopicFieldName("topic"), new MemoryWriter(out));
        readJob.waitUntilStarted(5000);

        // The "other" topic records are not read; only the two "orders" records arrive, each with
        // its topic copied into the "topic" field.
        Job.run(new MemoryReader(in), new EventBusWriter(bus, "other"));
        Job.run(new MemoryReader(in), new EventBusWriter(bus, "orders"));
        // The reader job must end by itself once the orders writer's job has run.
        readJob.waitUntilFinished(5000);

        assertTrue(readJob.isFinished());
        assertNull(readJob.getException());
        assertEquals(2, out.getRecordCount());
        assertEquals("2", out.get(1).getField("n").getValueAsString());
        assertEquals("orders", out.get(1).getField("topic").getValueAsString());

        // shutting the bus down ends a reader still waiting
        Job waitJob = Job.runAsync(new EventBusReader(bus), new NullWriter());
        waitJob.waitUntilStarted(5000);
        bus.shutdown();
        waitJob.waitUntilFinished(5000);
        assertTrue(waitJob.isFinished());
    }
}
