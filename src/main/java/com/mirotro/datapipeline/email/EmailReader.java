/*
 * Reads the messages of one mail-server folder as records, one record per message. Chained setters
 * configure it before open, which creates a Session and Store for the chosen protocol, opens the
 * folder read-only, loads all messages or only those matching a search term, and sets the start
 * index from the direction. readImpl flattens the current message's addresses, dates, flags, MIME
 * headers and nested body parts into a Record and then advances the index. It returns null once
 * the direction reports no more messages, and close shuts the folder and the store.
 */
package com.mirotro.datapipeline.email;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

public class EmailReader extends DataReader {
    /**
     * Built with the system properties as defaults, so lookups fall back to them, while values
     * from setProperty override them only in this object.
     */
    private final Properties properties;
    private MailStore mailStore;
    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private String folderName = "INBOX";
    private Session session;
    private Store store;
    private Folder folder;
    private SearchTerm searchTerm;
    private EmailReadDirection direction = EmailReadDirection.FORWARD;
    /**
     * Index in messages of the next message to read; it steps according to the direction and may
     * pass either end of the array, which hasMoreMessages detects.
     */
    private int messageIndex;
    private boolean debug;
    private Message[] messages;

    /**
     * Uses the store's standard port, for example 993 for IMAP_OVER_SSL.
     */
    public EmailReader(MailStore mailStore, String host, String user, String password) {
        this(mailStore, host, mailStore.getDefaultPort(), user, password);
    }

