/*
 * Reads XML with a StAX pull parser and turns each element that matches a configured record-break
 * path into a Record. readImpl pulls events one at a time, and updateCurrentNode keeps a chain of
 * XmlNode parent links that mirrors the open elements. The current State then handles each event.
 * States sit on a stack that is pushed on every start element and popped on every end element.
 * FindRecordState walks the document until an element matches a break. InitialCaptureRecordState
 * and CaptureRecordState then build the record and nested child Records, and the finished record
 * is handed back through nextRecord when the break element closes.
 */
package com.mirotro.datapipeline.xml;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Util;
import com.mirotro.datapipeline.internal.xpath.Attribute;
import com.mirotro.datapipeline.internal.xpath.XmlNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlRecordReader extends DataReader {

	/**
	 * Either the reader passed in or one built by a constructor; close() closes it.
	 */
	private final XMLStreamReader streamReader;

	/**
	 * Innermost open node: each start event makes a child linked to it, and each end event moves
	 * back to its parent.
	 */
	private XmlNode currentNode;
	private boolean ignoreEmptyText = true;
	private boolean mapTextRecordsToFields = true;
	private boolean debug;
	private boolean addTextToParent;
	private boolean ignoreNamespaces = true;

	/**
	 * One saved State per element entered, so the stack depth follows the element depth.
	 */
	private final LinkedList<State> states = new LinkedList<>();
	/**
	 * Starts by searching at document level.
	 */
	private State currentState = new FindRecordState();

	private final List<XmlRecordBreak> recordBreaks = new ArrayList<>();

	/**
	 * Cleared at the start of each readImpl call and set only when a break element ends; a
	 * non-null value tells readImpl to return.
	 */
	private Record nextRecord;

	/**
	 * States read this field rather than a parameter, so handleEvent is only meaningful right
	 * after updateCurrentNode has stored the event.
	 */
	private int eventType;

	public XmlRecordReader(final XMLStreamReader streamReader) {
		this.streamReader =  streamReader;
	}
	
	public XmlRecordReader(final File file) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Stops entity references to outside resources from being resolved while parsing.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            streamReader = factory.createXMLStreamReader(new FileInputStream(file));
        } catch (Throwable e) {
            throw DataException.wrap(e).set("file", file);
        }
    }
    
    public XmlRecordReader(final Reader reader) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            streamReader = factory.createXMLStreamReader(reader);
        } catch (Throwable e) {
            throw DataException.wrap(e);
        }
    }

	public boolean isDebug() {
		return debug;
	}

	public XmlRecordReader setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public boolean isAddTextToParent() {
		return addTextToParent;
	}

	/**
	 * If set, text is added to parent node as well as to current node. Default is
	 * <code>false</code>.
	 */
	public XmlRecordReader setAddTextToParent(boolean addTextToParent) {
		this.addTextToParent = addTextToParent;
		return this;
	}

	public boolean isIgnoreNamespaces() {
		return ignoreNamespaces;
	}

	public XmlRecordReader setIgnoreNamespaces(boolean ignoreNamespaces) {
		// Only true is accepted; false throws before any field changes.
		if (!ignoreNamespaces) {
			throw new UnsupportedOperationException("unable to handle namespaces in XPath 1.0");
		}
		assertNotOpened();
		this.ignoreNamespaces = ignoreNamespaces;
		return this;
	}

	/**
	 * Any element matching any added break starts a record; with none added, readImpl reads to the
	 * end and returns null.
	 */
	public XmlRecordReader addRecordBreak(final String path) {
		recordBreaks.add(new XmlRecordBreak(path));
		return this;
	}

	protected boolean isRecordBreak(final XmlNode node) {
		for (XmlRecordBreak recordBreak : recordBreaks) {
			if (recordBreak.getLocationPath().matchesElement(node)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void close() {
	    // The finally block lets super.close run even when closing the stream fails.
	    try {
	        streamReader.close();
        } catch (XMLStreamException e) {
            throw exception(e);
        } finally {
            super.close();
        }
	}

	public boolean isIgnoreEmptyText() {
		return ignoreEmptyText;
	}

	public XmlRecordReader setIgnoreEmptyText(boolean ignoreEmptyText) {
		this.ignoreEmptyText = ignoreEmptyText;
		return this;
	}

	public boolean isMapTextRecordsToFields() {
		return mapTextRecordsToFields;
	}

	public XmlRecordReader setMapTextRecordsToFields(boolean mapTextRecordsToFields) {
		this.mapTextRecordsToFields = mapTextRecordsToFields;
		return this;
	}

	@Override
	protected Record readImpl() throws Throwable {
        try {
            nextRecord = null;
            while (streamReader.hasNext()) {
                updateCurrentNode();
                // Text events whose node text Util.isEmpty reports empty are dropped here, before
                // logging or any state sees them.
                if ((eventType == XMLStreamConstants.CHARACTERS || eventType == XMLStreamConstants.CDATA) //
                    && Util.isEmpty(currentNode.getText())) {
                    continue;
                }
                if (debug) {
                    log.debug(currentNode);
                }
                currentState.handleEvent(currentNode);
                // Returns as soon as a break element closes; the stream stays just past that end
                // element, so the next call resumes there.
                if (nextRecord != null) {
                    return nextRecord;
                }
            }
            return null;
        } catch (Throwable e) {
            throw DataException.wrap(e);
        }
	}

	protected void updateCurrentNode() throws DataException {
	    try {
	        eventType = streamReader.next();
	        switch (eventType) {
	            case XMLStreamConstants.START_ELEMENT:
	            case XMLStreamConstants.START_DOCUMENT:
	                // START_DOCUMENT also makes a node, so the root element's node has a document
	                // node as parent.
	                currentNode = new XmlNode(currentNode, streamReader, ignoreNamespaces);
	                break;
	            case XMLStreamConstants.END_ELEMENT:
	            case XMLStreamConstants.END_DOCUMENT:
	                // Guards an end event that arrives with no open node.
	                if (currentNode != null) {
	                    currentNode = currentNode.getParent();
	                }
	                break;
	            case XMLStreamConstants.PROCESSING_INSTRUCTION:
	            case XMLStreamConstants.COMMENT:
	            case XMLStreamConstants.SPACE:
	            case XMLStreamConstants.DTD:
	                // ignore
	                break;
	            case XMLStreamConstants.CHARACTERS:
	            case XMLStreamConstants.CDATA:
	                currentNode.addText(streamReader.getText(), addTextToParent);
	                break;
	            default:
	                // Any other event type is logged and skipped.
	                DataEndpoint.log.debug("  --unhandled Event Type: " + eventType);
	        }
	        
        } catch (Throwable e) {
            throw DataException.wrap(e);
        }
	}

	private interface State {
		public void handleEvent(final XmlNode node);
	}

	/**
	 * A FindRecordState is pushed even for elements that don't match, so each end element pops
	 * exactly what its start pushed. For <a><b/></a> with a break on b, start a pushes a
	 * FindRecordState, start b pushes InitialCaptureRecordState, end b pops back and sets the
	 * record, and end a pops to the top.
	 */
	private class FindRecordState implements State {
		@Override
		public void handleEvent(final XmlNode node) {
			switch (eventType) {
				case XMLStreamConstants.START_ELEMENT:
					if (isRecordBreak(node)) {
						pushState(new InitialCaptureRecordState(node));
					} else {
						pushState(new FindRecordState());
					}
					break;

				case XMLStreamConstants.END_ELEMENT:
					popState();
					break;

				default:
					// ignore
			}
		}
	}

	private static void addAttributes(final Record record, final XmlNode node) {
		for (Attribute attribute : node.getAttributes()) {
			record.addField("@" + attribute.getName().getLocalPart() //
					, attribute.getValue());
		}
	}

	private class InitialCaptureRecordState implements State {
		/**
		 * Breaks are not checked below this state, so a matching element inside a record is
		 * captured as an ordinary child field.
		 */
		private final Record record = new Record();

		// The break element's attributes are copied once, as it starts, so an empty element
		// keeps them and text split into several events does not repeat them.
		InitialCaptureRecordState(final XmlNode node) {
			addAttributes(record, node);
		}

		@Override
		public void handleEvent(final XmlNode node) {
			switch (eventType) {
				case XMLStreamConstants.START_ELEMENT:
					// Each child element becomes a nested Record stored under its local name.
					// CaptureRecordState later checks whether the returned field is an array and,
					// if so, edits its last element.
					final Record innerRecord = new Record();
					addAttributes(innerRecord, node);
					final Field parentField = record.addField(node.getName().getLocalPart() //
							, innerRecord //
							, true);
					pushState(new CaptureRecordState(innerRecord, parentField));
					return;

				case XMLStreamConstants.END_ELEMENT:
					popState();
					// The pop happens first, so the enclosing FindRecordState is current again
					// when readImpl returns this record.
					nextRecord = record;
					break;

				case XMLStreamConstants.CDATA:
				case XMLStreamConstants.CHARACTERS:
					// Text directly inside the break element is stored under the break element's
					// own name, so <item id="1">abc</item> gives @id=1 and item=abc.
					record.setField(node.getName().getLocalPart(), node.getText());
					return;

				default:
					// ignore
			}
		}
	}

	/**
	 * Holds the nested Record for one element below the break, plus the parent's field that refers
	 * to it.
	 */
	private class CaptureRecordState implements State {
		private Record record;
		private Field field;

		public CaptureRecordState(Record record, Field field) {
			this.record = record;
			this.field = field;
		}

		@Override
		public void handleEvent(final XmlNode node) {
			switch (eventType) {
				case XMLStreamConstants.START_ELEMENT:
					final Record newRecord = new Record();
					addAttributes(newRecord, node);
					// At START_ELEMENT the stream reader is on the same element that node was
					// built from.
					final Field newField = record.addField(streamReader.getName().getLocalPart() //
							, newRecord //
							, true);
					pushState(new CaptureRecordState(newRecord, newField));
					return;

				case XMLStreamConstants.END_ELEMENT:
					// Collapses simple elements. A child with no fields becomes an UNDEFINED null,
					// and one whose only field matches $text becomes that text. For example,
					// <price>5</price> yields price="5", while <price cur="x">5</price> stays a
					// record with @cur and $text.
					if (mapTextRecordsToFields) {
						if (record.getFieldCount() == 0) {
							if (field.isArray()) {
								// size() - 1 is the entry for the element that just ended.
								field.getValueAsArray().setNull(field.getValueAsArray().size() - 1, FieldType.UNDEFINED);
							} else {
								field.setNull(FieldType.UNDEFINED);
							}
						} else if (record.getFieldCount() == 1) {
							final Field firstField = record.getField(0);
							if (Util.matches(firstField.getName(), "$text")) {
								if (field.isArray()) {
									final ArrayValue fieldsArray = field.getValueAsArray();
									fieldsArray.setValue(fieldsArray.size() - 1, firstField.getValue());

								} else {
									field.setValue(firstField.getValue());
								}
							}
						}
					}
					// Pops only after the collapse, so the parent state handles the next event.
					popState();
					break;

				case XMLStreamConstants.CDATA:
				case XMLStreamConstants.CHARACTERS:
					final String text = node.getText();
					if (!ignoreEmptyText || Util.isNotEmpty(text)) {
						Field textField = record.getField("$text", true);
						if (textField.isNull()) {
							textField.setValue(text);
						} else {
							// multiple character events in one element: the later text replaces the earlier
                            textField.setValue(text);
						}
					}
					return;

				default:
					// ignore
			}
		}
	}

	/**
	 * Saves the running state and installs the new one; every push must be matched by a later
	 * popState.
	 */
	private State pushState(final State state) {
		states.push(currentState);
		currentState = state;
		return currentState;
	}

	private State popState() {
		// LinkedList.pop throws NoSuchElementException if more ends arrive than starts were
		// pushed.
		currentState = states.pop();
		return currentState;
	}

    @Override
    public DataException addExceptionProperties(DataException e) {
        // Settings and parse state are attached under this reader's name, so a failure report
        // shows which node and state were active.
        e.set(name + ".currentNode", currentNode);
        e.set(name + ".ignoreEmptyText", ignoreEmptyText);
        e.set(name + ".mapTextRecordsToFields", mapTextRecordsToFields);
        e.set(name + ".debug", debug);
        e.set(name + ".addTextToParent", addTextToParent);
        e.set(name + ".ignoreNamespaces", ignoreNamespaces);
        e.set(name + ".states", states);
        e.set(name + ".currentState", currentState);
        e.set(name + ".nextRecord", nextRecord);
        e.set(name + ".eventType", eventType);
        e.set(name + ".recordBreaks", recordBreaks);
        return super.addExceptionProperties(e);
    }

}
