/*
 * Maps three acknowledgement choices onto JMS Session constants; getId gives the int that
 * createSession expects.
 */
package com.mirotro.datapipeline.jms;

import javax.jms.Session;

public enum JmsAcknowledgeMode {
    AUTO(Session.AUTO_ACKNOWLEDGE),
    DUPLICATES_OK(Session.DUPS_OK_ACKNOWLEDGE),
    CLIENT(Session.CLIENT_ACKNOWLEDGE);

    private final int id;

    private JmsAcknowledgeMode(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }
}
