/*
 * Chooses between a queue and a topic. Each constant creates its destination by name from the
 * session and builds its own kind of consumer, while producers are created the same way for both
 * types.
 */
package com.mirotro.datapipeline.jms;

import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

public enum JmsDestinationType {
    QUEUE {
        @Override
        public final Destination open(JmsSettings settings, Session session) throws Throwable {
            return session.createQueue(settings.getInstanceName());
        }

        @Override
        public final MessageConsumer createConsumer(JmsSettings settings, JmsConnection connection) throws Throwable {
            return connection.getSession().createConsumer(connection.getDestination());
        }
    },
    /**
     * Topic consumers are durable subscribers whose subscription name is the client id, so the
     * settings must carry one; JmsReader fills in a default.
     */
    TOPIC {
        @Override
        public final Destination open(JmsSettings settings, Session session) throws Throwable {
            return session.createTopic(settings.getInstanceName());
        }

        @Override
        public final MessageConsumer createConsumer(JmsSettings settings, JmsConnection connection) throws Throwable {
            // The cast holds because TOPIC's open created this destination with createTopic.
            return connection.getSession().createDurableSubscriber(
                    ((Topic) connection.getDestination()), settings.getClientId()
            );
        }
    };

    private JmsDestinationType() {
    }

    /**
     * Shared by both types: a producer on the connection's session and destination.
     */
    public MessageProducer createProducer(JmsSettings settings, JmsConnection connection) throws Throwable {
        return connection.getSession().createProducer(connection.getDestination());
    }

    public abstract Destination open(JmsSettings settings, Session session) throws Throwable;

    public abstract MessageConsumer createConsumer(JmsSettings settings, JmsConnection connection) throws Throwable;
}
