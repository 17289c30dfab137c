/*
 * Supported mail store protocols, each pairing the protocol name passed to JavaMail with the port
 * EmailReader uses when no port is given; the names ending in s are the SSL forms.
 */
package com.mirotro.datapipeline.email;

public enum MailStore {
    IMAP("imap", 143),
    IMAP_OVER_SSL("imaps", 993),
    POP3("pop3", 110),
    POP3_OVER_SSL("pop3s", 995);

    private final String protocol;
    private final int defaultPort;

    MailStore(String protocol, int defaultPort) {
        this.protocol = protocol;
        this.defaultPort = defaultPort;
    }

    public final String getProtocol() {
        return protocol;
    }

    public final int getDefaultPort() {
        return defaultPort;
    }
}
