/*
 * Carries the configuration for a JMS connection. The destination name, the destination type and
 * the JNDI properties are fixed at construction. The transacted flag, acknowledge mode, JNDI
 * factory name and client id can be changed through fluent setters. The constructor rejects an
 * empty name, a null type and null properties. The defaults are non-transacted, AUTO acknowledge
 * and the factory name "ConnectionFactory".
 */
package com.mirotro.datapipeline.jms;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataObject;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.Properties;

public class JmsSettings extends DataObject {
    /**
     * The properties object is stored as given, so setProperty and changes made through
     * getProperties affect the same object that JmsConnection passes to InitialContext.
     */
    private final Properties properties;
    /**
     * Name of the queue or topic, passed to createQueue or createTopic.
     */
    private final String instanceName;
    private final JmsDestinationType type;
    private boolean transacted;
    private JmsAcknowledgeMode acknowledgeMode = JmsAcknowledgeMode.AUTO;
    private String jndiFactoryName = "ConnectionFactory";
    private String clientId;

    public JmsSettings(String instanceName, JmsDestinationType type, Properties properties) {
        if (Util.isEmpty(instanceName)) {
            throw exception("name is null or empty");
        }
        if (type == null) {
            throw exception("type is null");
        }
        if (properties == null) {
            throw exception("properties is null");
        }
        this.instanceName = instanceName;
        this.type = type;
        this.properties = properties;
    }

    /**
     * Starts with empty properties, which JmsConnection.open rejects, so setProperty must be
     * called before opening.
     */
    public JmsSettings(String instanceName, JmsDestinationType type) {
        this(instanceName, type, new Properties());
    }

    public Properties getProperties() {
        return properties;
    }

    public JmsSettings setProperty(String key, String value) {
        properties.setProperty(key, value);
        return this;
    }

    public String getProperty(final String key) {
        return properties.getProperty(key);
    }

    public String getInstanceName() {
        return instanceName;
    }

    public JmsDestinationType getType() {
        return type;
    }

    public boolean isTransacted() {
        return transacted;
    }

    public JmsSettings setTransacted(boolean transacted) {
        this.transacted = transacted;
        return this;
    }

    public JmsAcknowledgeMode getAcknowledgeMode() {
        return acknowledgeMode;
    }

    public JmsSettings setAcknowledgeMode(JmsAcknowledgeMode acknowledgeMode) {
        // Null is rejected because JmsConnection reads getId from this value when creating the
        // session.
        if (acknowledgeMode == null) {
            throw exception("acknowledgeMode is null");
        }
        this.acknowledgeMode = acknowledgeMode;
        return this;
    }

    public String getJndiFactoryName() {
        return jndiFactoryName;
    }

    public JmsSettings setJndiFactoryName(String jndiFactoryName) {
        this.jndiFactoryName = jndiFactoryName;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * For topics this is also the durable subscription name; JmsReader sets a default when it is
     * empty.
     */
    public JmsSettings setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    @Override
    public DataException addExceptionProperties(DataException e) {
        e.set("JmsSettings.properties", properties);
        e.set("JmsSettings.instanceName", instanceName);
        e.set("JmsSettings.type", type);
        e.set("JmsSettings.transacted", transacted);
        e.set("JmsSettings.acknowledgeMode", acknowledgeMode);
        e.set("JmsSettings.jndiFactoryName", jndiFactoryName);
        e.set("JmsSettings.clientId", clientId);
        return super.addExceptionProperties(e);
    }
}
