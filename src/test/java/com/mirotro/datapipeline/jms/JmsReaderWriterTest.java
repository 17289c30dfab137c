/*
 * Runs JmsWriter and JmsReader against an ActiveMQ broker started once for the class, with JNDI
 * settings built by the settings helper. Each test writes the people records through a job, then
 * reads until the receive timeout passes with no message. The tests check how field values
 * convert, the added jms_ fields, durable topic subscriptions, client acknowledgement and
 * transacted sessions. The tests use separate destinations: people, news, acks and tx.
 */
package com.mirotro.datapipeline.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;

import javax.naming.Context;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Against an ActiveMQ broker inside this JVM, reached through JNDI and the vm:// transport. */
public class JmsReaderWriterTest {

    private static BrokerService broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("localhost");
        // With no persistence and no JMX, the broker keeps messages only in memory.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    /**
     * Both properties go into the JNDI environment: the ActiveMQ context factory, and the in-JVM
     * provider URL.
     */
    private static JmsSettings settings(String name, JmsDestinationType type) {
        return new JmsSettings(name, type)
                .setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory")
                .setProperty(Context.PROVIDER_URL, "vm://localhost?broker.persistent=false&broker.useJmx=false");
    }

    /**
     * Ann carries an int, a string array, a nested record and a null, and Bob carries a long, so
     * the read-back can check that each type survives.
     */
    private static RecordList people() {
        RecordList list = new RecordList();
        list.add(new Record().setField("name", "Ann").setField("age", 41).setField("tags", new String[] {"a", "b"})
                .setField("address", new Record().setField("city", "Oslo")).setField("note", null));
        list.add(new Record().setField("name", "Bob").setField("age", 7L));
        return list;
    }

    @Test
    public void queueCarriesRecordsAsMapMessagesUntilTheReceiveTimeout() {
        Jobs.check(Job.run(new MemoryReader(people()), new JmsWriter(settings("people", JmsDestinationType.QUEUE))));
        // Reading ends once 300 ms pass with no message, which is after both records.
        RecordList out = Jobs.read(new JmsReader(settings("people", JmsDestinationType.QUEUE)).setReceiveTimeout(300L));

        assertEquals(2, out.getRecordCount());
        Record ann = out.get(0);
        assertEquals("Ann", ann.getField("name").getValue());
        // An int comes back as an int, and Bob's 7L below as a long.
        assertEquals(41, ann.getField("age").getValue());
        // The array comes back as an array value with its items in order.
        ArrayValue tags = ann.getField("tags").getValueAsArray();
        assertEquals(2, tags.size());
        assertEquals("b", tags.getValue(1));
        // A nested record arrives as its JSON text, not as a record.
        assertEquals(new Record().setField("city", "Oslo").toJson(), ann.getField("address").getValue());
        assertTrue(ann.getField("note").isNull());
        assertTrue(ann.getField("jms_message_id").getValueAsString().startsWith("ID:"));
        assertEquals("queue://people", ann.getField("jms_destination").getValue());
        assertEquals(false, ann.getField("jms_redelivered").getValue());
        assertEquals(7L, out.get(1).getField("age").getValue());
    }

    @Test
    public void durableTopicSubscriberReceivesWhatIsPublishedWhileOpenAndClosesCleanly() {
        JmsSettings readerSettings = settings("news", JmsDestinationType.TOPIC);
        JmsReader reader = new JmsReader(readerSettings).setReceiveTimeout(300L);
        // The reader opens before publishing, since a topic delivers only to subscribers that
        // exist when a message is sent.
        reader.open();
        Jobs.check(Job.run(new MemoryReader(people()), new JmsWriter(settings("news", JmsDestinationType.TOPIC))));
        assertEquals("Ann", reader.read().getField("name").getValue());
        assertEquals("topic://news", reader.read().getField("jms_destination").getValue());
        // After both records the timeout passes and read returns null.
        assertNull(reader.read());
        reader.close();

        // close released the client id and removed the subscription, so nothing published since is kept
        Jobs.check(Job.run(new MemoryReader(people()), new JmsWriter(settings("news", JmsDestinationType.TOPIC))));
        reader = new JmsReader(readerSettings).setReceiveTimeout(100L);
        reader.open();
        assertNull(reader.read());
        reader.close();
    }

    @Test
    public void clientAcknowledgeModeAcknowledgesEveryMessageRead() {
        Jobs.check(Job.run(new MemoryReader(people()), new JmsWriter(settings("acks", JmsDestinationType.QUEUE))));
        // a client id on a queue reader has no durable subscription to remove on close
        JmsSettings clientAck = settings("acks", JmsDestinationType.QUEUE).setAcknowledgeMode(JmsAcknowledgeMode.CLIENT)
                .setClientId("acker");
        // Both records arrive although the reader has a client id set.
        assertEquals(2, Jobs.read(new JmsReader(clientAck).setReceiveTimeout(300L)).getRecordCount());

        // unacknowledged messages would come back once the session closed
        assertEquals(0, Jobs.read(new JmsReader(settings("acks", JmsDestinationType.QUEUE)).setReceiveTimeout(100L)).getRecordCount());
    }

    @Test
    public void transactedSessionsCommitWhatTheWriterSentAndTheReaderRead() {
        // The transacted writer must commit its sends for any reader to see them.
        Jobs.check(Job.run(new MemoryReader(people()), new JmsWriter(settings("tx", JmsDestinationType.QUEUE).setTransacted(true))));
        assertEquals(2, Jobs.read(new JmsReader(settings("tx", JmsDestinationType.QUEUE).setTransacted(true)).setReceiveTimeout(300L)).getRecordCount());
        // The transacted reader also committed its receives, so a plain reader afterwards finds
        // the queue empty.
        assertEquals(0, Jobs.read(new JmsReader(settings("tx", JmsDestinationType.QUEUE)).setReceiveTimeout(100L)).getRecordCount());
    }
}
