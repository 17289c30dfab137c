/*
 * Runs EmailReader against GreenMail IMAP and POP3 servers holding two messages for one user, and
 * checks the record fields each message becomes. startServer binds both protocols to port 0 on
 * loopback so free ports are chosen. It delivers a plain message with several recipients and a
 * custom header, then a multipart message with an attachment, and flags the first in the IMAP
 * inbox. The tests read the mailbox over each protocol, filtered, backward, and with a wrong
 * password.
 */
package com.mirotro.datapipeline.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;

import java.util.Date;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.SubjectTerm;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Against GreenMail's IMAP and POP3 servers on free loopback ports. */
public class EmailReaderTest {

    /**
     * Shared by every test and started once; the tests read its actual ports from it.
     */
    private static GreenMail mail;

    @BeforeClass
    public static void startServer() throws Exception {
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
        mail.start();
        GreenMailUser bob = mail.setUser("bob@example.com", "bob", "secret");

        // A null session is enough because the message goes to the user through deliver, not
        // through a transport.
        MimeMessage first = new MimeMessage((javax.mail.Session) null);
        first.setFrom(new InternetAddress("Ann <ann@example.com>"));
        first.setRecipients(Message.RecipientType.TO, "bob@example.com, carl@example.com");
        first.setRecipients(Message.RecipientType.CC, "dora@example.com");
        first.setSubject("First");
        // A fixed sent time in milliseconds, compared exactly in assertMailbox.
        first.setSentDate(new Date(1500000000000L));
        first.setHeader("X-Tag", "one");
        first.setText("hello");
        bob.deliver(first);

        MimeMessage second = new MimeMessage((javax.mail.Session) null);
        second.setFrom(new InternetAddress("carl@example.com"));
        second.setRecipients(Message.RecipientType.TO, "bob@example.com");
        second.setSubject("Second");
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("body");
        multipart.addBodyPart(text);
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("notes");
        attachment.setFileName("notes.txt");
        multipart.addBodyPart(attachment);
        second.setContent(multipart);
        bob.deliver(second);

        // The flag is set through the IMAP host manager on the first inbox message, so only the
        // IMAP test checks it as true.
        mail.getManagers().getImapHostManager().getInbox(bob).getMessages().get(0).setFlag(Flags.Flag.FLAGGED, true);
    }

    @AfterClass
    public static void stopServer() {
        mail.stop();
    }

    /**
     * Joins each record's subject with spaces, so the string shows the order of reading.
     */
    private static String subjects(RecordList records) {
        StringBuilder s = new StringBuilder();
        for (Record record : records) {
            s.append(record.getField("subject").getValue()).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Holds what both protocols must agree on; the first message's flag and folder name are
     * checked only in the IMAP test.
     */
    private static void assertMailbox(RecordList records) {
        assertEquals("First Second", subjects(records));
        Record first = records.get(0);
        // "from" keeps the full address text, while fromName and fromAddress split it into its two
        // parts.
        assertEquals("Ann <ann@example.com>", first.getField("from").getValue());
        assertEquals("Ann", first.getField("fromName").getValue());
        assertEquals("ann@example.com", first.getField("fromAddress").getValue());
        ArrayValue to = first.getField("toAddress").getValueAsArray();
        assertEquals(2, to.size());
        // The two TO recipients form an array in header order.
        assertEquals("carl@example.com", to.getValue(1));
        assertEquals("dora@example.com", first.getField("cc").getValue());
        assertEquals(1500000000000L, first.getField("sentDate").getValueAsDatetime().getTime());
        // A custom header becomes a field named "header" followed by the header name.
        assertEquals("one", first.getField("headerX-Tag").getValue());
        assertEquals("hello", first.getField("content").getValueAsString().trim());

        Record second = records.get(1);
        assertEquals(false, second.getField("flagFlagged").getValue());
        assertTrue(second.getField("multipartContentType").getValueAsString().startsWith("multipart/mixed"));
        // A multipart message yields one content element per body part, in order, and
        // contentFileName is a parallel array whose index 1 is the attachment's name.
        ArrayValue content = second.getField("content").getValueAsArray();
        assertEquals("body", content.getValue(0).toString().trim());
        assertEquals("notes", content.getValue(1).toString().trim());
        assertEquals("notes.txt", second.getField("contentFileName").getValueAsArray().getValue(1));
    }

    @Test
    public void readsMailboxOverImap() {
        RecordList records = Jobs.read(new EmailReader(MailStore.IMAP, "127.0.0.1", mail.getImap().getPort(), "bob", "secret"));
        assertMailbox(records);
        // Only over IMAP is the first message flagged and a folder name given.
        assertEquals(true, records.get(0).getField("flagFlagged").getValue());
        assertEquals("INBOX", records.get(0).getField("folderName").getValue());
    }

    @Test
    public void readsMailboxOverPop3() {
        assertMailbox(Jobs.read(new EmailReader(MailStore.POP3, "127.0.0.1", mail.getPop3().getPort(), "bob", "secret")));
    }

    @Test
    public void readsSearchedMessagesAndBackward() {
        int port = mail.getImap().getPort();
        // A search term limits the read to matching messages.
        assertEquals("Second", subjects(Jobs.read(new EmailReader(MailStore.IMAP, "127.0.0.1", port, "bob", "secret")
                .setSearchTerm(new SubjectTerm("Second")))));
        // BACKWARD reverses the order, so the later delivery comes first.
        assertEquals("Second First", subjects(Jobs.read(new EmailReader(MailStore.IMAP, "127.0.0.1", port, "bob", "secret")
                .setDirection(EmailReadDirection.BACKWARD))));
    }

    @Test
    public void wrongPasswordFailsOpen() {
        EmailReader reader = new EmailReader(MailStore.IMAP, "127.0.0.1", mail.getImap().getPort(), "bob", "wrong");
        // Authentication fails inside open, wrapped in a DataException whose root cause is the
        // mail library's exception.
        try {
            reader.open();
            fail();
        } catch (DataException e) {
            assertTrue(e.getRootCause() instanceof AuthenticationFailedException);
        }
    }
}
