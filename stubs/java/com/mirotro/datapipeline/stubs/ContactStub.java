// Stands in for the vendor's contact form at https://vendor.example/contact, where diagnostic.Diagnostic posts its
// report: accepts the POST, decodes the URL-encoded form and prints each field it received (the message line by line).
package com.mirotro.datapipeline.stubs;

import com.mirotro.datapipeline.diagnostic.Diagnostic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public final class ContactStub implements HttpHandler {

    private static volatile Map<String, String> lastForm;

    /**
     * Starts the stand-in, runs Diagnostic with the given arguments (none, or email, first name and last name), so
     * that the posted report is printed, then stops the stand-in.
     */
    public static void main(String[] args) throws Exception {
        start();
        try {
            Diagnostic.main(args);
        } finally {
            HttpsStub.stop();
        }
    }

    public static void start() throws Exception {
        HttpsStub.serve("/contact", new ContactStub());
    }

    /** The fields of the last form received, or null. */
    public static Map<String, String> lastForm() {
        return lastForm;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/contact".equals(exchange.getRequestURI().getPath())) {
            HttpsStub.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        Map<String, String> form = HttpsStub.decode(Diagnostic.readFully(new InputStreamReader(exchange.getRequestBody(), "UTF-8")));
        StringBuilder out = new StringBuilder("contact stand-in received " + form.size() + " fields\n");
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getValue().indexOf('\n') < 0) {
                out.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
            } else {
                out.append(field.getKey()).append(":\n");
                for (String line : field.getValue().split("\r?\n")) {
                    out.append("    ").append(line).append('\n');
                }
            }
        }
        System.out.print(out);
        lastForm = form;
        HttpsStub.reply(exchange, 200, "text/plain", "thank you");
    }
}
