/*
 * Turns on JMX monitoring and checks that a running job, its reader and writer, and an event bus
 * appear as MBeans on the platform server with live counters, and that they are unregistered once
 * the job finishes and the bus shuts down. The job reads from an EventBusReader, so it keeps
 * running while the test publishes two records and inspects the beans.
 */
package com.mirotro.datapipeline.internal.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mirotro.datapipeline.core.Enterprise;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.eventbus.EventBus;
import com.mirotro.datapipeline.eventbus.EventBusReader;
import com.mirotro.datapipeline.eventbus.EventBusWriter;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class DataPipelineTest {

    @Test
    public void runningJobsAndEventBusesShowInThePlatformMBeanServer() throws Exception {
        Enterprise.enableJmxMonitoring();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The comma and space in the bus name make its ObjectName value need quotes, as in busName
        // below.
        EventBus bus = new EventBus("jmx, bus");
        RecordList out = new RecordList();
        Job job = new Job(new EventBusReader(bus, "orders"), new MemoryWriter(out)).setName("jmx-job");
        // Waits up to 5 s for the job to start before any event is written.
        job.runAsync().waitUntilStarted(5000);

        EventBusWriter writer = new EventBusWriter(bus, "orders");
        writer.open();
        writer.write(new Record().setField("n", 1));
        writer.write(new Record().setField("n", 2));
        // Polls every 10 ms, for at most about 5 s, until both records have been transferred,
        // since the job runs on its own thread.
        for (int i = 0; i < 500 && job.getRecordsTransferred() < 2; i++) {
            Thread.sleep(10);
        }

        // The job's bean is keyed by the name given through setName.
        ObjectName jobName = new ObjectName("com.mirotro.datapipeline:type=Jobs,name1=jmx-job");
        assertEquals("jmx-job", server.getAttribute(jobName, "Name"));
        assertEquals(true, server.getAttribute(jobName, "Running"));
        assertEquals(2L, server.getAttribute(jobName, "RecordsTransferred"));
        // the job, its reader and its writer
        assertEquals(3, server.queryNames(new ObjectName("com.mirotro.datapipeline:type=Jobs,name1=jmx-job,*"), null).size());
        // The reader's bean name is 000-, the reader's simple class name and its hash code in hex.
        ObjectName readerName = new ObjectName("com.mirotro.datapipeline:type=Jobs,name1=jmx-job,name=000-EventBusReader@"
                + Integer.toHexString(job.getReader().hashCode()));
        assertEquals(true, server.getAttribute(readerName, "Reader"));
        assertEquals(2L, server.getAttribute(readerName, "RecordCount"));

        ObjectName busName = new ObjectName("com.mirotro.datapipeline:type=EventBuses,name1=\"jmx, bus\"");
        assertEquals("jmx, bus", server.getAttribute(busName, "Name"));
        assertEquals(2L, server.getAttribute(busName, "EventsPublished"));
        // Both published events were delivered, to the job's reader.
        assertEquals(2L, server.getAttribute(busName, "EventsDelivered"));
        assertEquals(true, server.getAttribute(busName, "Alive"));

        writer.close();
        // Once the writer is closed the job finishes within 5 s, having written both records.
        job.waitUntilFinished(5000);
        assertEquals(2, out.getRecordCount());
        // The finished job's and its reader's beans are gone, while the bus bean stays until
        // shutdown.
        assertFalse(server.isRegistered(jobName));
        assertFalse(server.isRegistered(readerName));
        bus.shutdown();
        assertFalse(server.isRegistered(busName));
    }
}
