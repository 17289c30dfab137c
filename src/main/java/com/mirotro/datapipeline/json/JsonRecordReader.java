/*
 * Turns a stream of JSON tokens into Records, one for each subtree that matches a registered
 * record break. nextNode pulls each token from the Jackson parser and keeps currentNode at the
 * current position in a path of JsonXmlNode objects. Scalars are held on field nodes, or on
 * element nodes under arrays. readImpl hands each token to currentState, the top of a stack of
 * State objects. FindRecordState walks down until a node matches a break; InitialCaptureState and
 * the Capture states then build the Record, and popping InitialCaptureState sets nextRecord, which
 * ends the read.
 */
package com.mirotro.datapipeline.json;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.json.JsonXmlNode;
import com.mirotro.datapipeline.xml.XmlRecordBreak;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonLocation;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class JsonRecordReader extends DataReader {

	private final JsonParser parser;
	private JsonXmlNode currentNode;
	private boolean debug;
	/**
	 * States below currentState; pushState saves the current one here and popState restores it, so
	 * the stack follows the open containers and fields.
	 */
	private final LinkedList<State> states = new LinkedList<State>();
	private State currentState = new FindRecordState();
	private final List<XmlRecordBreak> recordBreaks = new ArrayList<XmlRecordBreak>();
	/**
	 * Set only by InitialCaptureState.handlePop; readImpl clears it before each read and returns
	 * it once it is non-null.
	 */
	private Record nextRecord;
	private JsonToken currentToken;

	public JsonRecordReader(JsonParser parser) {
		this.parser = parser;
	}

	public JsonRecordReader(File file) {
		try {
			JsonFactory factory = createFactory();
			this.parser = factory.createJsonParser(file);
		} catch (Throwable t) {
			throw DataException.wrap(t).set("file", file);
		}
	}

	public JsonRecordReader(Reader reader) {
		try {
			JsonFactory factory = createFactory();
			this.parser = factory.createJsonParser(reader);
		} catch (Throwable t) {
			throw DataException.wrap(t).set("reader", reader);
		}
	}

	protected JsonFactory createFactory() {
		JsonFactory factory = new JsonFactory();
		// Lets input carry comments and single-quoted strings, neither of which strict JSON
		// allows.
		factory.enable(JsonParser.Feature.ALLOW_COMMENTS);
		factory.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
		return factory;
	}

	public boolean isDebug() {
		return debug;
	}

	public JsonRecordReader setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public JsonRecordReader addRecordBreak(String recordBreak) {
		recordBreaks.add(new XmlRecordBreak(recordBreak));
		return this;
	}

	/**
	 * True when any added break's location path matches the node; with no breaks added this is
	 * always false, so no record is ever captured and readImpl returns null once input ends.
	 */
	protected boolean isRecordBreak(JsonXmlNode node) {
		for (XmlRecordBreak recordBreak : recordBreaks) {
			if (recordBreak.getLocationPath().matchesElement(node)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void close() {
		try {
			parser.close();
		} catch (Throwable t) {
			throw exception(t);
		} finally {
			super.close();
		}
	}

	@Override
	protected Record readImpl() throws Throwable {
		try {
			// Cleared so a record from the previous call is not returned again.
			nextRecord = null;
			do {
				// End of input gives null, whether the reader is still searching or partway
				// through a capture.
				if (!nextNode()) {
					return null;
				}
				if (debug) {
					log.debug(currentNode + "  --  [" + currentState.getClass().getSimpleName() + "]  --  "
							+ currentToken);
				}

				currentState.handleEvent(currentNode);
			} while (nextRecord == null);
			return nextRecord;
		} catch (Throwable t) {
			throw DataException.wrap(t);
		}
	}

	protected boolean nextNode() throws DataException {
		try {
			currentToken = parser.nextToken();

			JsonXmlNode previousNode = currentNode;
			if (currentToken == null) {
				return false;
			}
			switch (currentToken) {
			case START_ARRAY:
				currentNode = newNode(currentNode, currentToken, "array", parser.getTokenLocation());
				break;

			case START_OBJECT:
				currentNode = newNode(currentNode, currentToken, "object", parser.getTokenLocation());
				break;

			case END_ARRAY:
			case END_OBJECT:
				currentNode = currentNode.getParent();
				// A closed container whose parent is a field node also ends that field, so the
				// position moves past the field and the container's state is popped here; the
				// state below then sees the end token and pops the field's state. In {"a":[1]} the
				// END_ARRAY pops the array's state here and the field's state when handled.
				if (currentNode != null && currentNode.getToken() == JsonToken.FIELD_NAME) {
					currentNode = currentNode.getParent();
					popState();
				}
				break;

			case FIELD_NAME:
				currentNode = newField(currentNode, currentToken, parser.getCurrentName(), parser.getTokenLocation());
				break;

			// previousNode still equals currentNode here, since nothing has changed it since the
			// token was read.
			case VALUE_TRUE:
				currentNode = newValue(previousNode, currentToken, true);
				break;

			case VALUE_FALSE:
				currentNode = newValue(previousNode, currentToken, false);
				break;

			case VALUE_NULL:
				currentNode = newValue(previousNode, currentToken, null);
				break;

			case VALUE_NUMBER_FLOAT:
				currentNode = newValue(previousNode, currentToken, parser.getDoubleValue());
				break;

			case VALUE_NUMBER_INT:
				currentNode = newValue(previousNode, currentToken, parser.getLongValue());
				break;

			case VALUE_STRING:
				currentNode = newValue(previousNode, currentToken, parser.getText());
				break;

			default:
				// The token is still passed to the current state, which may ignore it, pop or
				// throw.
				log.debug("  --unhandled JSON token: " + currentToken);
			}

			return true;
		} catch (Throwable t) {
			throw DataException.wrap(t);
		}
	}

	protected JsonXmlNode newNode(JsonXmlNode parent, JsonToken token, String name, JsonLocation location) {
		return new JsonXmlNode(parent, token, name, location);
	}

	protected JsonXmlNode newField(JsonXmlNode parent, JsonToken token, String name, JsonLocation location) {
		return new JsonXmlNode(parent, token, name, location);
	}

	/**
	 * Inside an array, a scalar becomes a new unnamed child node that holds the value and becomes
	 * currentNode. Elsewhere the value is stored on currentNode, normally a field node, and
	 * parent, which callers pass as that same node, is returned, so the position stays on the
	 * field until a state moves up.
	 */
	protected JsonXmlNode newValue(JsonXmlNode parent, JsonToken token, Object value) {
		if (currentNode.getToken() == JsonToken.START_ARRAY) {
			JsonXmlNode node = new JsonXmlNode(currentNode, token, null, parser.getTokenLocation());
			return node.setValue(value);
		} else {
			currentNode.setValue(value);
			return parent;
		}
	}

	private State pushState(State state) {
		states.push(currentState);
		return currentState = state;
	}

	/**
	 * The leaving state's handlePop runs before the one below is restored, which is how
	 * InitialCaptureState hands over its record.
	 */
	private State popState() {
		currentState.handlePop();
		currentState = states.pop();
		return currentState;
	}

	private abstract class State {
		public abstract void handleEvent(JsonXmlNode node);

		public void handlePop() {
		}
	}

	/**
	 * Fills one Field with the value after its name: a scalar ends the field at once, while an
	 * array or object pushes a capture state for the nested value.
	 */
	private class CaptureFieldState extends State {
		private final Field field;

		public CaptureFieldState(Field field) {
			this.field = field;
		}

		@Override
		public void handleEvent(JsonXmlNode node) {
			switch (currentToken) {
			case START_ARRAY:
				ArrayValue array = new ArrayValue();
				field.addValue(array);
				pushState(new CaptureArrayState(array));
				break;

			case START_OBJECT:
				Record record = new Record();
				field.addValue(record);
				pushState(new CaptureRecordState(record));
				break;

			case VALUE_TRUE:
			case VALUE_FALSE:
			case VALUE_NULL:
			case VALUE_NUMBER_FLOAT:
			case VALUE_NUMBER_INT:
			case VALUE_STRING:
				field.addValue(node.getValue());
				// Moves off the field node that held the scalar and ends the field.
				currentNode = currentNode.getParent();
				popState();
				break;

			case END_ARRAY:
			case END_OBJECT:
				// Reached after nextNode has already popped the nested value's state on its
				// closing token; this pop ends the field itself.
				popState();
				break;

			default:
				throw exception("unexpected JSON token").set("token", currentToken);
			}
		}
	}

	/**
	 * Appends each element to an ArrayValue, pushing a new state for each nested array or object.
	 */
	private class CaptureArrayState extends State {
		private final ArrayValue array;

		public CaptureArrayState(ArrayValue array) {
			this.array = array;
		}

		@Override
		public void handleEvent(JsonXmlNode node) {
			switch (currentToken) {
			case START_ARRAY:
				ArrayValue value = new ArrayValue();
				array.addValue(value);
				pushState(new CaptureArrayState(value));
				break;

			case START_OBJECT:
				Record record = new Record();
				array.addValue(record);
				pushState(new CaptureRecordState(record));
				break;

			case VALUE_TRUE:
			case VALUE_FALSE:
			case VALUE_NULL:
			case VALUE_NUMBER_FLOAT:
			case VALUE_NUMBER_INT:
			case VALUE_STRING:
				array.addValue(node.getValue());
				// Moves from the element node back to the array node.
				currentNode = currentNode.getParent();
				break;

			case END_ARRAY:
				// Needed for arrays nested in arrays; when the array is a field's value, nextNode
				// pops this state first and the field state handles END_ARRAY.
				popState();
				break;

			default:
				throw exception("unexpected JSON token").set("token", currentToken);
			}
		}
	}

	/**
	 * Adds one Field for each name in an object, named by the field node's local part, and hands
	 * each value to CaptureFieldState.
	 */
	private class CaptureRecordState extends State {
		public CaptureRecordState(Record record) {
			this.record = record;
		}

		private final Record record;

		@Override
		public void handleEvent(JsonXmlNode node) {
			switch (currentToken) {
			case FIELD_NAME:
				Field field = record.addField().setName(node.getName().getLocalPart());
				pushState(new CaptureFieldState(field));
				break;

			case END_OBJECT:
				// Only reached for objects not directly under a field, such as array elements;
				// nextNode pops this state when the object is a field's value.
				popState();
				break;

			default:
				throw exception("unexpected JSON token").set("token", currentToken);
			}
		}
	}

	/**
	 * Entered just after the break node's own token, so it sees the node's contents; it gathers
	 * them into one Record and publishes it when popped.
	 */
	private class InitialCaptureState extends State {
		private final Record record = new Record();

		@Override
		public void handleEvent(JsonXmlNode node) {
			switch (currentToken) {
			case START_ARRAY:
				ArrayValue array = new ArrayValue();
				record.setField(findFieldName(node, "array"), array);
				pushState(new CaptureArrayState(array));
				break;

			case START_OBJECT:
				// An object inside an array becomes a child Record appended to an array field;
				// otherwise its fields go straight into this record. For {"items":[{"x":1}]} with
				// a break on the array node, each object lands in the items field's array.
				if (node.getParent() != null && node.getParent().getToken() == JsonToken.START_ARRAY) {
					Record childRecord = new Record();
					Field field = record.getField(findFieldName(node, "array"), true);
					field.getValueAsArray(true).addValue(childRecord);
					pushState(new CaptureRecordState(childRecord));
				} else {
					pushState(new CaptureRecordState(record));
				}
				break;

			case FIELD_NAME:
				Field field = record.addField().setName(node.getName().getLocalPart());
				pushState(new CaptureFieldState(field));
				break;

			case VALUE_TRUE:
			case VALUE_FALSE:
			case VALUE_NULL:
			case VALUE_NUMBER_FLOAT:
			case VALUE_NUMBER_INT:
			case VALUE_STRING:
				// Array element scalars and a field's scalar go into a field named for the nearest
				// enclosing field, else "value".
				record.addField(findFieldName(node, "value"), node.getValue(), true);
				currentNode = currentNode.getParent();
				// Element scalars and scalars with no parent keep the capture open; a field's
				// scalar completes the captured field, so control falls through to pop and publish
				// the record.
				if (node.getParent() == null || node.getParent().getToken() == JsonToken.START_ARRAY) {
					break;
				}
				// Fall Through.

			default:
				// Any other token, such as the end of the captured container, closes the capture.
				popState();
			}
		}

		/**
		 * Walks up to the nearest field node and returns defaultName when there is none.
		 */
		private String findFieldName(JsonXmlNode node, String defaultName) {
			while (node != null && node.getToken() != JsonToken.FIELD_NAME) {
				node = node.getParent();
			}
			return node == null ? defaultName : node.getName().getLocalPart();
		}

		@Override
		public void handlePop() {
			// Publishing the record here stops readImpl's loop after the current token.
			nextRecord = record;
		}
	}

	/**
	 * Skips through input, pushing one search state per container or field so that later pops stay
	 * balanced, and starts a capture at a node that matches a break.
	 */
	private class FindRecordState extends State {
		@Override
		public void handleEvent(JsonXmlNode node) {

			switch (currentToken) {
			case START_ARRAY:
			case START_OBJECT:
			case FIELD_NAME:
				if (isRecordBreak(node)) {
					pushState(new InitialCaptureState());
				} else {
					pushState(new FindRecordState());
				}
				break;

			case VALUE_TRUE:
			case VALUE_FALSE:
			case VALUE_NULL:
			case VALUE_NUMBER_FLOAT:
			case VALUE_NUMBER_INT:
			case VALUE_STRING:
				// A field's scalar is stored on the field node, so leaving it ends the field.
				if (currentNode.getToken() == JsonToken.FIELD_NAME) {
					popState();
				}
				currentNode = currentNode.getParent();
				break;

			case END_ARRAY:
			case END_OBJECT:
				// Ends a container not directly under a field, or, once nextNode has popped the
				// container's state, the field holding it.
				popState();
				break;

			default:
			}
		}
	}

	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception.set(name + ".currentNode", currentNode);
		exception.set(name + ".debug", debug);
		exception.set(name + ".states", states);
		exception.set(name + ".currentState", currentState);
		exception.set(name + ".nextRecord", nextRecord);
		exception.set(name + ".currentNode", currentNode);
		exception.set(name + ".recordBreaks", recordBreaks);
		return super.addExceptionProperties(exception);
	}
}