    public EmailReader(MailStore mailStore, String host, int port, String user, String password) {
        super();
        this.properties = new Properties(System.getProperties());
        this.mailStore = mailStore;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public Properties getProperties() {
        return properties;
    }

    public EmailReader setProperty(String name, String value) {
        properties.setProperty(name, value);
        return this;
    }

    public MailStore getMailStore() {
        return mailStore;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getFolderName() {
        return folderName;
    }

    public EmailReader setFolderName(String folderName) {
        this.folderName = folderName;
        return this;
    }

    public SearchTerm getSearchTerm() {
        return searchTerm;
    }

    public EmailReader setSearchTerm(SearchTerm searchTerm) {
        this.searchTerm = searchTerm;
        return this;
    }

    public EmailReadDirection getDirection() {
        return direction;
    }

    /**
     * A null argument falls back to FORWARD, so the field never holds null.
     */
    public EmailReader setDirection(EmailReadDirection direction) {
        if (direction == null) {
            direction = EmailReadDirection.FORWARD;
        }

        this.direction = direction;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public EmailReader setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    @Override
    public void open() throws DataException {
        super.open();

        try {
            // The protocol is written into the properties before they are handed to
            // Session.getInstance.
            properties.setProperty("mail.store.protocol", mailStore.getProtocol());

            session = Session.getInstance(properties, null);
            if (debug) {
                session.setDebug(true);
            }

            store = session.getStore(mailStore.getProtocol());
            store.connect(host, port, user, password);

            folder = store.getFolder(folderName);
            // The folder is opened read-only, so this reader makes no changes to it.
            folder.open(Folder.READ_ONLY);

            if (searchTerm != null) {
                // With a search term only the matching messages are read; without one, every
                // message in the folder is read.
                messages = folder.search(searchTerm);
            } else {
                messages = folder.getMessages();
            }

            // Computed after messages is set, because BACKWARD needs the array length.
            messageIndex = direction.getFirstMessage(messages);

        } catch (Throwable t) {
            // If any step fails, the folder and store opened so far are closed before rethrowing,
            // so a half-finished open leaves no connection behind. Errors from closing are only
            // logged, so the exception thrown still comes from the original cause.
            try {
                if (folder != null && folder.isOpen()) {
                    folder.close(false);
                }
                if (store != null && store.isConnected()) {
                    store.close();
                }
            } catch (Throwable closeError) {
                log.error(closeError, closeError);
            }

            throw exception(t);
        }
    }

    @Override
    public void close() throws DataException {
        try {
            // The nested finally closes the store even when closing the folder throws, and
            // super.close runs in every case. close(false) does not expunge deleted messages.
            try {
                if (folder != null && folder.isOpen()) {
                    folder.close(false);
                }
            } finally {
                if (store != null && store.isConnected()) {
                    store.close();
                }
            }
        } catch (Throwable t) {
            throw exception(t);

        } finally {
            super.close();
        }
    }

    @Override
    protected Record readImpl() throws Throwable {
        // A null record tells the base reader that no messages remain.
        if (!direction.hasMoreMessages(messageIndex, messages)) {
            return null;
        }

        Record record = new Record();
        Message message = messages[messageIndex];
        // Each list is added address by address through addAddresses, and a null list adds
        // nothing.
        addAddresses("from", message.getFrom(), record);
        addAddresses("replyTo", message.getReplyTo(), record);
        addAddresses("to", message.getRecipients(Message.RecipientType.TO), record);
        addAddresses("cc", message.getRecipients(Message.RecipientType.CC), record);
        addAddresses("bcc", message.getRecipients(Message.RecipientType.BCC), record);
        record.setField("sentDate", message.getSentDate());
        record.setField("subject", message.getSubject());
        record.setField("size", message.getSize());

        // A message without a folder still gets both folder fields as typed null strings, so every
        // record carries the same folder columns.
        if (message.getFolder() != null) {
            record.setField("folderName", message.getFolder().getName());
            record.setField("folderFullName", message.getFolder().getFullName());
        } else {
            record.setFieldNull("folderName", FieldType.STRING);
            record.setFieldNull("folderFullName", FieldType.STRING);
        }

        record.setField("size", message.getSize());

        Flags flags = message.getFlags();
        if (flags != null) {
            record.setField("flagAnswered", flags.contains(Flags.Flag.ANSWERED));
            record.setField("flagDeleted", flags.contains(Flags.Flag.DELETED));
            record.setField("flagDraft", flags.contains(Flags.Flag.DRAFT));
            record.setField("flagFlagged", flags.contains(Flags.Flag.FLAGGED));
            record.setField("flagRecent", flags.contains(Flags.Flag.RECENT));
            record.setField("flagSeen", flags.contains(Flags.Flag.SEEN));
            record.setField("flagUser", flags.contains(Flags.Flag.USER));

            // Each user-defined flag is added under the one name userFlag, one call per flag.
            String[] userFlags = flags.getUserFlags();
            if (userFlags != null) {
                for (int i = 0; i < userFlags.length; i++) {
                    record.addField("userFlag", userFlags[i], true);
                }
            }
        }

        // Sender, MIME attributes, headers and body content are read only for MimeMessage
        // instances; other Message types get only the fields above.
        if (message instanceof MimeMessage) {
            MimeMessage mimeMessage = (MimeMessage) message;
            addAddress("sender", mimeMessage.getSender(), record);
            record.setField("receivedDate", mimeMessage.getReceivedDate());
            record.setField("contentType", mimeMessage.getContentType());
            record.setField("contentID", mimeMessage.getContentID());
            record.setField("contentLanguage", mimeMessage.getContentLanguage());
            record.setField("contentMD5", mimeMessage.getContentMD5());
            record.setField("disposition", mimeMessage.getDisposition());
            record.setField("encoding", mimeMessage.getEncoding());
            record.setField("fileName", mimeMessage.getFileName());
            record.setField("description", mimeMessage.getDescription());
            record.setField("messageID", mimeMessage.getMessageID());
            record.setField("messageNumber", mimeMessage.getMessageNumber());

            Enumeration<?> headers = mimeMessage.getAllHeaders();
            while (headers.hasMoreElements()) {
                Header header = (Header) headers.nextElement();
                // Header names are prefixed with "header", so Subject becomes headerSubject, and a
                // header that occurs twice is added twice.
                record.addField("header" + header.getName(), header.getValue(), true);
            }

            // getContent can return a Multipart, a String, a stream or another object depending on
            // the content type; addPartContent unpacks it.
            addPartContent(message, message.getContent(), record);
        }

        // The index moves only after the record is fully built, so an exception leaves it on the
        // message that failed.
        messageIndex = direction.nextMessage(messageIndex);

        return record;
    }

    /**
     * Walks the MIME tree depth first. A multipart adds its content type and recurses into each
     * body part in order, and each leaf adds five content fields. For example, a message holding a
     * text part and an attachment adds one multipartContentType and two sets of content fields, in
     * the same order as the parts.
     */
    private void addPartContent(Part part, Object content, Record record) throws MessagingException, IOException {
        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            record.addField("multipartContentType", multipart.getContentType(), true);
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                addPartContent(bodyPart, bodyPart.getContent(), record);
            }
        } else {
            record.addField("contentFileName", part.getFileName(), true);
            record.addField("contentContentType", part.getContentType(), true);
            record.addField("contentDisposition", part.getDisposition(), true);
            // JavaMail's getSize returns -1 when the size cannot be determined.
            record.addField("contentSize", Integer.valueOf(part.getSize()), true);
            record.addField("content", content, true);
        }
    }

    private void addAddresses(String field, Address[] addresses, Record record) {
        if (addresses != null) {
            for (int i = 0; i < addresses.length; i++) {
                addAddress(field, addresses[i], record);
            }
        }
    }

    /**
     * Every address adds three fields: the full text, the personal name and the bare address. A
     * null or non-internet address still adds all three, using null for the values it cannot
     * supply, so the three lists stay aligned entry for entry.
     */
    private static void addAddress(String field, Address address, Record record) {
        record.addField(field, address == null ? null : address.toString(), true);
        if (address instanceof InternetAddress) {
            InternetAddress internetAddress = (InternetAddress) address;
            record.addField(field + "Name", internetAddress.getPersonal(), true);
            record.addField(field + "Address", internetAddress.getAddress(), true);
        } else {
            record.addField(field + "Name", null, true);
            record.addField(field + "Address", null, true);
        }
    }

    /**
     * Sets one boolean field for each system flag and adds a userFlag entry for each user flag; a
     * null Flags adds nothing.
     */
    private static void addFlags(Flags flags, Record record) {
        if (flags != null) {
            record.setField("flagAnswered", flags.contains(Flags.Flag.ANSWERED));
            record.setField("flagDeleted", flags.contains(Flags.Flag.DELETED));
            record.setField("flagDraft", flags.contains(Flags.Flag.DRAFT));
            record.setField("flagFlagged", flags.contains(Flags.Flag.FLAGGED));
            record.setField("flagRecent", flags.contains(Flags.Flag.RECENT));
            record.setField("flagSeen", flags.contains(Flags.Flag.SEEN));
            record.setField("flagUser", flags.contains(Flags.Flag.USER));

            String[] userFlags = flags.getUserFlags();
            if (userFlags != null) {
                for (int i = 0; i < userFlags.length; i++) {
                    record.addField("userFlag", userFlags[i], true);
                }
            }
        }
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        exception.set(name + ".mailStore", mailStore);
        exception.set(name + ".host", host);
        exception.set(name + ".user", user);
        exception.set(name + ".store", store);
        exception.set(name + ".folder", folder);
        exception.set(name + ".folderName", folderName);
        exception.set(name + ".searchTerm", searchTerm);
        exception.set(name + ".direction", direction);
        // messageIndex is the index of the message that readImpl would read next, which is why it
        // is stored under the key nextMessage.
        exception.set(name + ".nextMessage", messageIndex);
        if (messages != null) {
            exception.set(name + ".messageCount", messages.length);
        }
        exception.set(name + ".debug", debug);
        return super.addExceptionProperties(exception);
    }

}
