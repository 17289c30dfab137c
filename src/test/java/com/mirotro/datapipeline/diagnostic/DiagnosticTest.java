/*
 * Checks that Diagnostic.send posts a report to a contact form and that readFully reads a Reader
 * to its end and closes it. The send test registers a Canceller as a global job listener, so the
 * job that send runs is cancelled after about 1000 records. It then inspects the form that
 * ContactStub captured. The listener is removed in a finally block so it cannot touch later jobs.
 */
package com.mirotro.datapipeline.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.job.JobLifecycleListener;
import com.mirotro.datapipeline.stubs.ContactStub;
import com.mirotro.datapipeline.stubs.HttpsStub;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

public class DiagnosticTest {

    @AfterClass
    public static void stopStandIn() {
        HttpsStub.stop();
    }

    /** Cancels the job once it has moved 1000 records, so the 100,000,000-record run stays short. */
    static class Canceller implements JobLifecycleListener {
        /**
         * Volatile because onStart sets it on the job's thread and the test thread reads it
         * afterwards.
         */
        volatile Job job;
        private Thread thread;

        @Override
        public void onStart(final Job job) {
            this.job = job;
            thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Polls every millisecond until 1000 records have moved, giving up after
                        // 10000 polls, then cancels either way.
                        for (int i = 0; i < 10000 && job.getRecordsTransferred() < 1000; i++) {
                            Thread.sleep(1);
                        }
                    } catch (InterruptedException e) {
                        // cancel now
                    }
                    job.cancel();
                }
            };
            thread.start();
        }

        @Override
        public void onPause(Job job) {
        }

        @Override
        public void onResume(Job job) {
        }

        /** cancel() can interrupt the run thread after the job has stopped; that interrupt would fail the post. */
        @Override
        public void onFinish(Job job) {
            // Retries the join on interrupt until the canceller thread has ended, so cancel()
            // cannot act after this returns.
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // wait on
                }
            }
            Thread.interrupted();
        }
    }

    @Test
    public void sendPostsTheReportToTheContactForm() throws Exception {
        ContactStub.start();
        Canceller canceller = new Canceller();
        Job.addJobLifecycleListener(canceller);
        try {
            new Diagnostic("ada@example.org", "Ada", "Lovelace").send();
        } finally {
            // Removed whether or not send throws, since the listener list is shared by all jobs.
            Job.removeJobLifecycleListener(canceller);
        }

        Map<String, String> form = ContactStub.lastForm();
        assertEquals("ada@example.org", form.get("email"));
        assertEquals("Ada", form.get("firstName"));
        assertEquals("Lovelace", form.get("lastName"));
        assertEquals("Diagnostic", form.get("type"));
        long transferred = canceller.job.getRecordsTransferred();
        // The cancel keeps the count below the full run, yet at least at the 1000 the canceller
        // waited for.
        assertTrue(transferred >= 1000 && transferred < 100000000);
        // The message is split into lines, and one of them must report the exact count read back
        // from the job.
        assertTrue(Arrays.asList(form.get("message").split("\r?\n")).contains("records.transferred=[" + transferred + " of 100000000]"));
    }

    @Test
    public void readFullyReadsToTheEndAndAlwaysCloses() throws Exception {
        // 2500 characters plus a second line check that everything up to the end of the stream is
        // returned, not just a first chunk or line.
        char[] text = new char[2500];
        Arrays.fill(text, 'x');
        StringReader reader = new StringReader(new String(text) + "\nend");
        assertEquals(new String(text) + "\nend", Diagnostic.readFully(reader));
        try {
            // A read after readFully must fail, which proves the reader was closed.
            reader.read();
            fail("the reader is still open");
        } catch (IOException expected) {
            // a closed StringReader fails reads
        }

        // A one-element array lets the anonymous reader record the close call.
        final boolean[] closed = {false};
        Reader failing = new Reader() {
            @Override
            public int read(char[] buffer, int offset, int length) throws IOException {
                throw new IOException("gone");
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        };
        try {
            Diagnostic.readFully(failing);
            fail("the read failure was swallowed");
        } catch (IOException expected) {
            assertEquals("gone", expected.getMessage());
        }
        // Close still runs when the read throws, and the original IOException reaches the caller.
        assertTrue(closed[0]);
    }
}
