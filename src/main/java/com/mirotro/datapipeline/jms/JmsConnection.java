/*
 * Holds the JMS connection, session and destination built from one JmsSettings. open looks up the
 * connection factory through JNDI with the settings' properties, creates the connection and a
 * session, and lets the destination type create the queue or topic. start, stop and close then act
 * on those objects, so open must succeed before any of them is called. addExceptionProperties adds
 * the settings and the three live objects to a DataException.
 */
package com.mirotro.datapipeline.jms;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataObject;
import com.mirotro.datapipeline.internal.lang.Util;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public class JmsConnection extends DataObject {
    private final JmsSettings settings;

    /**
     * These stay null until open runs.
     */
    private Connection connection;
    private Session session;
    private Destination destination;

    public JmsConnection(JmsSettings settings) {
        if (settings == null) {
            throw exception("settings is null");
        }
        this.settings = settings;
    }

    public Connection getConnection() {
        return connection;
    }

    public Session getSession() {
        return session;
    }

    public Destination getDestination() {
        return destination;
    }

    public void open() throws DataException {
        try {
            // An empty property set is rejected before any JNDI lookup is tried.
            if (settings.getProperties().isEmpty()) {
                throw exception("JmsSettings properties is empty");
            }
            final Context ic = new InitialContext(settings.getProperties());
            final ConnectionFactory factory;
            try {
                factory = (ConnectionFactory) ic.lookup(settings.getJndiFactoryName());
            } finally {
                ic.close();
            }

            connection = factory.createConnection();
            // A client id is set only when one is given; topic readers always have one, because
            // their durable subscription needs it.
            if (Util.isNotEmpty(settings.getClientId())) {
                connection.setClientID(settings.getClientId());
            }
            // Both the transacted flag and the acknowledge mode come from the settings; in JMS the
            // acknowledge mode is ignored for a transacted session.
            session = connection.createSession(settings.isTransacted(), settings.getAcknowledgeMode().getId());
            destination = settings.getType().open(settings, session);
        } catch (Throwable e) {
            // Closing the connection also closes a session created on it.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    log.error(t, t);
                }
            }
            throw exception(e);
        }
    }

    /**
     * The session is closed first, and the connection is closed in finally so it is released even
     * if closing the session throws. Either failure becomes a DataException.
     */
    public void close() throws DataException {
        try {
            try {
                if (session != null) {
                    session.close();
                }
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        } catch (Throwable e) {
            throw exception(e);
        }
    }

    @Override
    public DataException addExceptionProperties(DataException e) {
        if (settings != null) {
            settings.addExceptionProperties(e);
        }
        e.set("JmsConnection.connection", connection);
        e.set("JmsConnection.session", session);
        e.set("JmsConnection.destination", destination);
        return super.addExceptionProperties(e);
    }

    public void start() throws Throwable {
        // Starts message delivery to this connection's consumers; open must have run first.
        connection.start();
    }

    public void stop() throws Throwable {
        // For a topic with a client id, the durable subscription of that name is removed before
        // stopping. JmsReader closes its consumer before calling this, because JMS refuses to
        // unsubscribe while a subscriber on that subscription is still open.
        if (settings.getType() == JmsDestinationType.TOPIC && Util.isNotEmpty(settings.getClientId())) {
            session.unsubscribe(settings.getClientId());
        }
        connection.stop();
    }
}
