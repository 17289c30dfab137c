// Stands in for the HTTPS front of the outside servers the code names with no setting (https://vendor.example,
// https://api.instagram.com): one JDK HttpsServer on 127.0.0.1:443 with the keytool-made certificate for both names
// in stubs/stubs.jks; each service stand-in adds its own path. Clients reach it with -Djdk.net.hosts.file=stubs/hosts
// and -Djavax.net.ssl.trustStore=stubs/stubs.jks.
package com.mirotro.datapipeline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStub {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;

    private HttpsStub() {
    }

    /**
     * Starts the shared server if needed and serves path with handler.
     * While another process holds the port, binding is retried for up to a minute.
     */
    public static synchronized void serve(String path, HttpHandler handler) throws Exception {
        if (server == null) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream("stubs/stubs.jks")) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            for (int attempt = 0;; attempt++) {
                try {
                    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
                    break;
                } catch (BindException e) {
                    if (attempt == 120) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.start();
        }
        server.createContext(path, handler);
    }

    /** Stops the shared server; the next serve starts a new one. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Decodes a URL-encoded form or query string; a name given twice keeps its last value. */
    static Map<String, String> decode(String form) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return fields;
    }

    static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
