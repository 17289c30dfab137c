/*
 * Parses XML with StAX into a Record tree: each element becomes a Record with its attributes as
 * "@name" fields, its text as a "$text" field and its children as fields named after them.
 * readRoot feeds every event to currentState; a START_ELEMENT pushes a RecordState for the child
 * and its END_ELEMENT pops back, so stateStack mirrors the element nesting. Options must be set
 * before readRoot, and readRoot closes the reader, so an instance reads one document.
 */
package com.mirotro.datapipeline.internal.xml;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.ValueNode;
import com.mirotro.datapipeline.internal.lang.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlDocumentReader {

    private final XMLStreamReader reader;

    // the file stream the file constructor opens; the stream reader does not close it
    private FileInputStream input;

    /**
     * When true, text pieces that Util.isNotEmpty rejects are dropped unless the element already
     * has text.
     */
    private boolean ignoreEmptyText = true;

    /**
     * When true, an element with no fields becomes a null, and one holding only text becomes that
     * text, instead of a nested Record.
     */
    private boolean mapTextRecordsToFields = true;

    /**
     * When true, readRoot returns a Record with one field named after the root element; when false
     * it returns the root element's Record itself.
     */
    private boolean createSyntheticRoot = true;

    /**
     * Holds the suspended parent states; currentState itself is not on the stack.
     */
    private final LinkedList<State> stateStack = new LinkedList<>();

    private final InitialState initialState = new InitialState();

    private State currentState = initialState;

    public XmlDocumentReader(XMLStreamReader reader) {
        this.reader = reader;
    }

    public XmlDocumentReader(File file) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // External entities are turned off, so the parser does not load entity content from
            // outside the document.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            input = new FileInputStream(file);
            this.reader = factory.createXMLStreamReader(input);
        } catch (Throwable e) {
            // If the file opened but a later step threw, the stream is closed here; a close
            // failure is kept as suppressed on the original error.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException closeFailure) {
                    e.addSuppressed(closeFailure);
                }
            }
            throw DataException.wrap(e).set("file", file);
        }
    }

    public XmlDocumentReader(Reader reader) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The caller keeps ownership of the Reader: close() closes only the stream reader,
            // which leaves the underlying Reader open.
            this.reader = factory.createXMLStreamReader(reader);
        } catch (Throwable e) {
            throw DataException.wrap(e);
        }
    }

    public void close() {
        try {
            reader.close();
            if (input != null) {
                input.close();
            }
        } catch (XMLStreamException | IOException e) {
            throw DataException.wrap(e);
        }
    }

    public boolean isIgnoreEmptyText() {
        return ignoreEmptyText;
    }

    public XmlDocumentReader setIgnoreEmptyText(boolean ignoreEmptyText) {
        this.ignoreEmptyText = ignoreEmptyText;
        return this;
    }

    public boolean isMapTextRecordsToFields() {
        return mapTextRecordsToFields;
    }

    public XmlDocumentReader setMapTextRecordsToFields(boolean mapTextRecordsToFields) {
        this.mapTextRecordsToFields = mapTextRecordsToFields;
        return this;
    }

    public boolean isCreateSyntheticRoot() {
        return createSyntheticRoot;
    }

    public XmlDocumentReader setCreateSyntheticRoot(boolean createSyntheticRoot) {
        this.createSyntheticRoot = createSyntheticRoot;
        return this;
    }

    public ValueNode<?> readRoot() {
        try {
            while (reader.hasNext()) {
                int eventType = reader.next();
                currentState.handleEvent(eventType, reader);
            }
            return initialState.root;
        } catch (Throwable e) {
            throw DataException.wrap(e);
        } finally {
            // The reader and any file stream are closed whether parsing succeeded or threw; root
            // stays null if the document had no element.
            close();
        }
    }

    private State pushState(State state) {
        stateStack.push(currentState);
        currentState = state;
        return currentState;
    }

    private State popState() {
        currentState = stateStack.pop();
        return currentState;
    }

    private static void addAttributes(Record record, XMLStreamReader reader) {
        for (int i=0; i<reader.getAttributeCount(); i++) {
            // Only the local part of each attribute name is used, so a namespace prefix is
            // dropped: xml:lang becomes field "@lang".
            record.addField("@" + reader.getAttributeName(i).getLocalPart(), reader.getAttributeValue(i));
        }
    }

    private interface State {
        void handleEvent(int eventType, XMLStreamReader reader);
    }

    private class InitialState implements State {

        /**
         * Null until the first START_ELEMENT; this is what readRoot returns.
         */
        private Record root;

        public void handleEvent(int eventType, XMLStreamReader reader) {
            switch (eventType) {
                case XMLStreamReader.START_ELEMENT: {
                    Record record = new Record();
                    addAttributes(record, reader);

                    if (createSyntheticRoot) {
                        root = new Record();
                        // For <order id="7">, root becomes {order: {@id: "7"}}, and the
                        // RecordState keeps the order field so it can be collapsed later.
                        Field field = root.addField(reader.getName().getLocalPart(), record, true);
                        pushState(new RecordState(record, field));
                    } else {
                        root = record;
                        pushState(new RecordState(record, null));
                    }
                    break;
                }

                case XMLStreamReader.END_ELEMENT: {
                    popState();
                    break;
                }
            }
        }

    }

    private class RecordState implements State {

        private Record record;

        // the field that holds this record (null for a non-synthetic root);
        // on the end element it is set to null or to the element's text
        private Field field;

        public RecordState(Record record, Field field) {
            this.record = record;
            this.field = field;
        }

        @Override
        public void handleEvent(int eventType, XMLStreamReader reader) {
            switch (eventType) {
                case XMLStreamReader.START_ELEMENT: {
                    Record newChildRecord = new Record();
                    addAttributes(newChildRecord, reader);

                    // The end-element branch treats an array field as having this element's record
                    // as its last item.
                    Field newField = record.addField(reader.getName().getLocalPart(), newChildRecord, true);

                    pushState(new RecordState(newChildRecord, newField));
                    break;
                }

                case XMLStreamReader.END_ELEMENT: {
                    if (mapTextRecordsToFields && field != null) {
                        // No attributes, children or kept text: <br/> gives a null UNDEFINED value
                        // in place of the empty Record.
                        if (record.getFieldCount() == 0) {
                            if (field.isArray()) {
                                // For repeated elements the field is an array and this element is
                                // its last item, so only that slot changes.
                                field.getValueAsArray().setNull(field.getValueAsArray().size() - 1, FieldType.UNDEFINED);
                            } else {
                                field.setNull(FieldType.UNDEFINED);
                            }
                        } else if (record.getFieldCount() == 1) {
                            Field textField = record.getField(0);
                            if (Util.matches(textField.getName(), "$text")) {
                                if (field.isArray()) {
                                    ArrayValue array = field.getValueAsArray();
                                    array.setValue(array.size() - 1, textField.getValue());
                                } else {
                                    field.setValue(textField.getValue());
                                }
                            }
                        }
                    }
                    popState();
                    break;
                }

                case XMLStreamReader.CDATA:
                case XMLStreamReader.CHARACTERS: {
                    String text = reader.getText();
                    // Text that Util.isNotEmpty rejects creates no $text field here, so it cannot
                    // stop the element from collapsing; once the field exists such a piece is joined.
                    if (ignoreEmptyText && !Util.isNotEmpty(text) && record.getField("$text") == null) {
                        break;
                    }
                    // StAX may split one text run into several events, and text around child
                    // elements also lands here, so pieces are concatenated: <p>a<b/>c</p> gives
                    // $text "ac".
                    Field textField = record.getField("$text", true);
                    if (textField.isNull()) {
                        textField.setValue(text);
                    } else {
                        textField.setValue(textField.getValueAsString() + text);
                    }
                    break;
                }

            }
        }

    }

}
