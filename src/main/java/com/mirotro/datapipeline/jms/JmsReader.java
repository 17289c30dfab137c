/*
 * Reads JMS messages one at a time as Records. open builds a JmsConnection, creates the consumer
 * for the destination type and starts delivery. Each read blocks on receive, optionally with a
 * timeout, and converts the message by its body type into a Record. It then adds jms_ header and
 * property fields and commits or acknowledges the message. close releases the consumer, then stops
 * and closes the connection.
 */
package com.mirotro.datapipeline.jms;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Util;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class JmsReader extends DataReader {
    private final JmsSettings settings;

    private JmsConnection connection;
    private MessageConsumer consumer;
    /**
     * In milliseconds; null, the default, makes each read wait until a message arrives.
     */
    private Long receiveTimeout;
    private String name;

    public JmsReader(JmsSettings settings) {
        if (settings == null) {
            throw exception("settings is null");
        }
        this.settings = settings;
        // Topic readers need a client id for their durable subscription, so an empty one is
        // replaced by a fixed default, written back into the settings object that was passed in.
        if (settings.getType() == JmsDestinationType.TOPIC && Util.isEmpty(settings.getClientId())) {
            settings.setClientId("com.mirotro.datapipeline.jms");
        }
    }

    public JmsSettings getSettings() {
        return settings;
    }

    public JmsConnection getConnection() {
        return connection;
    }

    public Long getReceiveTimeout() {
        return receiveTimeout;
    }

    public JmsReader setReceiveTimeout(Long receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
        return this;
    }

    @Override
    public void open() throws DataException {
        super.open();
        try {
            connection = new JmsConnection(settings);
            connection.open();
            consumer = settings.getType().createConsumer(settings, connection);
            // Delivery starts only after the consumer exists.
            connection.start();
        } catch (Throwable e) {
            throw exception(e);
        }
    }

    @Override
    public void close() throws DataException {
        // The consumer is closed before stop, since stop may unsubscribe the durable subscription.
        // The connection is closed in finally even if that step throws, and super.close runs in
        // the outer finally in every case.
        try {
            try {
                if (consumer != null) {
                    consumer.close();
                }
                connection.stop();
            } finally {
                connection.close();
            }
        } catch (Throwable e) {
            throw exception(e);
        } finally {
            super.close();
        }
    }

    @Override
    protected Record readImpl() throws Throwable {
        final Message message;
        // When a timeout expires with no message, receive returns null, and onMessage passes that
        // on as a null record.
        if (receiveTimeout == null) {
            message = consumer.receive();
        } else {
            message = consumer.receive(receiveTimeout);
        }
        return onMessage(message);
    }

    /**
     * Converts the message according to which body interface it implements. A null message returns
     * null with no commit or acknowledge, and an unknown type throws with its class and JMS type
     * attached.
     */
    protected Record onMessage(final Message message) throws Throwable {
        Record record;
        if (message instanceof MapMessage) {
            record = onMapMessage(((MapMessage) message));

        } else if (message instanceof BytesMessage) {
            record = onBytesMessage(((BytesMessage) message));

        } else if (message instanceof ObjectMessage) {
            record = onObjectMessage(((ObjectMessage) message));

        } else if (message instanceof StreamMessage) {
            record = onStreamMessage(((StreamMessage) message));

        } else if (message instanceof TextMessage) {
            record = onTextMessage(((TextMessage) message));

        } else if (message == null) {
            return null;
        } else {
            throw exception("unhandled message type")
                    .set("messageType", message.getClass())
                    .set("message", message)
                    .set("JMSType", message.getJMSType());
        }

        addMessageHeader(message, record);

        // The commit comes after the record is built, so a failure while converting leaves the
        // message uncommitted in the transacted session.
        if (settings.isTransacted()) {
            connection.getSession().commit();
        }
        if (settings.getAcknowledgeMode() == JmsAcknowledgeMode.CLIENT) {
            // In client mode, acknowledging this message also acknowledges every earlier message
            // consumed by the session.
            message.acknowledge();
        }

        return record;
    }

    /**
     * Header values go into fixed jms_ fields, with destinations stored as their toString text.
     * Each message property is stored as jms_property_ plus its name, so a property "region"
     * becomes field "jms_property_region".
     */
    protected void addMessageHeader(final Message message, Record record) throws Throwable {
        record.setField("jms_message_id", message.getJMSMessageID());
        record.setField("jms_timestamp", message.getJMSTimestamp());
        record.setField("jms_correlation_id_as_bytes", message.getJMSCorrelationIDAsBytes());
        record.setField("jms_correlation_id", message.getJMSCorrelationID());
        record.setField("jms_reply_to", destinationToString(message.getJMSReplyTo()));
        record.setField("jms_destination", destinationToString(message.getJMSDestination()));
        record.setField("jms_delivery_mode", message.getJMSDeliveryMode());
        record.setField("jms_redelivered", message.getJMSRedelivered());
        record.setField("jms_type", message.getJMSType());
        record.setField("jms_expiration", message.getJMSExpiration());
        record.setField("jms_priority", message.getJMSPriority());
        for (Enumeration<String> propertyNames = message.getPropertyNames(); propertyNames.hasMoreElements(); ) {
            final String name = propertyNames.nextElement();
            final Object value = message.getObjectProperty(name);
            record.setField("jms_property_" + name, value);
        }
    }

    private static Object destinationToString(final Destination destination) {
        if (destination == null) {
            return null;
        }
        return destination.toString();
    }

    protected Record onMapMessage(final MapMessage message) throws JMSException {
        final Record record = new Record();
        for (Enumeration<String> names = message.getMapNames(); names.hasMoreElements(); ) {
            final String name = names.nextElement();
            record.setField(name, message.getObject(name));
        }
        return record;
    }

    protected Record onBytesMessage(final BytesMessage message) throws JMSException {
        // The whole body is read into an array sized from getBodyLength.
        final byte[] bytes = new byte[((int) message.getBodyLength())];
        message.readBytes(bytes);
        final Record record = new Record();
        record.setField("message", bytes);
        return record;
    }

    protected Record onObjectMessage(final ObjectMessage message) throws JMSException {
        final Serializable serializable = message.getObject();
        final Record record = new Record();
        record.setField("message", serializable);
        return record;
    }

    protected Record onStreamMessage(final StreamMessage message) throws JMSException {
        // Only the first value of a stream message is read into the record.
        final Object object = message.readObject();
        final Record record = new Record();
        record.setField("message", object);
        return record;
    }

    protected Record onTextMessage(final TextMessage message) throws JMSException {
        final String text = message.getText();
        final Record record = new Record();
        record.setField("message", text);
        return record;
    }

    @Override
    public DataException addExceptionProperties(DataException e) {
        if (settings != null) {
            settings.addExceptionProperties(e);
        }
        if (connection != null) {
            connection.addExceptionProperties(e);
        }
        e.set("JmsReader.consumer", consumer);
        e.set("JmsReader.receiveTimeout", receiveTimeout);
        return super.addExceptionProperties(e);
    }
}
