/*
 * Parses and represents a path into nested record data, such as a.b[2]['c d'], as an ordered list
 * of name and index segments, then walks a Record along that list. parse hands the text to
 * FieldPathParser, which reads a leading name or bracket and then repeated '.name' or '[...]'
 * parts; fromName, name and index append segments directly in code. findNode steps through the
 * segments one at a time, unwrapping each Field to its value. When create is set, it fills unset
 * fields and null single values with the Record or ArrayValue that the next segment needs.
 * getField, getValueNode and getValue narrow the node it finds, while contains and containsField
 * only walk and test without creating anything.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.core.Node.NodeType;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.ArrayList;
import java.util.List;

public class FieldPath {

    /**
     * Any failure while parsing is wrapped with the expression attached, including the
     * constructor's empty check, a bad character, a missing bracket or a bad integer. Because
     * matchPath loops until EOF, every character must be consumed, or one of the match calls
     * throws.
     */
    public static FieldPath parse(String fieldPathExpression) {
        try {
            return new FieldPathParser(fieldPathExpression).matchPath();

        } catch (Throwable t) {
            throw DataException.wrap(t).set("fieldPathExpression", fieldPathExpression);
        }
    }

    /**
     * Builds a one-segment path without parsing, so dots, brackets or quotes in the name are kept
     * literally as part of a single name.
     */
    public static FieldPath fromName(String name) {
        return new FieldPath()
            .name(name);
    }

    /**
     * Order is the walk order from the root record; equals and hashCode depend only on this list,
     * and an empty list makes findNode, contains and containsField throw.
     */
    private final List<Segment> segments = new ArrayList<Segment>();

    /**
     * Mutates this path and returns it for chaining; because hashCode follows the list, a path
     * must not be extended while it is stored as a hash key.
     */
    private FieldPath addSegment(Segment segment) {
        segments.add(segment);
        return this;
    }

    public FieldPath name(String name) {
        return addSegment(new NameSegment(name));
    }

    public FieldPath index(int index) {
        return addSegment(new IndexSegment(index));
    }

    /**
     * True only for exactly one segment of either kind, e.g. "a" or "[0]", and false for "a.b" or
     * "a[0]".
     */
    public boolean isTabular() {
        return segments.size() == 1;
    }

    /**
     * A path ending in an array element, such as "a[0]" where a holds an array, resolves to a
     * value node rather than a Field, so it lands in the "not a field" branch. findNode itself may
     * already have thrown when required is true.
     */
    public Field getField(Record record, boolean create, boolean required) {
        Node node = findNode(record, create, required);
        if (node == null) {
            if (required) {
                throw new DataException("unknown field [" + this + "]")
                    .setFieldName(this.toString())
                    .setRecord(record);
            } else {
                return null;
            }
        }
        if (node.getNodeType() == NodeType.FIELD) {
            return (Field) node;
        }
        if (required) {
            throw new DataException("node is not a field")
                .set("node", node)
                .set("node.nodeType", node == null ? null : node.getNodeType())
                .setRecord(record)
                .set("create", create)
                .set("fieldPath", this);
        } else {
            return null;
        }
    }

    /**
     * Accepts a value node as found, or unwraps a Field to its value node, so both "a" and "a[0]"
     * can succeed here where getField would reject the second.
     */
    public ValueNode<?> getValueNode(Record record, boolean create, boolean required) {
        Node node = findNode(record, create, required);
        if (node == null) {
            if (required) {
                throw new DataException("unknown field/path [" + this + "]")
                    .setFieldName(this.toString())
                    .setRecord(record);
            } else {
                return null;
            }
        }
        if (node.isValueNode()) {
            return (ValueNode<?>) node;
        }
        if (node.getNodeType() == NodeType.FIELD) {
            return ((Field) node).getValueNode();
        }
        if (required) {
            throw new DataException("node is not a ValueNode")
                .set("node", node)
                .set("node.nodeType", node == null ? null : node.getNodeType())
                .setRecord(record)
                .set("create", create)
                .set("fieldPath", this);
        } else {
            return null;
        }
    }

    /**
     * A null result does not by itself tell a missing path, allowed when required is false, apart
     * from a node whose getValue returns null.
     */
    public Object getValue(Record record, boolean create, boolean required) {
        ValueNode<?> valueNode = getValueNode(record, create, required);
        if (valueNode == null) {
            return null;
        }
        return valueNode.getValue();
    }

    private Node findNode(Record record, boolean create, boolean required) {
        if (segments.size() == 0) {
            throw new DataException("no segments added")
                .setRecord(record)
                .set("create", create);
        }

        // The walk starts at the record itself, which is why each segment's getNode must accept a
        // Record as well as a Field.
        Node node = record;
        try {
            for (Segment segment : segments) {
                if (node.getNodeType() == NodeType.FIELD) {
                    Field field = (Field)node;

                    // An unset field is given the container type of the current segment, a Record
                    // for a name or an ArrayValue for an index, so that segment can then descend
                    // into it; without create, the walk ends with null.
                    if (field.isValueNotSet()) {
                        if (!create) {
                            return null;
                        }
                        field.setValue(segment.createNode());
                    }

                    node = field.getValueNode();
                }

                // A null single value cannot hold children, so with create it is swapped for a new
                // container in its parent's slot. A non-null value is never overwritten. Example:
                // record {a: null}, path "a.b", create set: field a holds a null SingleValue, a
                // new Record replaces it in field a, and the name segment b then creates field b
                // in that Record.
                if (node.getNodeType() == NodeType.SINGLE_VALUE && create) {
                    SingleValue value = (SingleValue) node;
                    if (value.isNotNull()) {
                        if (required) {
                            throw new DataException("segment cannot be applied to value")
                                .set("segment", segment)
                                .set("value", value);
                        } else {
                            return null;
                        }
                    }
                    Node newNode = segment.createNode();
                    Node parentNode = value.getParentNode();
                    if (parentNode.getNodeType() == NodeType.FIELD) {
                        Field field = (Field) parentNode;
                        field.setValue(newNode);

                    } else if (parentNode.getNodeType() == NodeType.ARRAY) {
                        ArrayValue arrayValue = (ArrayValue) parentNode;
                        // The replacement goes into the array slot that indexOfNode reports for
                        // the old value.
                        int index = arrayValue.indexOfNode(value);
                        arrayValue.setValue(index, newNode);

                    } else {
                        if (required) {
                            throw new DataException("cannot add new node to parent; parent is not a field or array")
                                .set("parentNode", parentNode)
                                .set("newNode", newNode)
                                .set("segment", segment)
                                .set("value", value);
                        } else {
                            return null;
                        }
                    }
                    node = newNode;
                }
                // Descends one step; a null result stops the loop and is returned as is, leaving
                // the caller to decide between throwing and returning null.
                node = segment.getNode(node, create, required);
                if (node == null) {
                    break;
                }
            }
        } catch (Throwable t) {
            // Every failure, including the DataExceptions thrown above, is rethrown with the
            // current node, record and path attached.
            throw DataException.wrap(t)
                .set("node", node)
                .set("node.nodeType", node == null ? null : node.getNodeType())
                .setRecord(record)
                .set("create", create)
                .set("fieldPath", this);
        }

        return node;
    }

    /**
     * A read-only walk: it passes create and required as false, so no fields are added and a
     * missing name or index yields null instead of an exception. It reports true only when the
     * final node is a Field.
     */
    public boolean containsField(Record record) {
        if (segments.size() == 0) {
            throw new DataException("no segments added")
                .setRecord(record);
        }

        Node node = record;
        for (Segment segment : segments) {
            // A single value has no children, so any further segment cannot match.
            if (node.getNodeType() == NodeType.SINGLE_VALUE) {
                return false;
            }
            node = segment.getNode(node, false, false);
            if (node == null) {
                return false;
            }
        }
        return node.getNodeType() == NodeType.FIELD;
    }

    /**
     * Uses the same walk as containsField but accepts any final node, so "a[0]" on an array-valued
     * field a counts as present here.
     */
    public boolean contains(Record record) {
        if (segments.size() == 0) {
            throw new DataException("no segments added")
                .setRecord(record);
        }

        Node node = record;
        for (Segment segment : segments) {
            if (node.getNodeType() == NodeType.SINGLE_VALUE) {
                return false;
            }
            node = segment.getNode(node, false, false);
            if (node == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the last segment's name or the digits of its index, e.g. "a.b[3]" gives "3"; an
     * empty path gives null.
     */
    public String getSimpleName() {
        if (segments.size() > 0) {
            return segments.get(segments.size()-1).getSimpleName();
        } else {
            return null;
        }
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }

    /**
     * Because NameSegment.equals tests instanceof NameSegment, a name segment and a named index
     * segment compare by name alone, so "a.b" equals "a['b']" and both hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldPath)) {
            return false;
        }
        if (!Util.equals(((FieldPath) obj).segments, this.segments)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        String s = "";
        int count = segments.size();

        if (count > 0) {
            s += segments.get(0).toString();
        }
        for (int index = 1; index < count; index++) {
            Segment segment = segments.get(index);
            s += segment.getSeparator();
            s += segment.toString();
        }

        return s;
    }


    /**
     * One step of a path: getNode descends from a node, createNode supplies the empty container
     * this step expects to descend into, and getSeparator is used by toString.
     */
    static abstract class Segment {

        public abstract Node getNode(Node node, boolean create, boolean required);
        public abstract Node createNode();
        public abstract String getSeparator();
        public abstract String getSimpleName();

    }

    static class NameSegment extends Segment {

        protected final String name;

        public NameSegment(String name) {
            this.name = name;
        }

        @Override
        public Node getNode(Node node, boolean create, boolean required) {
            if (node.getNodeType() == NodeType.FIELD) {
                node = ((Field)node).getValueNode();
            }
            if (node == null) {
                return null;
            }
            if (node.getNodeType() == NodeType.RECORD) {
                Record valueNode = (Record) node;
                // With create, the record is asked for the field by name with create set.
                // Otherwise indexOfField is called with required, and a negative index means the
                // name is absent.
                if (create) {
                    return valueNode.getField(name, create);

                } else {
                    int index = valueNode.indexOfField(name, required);
                    if (index < 0) {
                        return null;
                    }
                    return valueNode.getField(index);
                }
            }
            return null;
        }

        @Override
        public Node createNode() {
            // A name step needs a Record to look up fields in, so findNode uses this when it has
            // to fill an unset or null value.
            return new Record();
        }

        @Override
        public String getSeparator() {
            return ".";
        }

        @Override
        public String getSimpleName() {
            return name;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof NameSegment)) {
                return false;
            }
            if (!Util.equals(((NameSegment)obj).name, this.name)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * The bracketed ['name'] form parsed from a quoted string inside brackets. Lookup is inherited
     * from NameSegment; only printing differs, with no "." separator and quotes written around the
     * name.
     */
    static class NamedIndexSegment extends NameSegment {

        public NamedIndexSegment(String name) {
            super(name);
        }

        @Override
        public String toString() {
            return "['" + name + "']";
        }

        @Override
        public String getSeparator() {
            return "";
        }

    }

    static class IndexSegment extends Segment {

        protected final int index;

        public IndexSegment(int index) {
            this.index = index;
        }

        @Override
        public Node getNode(Node node, boolean create, boolean required) {
            if (node.getNodeType() == NodeType.FIELD) {
                node = ((Field)node).getValueNode();
            }
            if (node == null) {
                return null;
            }

            // Size the container must reach: index i needs i+1 entries and a negative index -k
            // needs k. Example: [3] needs 4 and [-1] needs 1.
            int minSize = index >= 0 ? index + 1 : Math.abs(index);

            if (node.getNodeType() == NodeType.ARRAY) {
                ArrayValue valueNode = (ArrayValue) node;
                // Padding appends nulls of the array's own type; e.g. [3] on a one-element array
                // adds three nulls before the lookup.
                if (create) {
                    while (valueNode.size() < minSize) {
                        valueNode.addNull(valueNode.getType());
                    }
                }
                // When not required, a too-short container yields null; when required, the
                // out-of-range index is passed on to getValueNode.
                if (!required && valueNode.size() < minSize) {
                    return null;
                }
                return valueNode.getValueNode(index);
            }

            if (node.getNodeType() == NodeType.RECORD) {
                Record record = (Record) node;
                if (create) {
                    // Records are padded with unnamed fields set to a STRING-typed null.
                    while (record.getFieldCount() < minSize) {
                        record.addField().setNull(FieldType.STRING);
                    }
                }
                if (!required && record.getFieldCount() < minSize) {
                    return null;
                }
                return record.getField(index);
            }

            return null;
        }

        @Override
        public Node createNode() {
            // An index step needs an ArrayValue, so findNode uses this when it has to fill an
            // unset or null value.
            return new ArrayValue();
        }

        @Override
        public String getSeparator() {
            return "";
        }

        @Override
        public String getSimpleName() {
            return String.valueOf(index);
        }

        @Override
        public int hashCode() {
            return index;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof IndexSegment)) {
                return false;
            }
            if (((IndexSegment)obj).index != this.index) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "[" + index + "]";
        }

    }

    /**
     * Parses a path expression left to right; buffer is shared by parseIdentifier, parseQuoted and
     * parseInteger, and each clears it before use.
     */
    static class FieldPathParser {

        private static final int EOF = -1;

        private final StringParser stringParser;
        private final StringBuilder buffer = new StringBuilder(128);

        public FieldPathParser(String fieldPathExpression) {
            if (Util.isEmpty(fieldPathExpression)) {
                throw new DataException("fieldPathExpression is null or empty")
                    .set("fieldPathExpression", fieldPathExpression);
            }
            stringParser = new StringParser(fieldPathExpression);
        }

        /**
         * The first segment needs no leading dot, but every later part that does not start with
         * '[' must begin with '.', or match throws. Example: "a.b[0]['x']" gives name a, name b,
         * index 0 and named index x.
         */
        public FieldPath matchPath() {
            FieldPath fieldPath = new FieldPath();
            int nextChar = stringParser.peek(0);
            if (nextChar == '[') {
                fieldPath.addSegment(parseIndex());
            } else {
                fieldPath.addSegment(parseName());
            }

            nextChar = stringParser.peek(0);
            while (nextChar != EOF) {
                if (nextChar == '[') {
                    fieldPath.addSegment(parseIndex());
                } else {
                    stringParser.match('.');
                    fieldPath.addSegment(parseName());
                }
                nextChar = stringParser.peek(0);
            }
            return fieldPath;
        }

        /**
         * A quoted name may contain any characters up to the matching quote, so "`a.b`" becomes
         * one name rather than two segments.
         */
        private NameSegment parseName() {
            String name;
            int nextChar = stringParser.peek(0);
            if (nextChar == '\"' || nextChar == '\'' || nextChar == '`') {
                name = parseQuoted((char) nextChar);
            } else {
                name = parseIdentifier();
            }
            return new NameSegment(name);
        }

        /**
         * Inside brackets, a quote character selects a named index and anything else is read as an
         * integer; the closing bracket is required.
         */
        private Segment parseIndex() {
            Segment segment;
            stringParser.match('[');
            int nextChar = stringParser.peek(0);
            if (nextChar == '\"' || nextChar == '\'' || nextChar == '`') {
                String name = parseQuoted((char) nextChar);
                segment = new NamedIndexSegment(name);
            } else {
                int index = parseInteger();
                segment = new IndexSegment(index);
            }
            stringParser.match(']', "unclosed array access");
            return segment;
        }

        /**
         * Later characters may also include digits, '-' and ' ', so "first name-2" is one name.
         * Parsing stops at '.', '[' or any other character, and an unexpected character then fails
         * at the '.' match in matchPath.
         */
        private String parseIdentifier() {
            buffer.setLength(0);

            int nextChar = stringParser.peek(0);
            if (Character.isLetter(nextChar) || nextChar == '_' || nextChar == '@' || nextChar == '$') {
                buffer.append((char) stringParser.pop());
            } else {
                throw new DataException("character cannot start an identifier; must be a letter, underscore (_), at symbol (@), or dollar sign ($)")
                    .set("char", (char) nextChar);
            }

            nextChar = stringParser.peek(0);
            while (Character.isLetter(nextChar)
                || Character.isDigit(nextChar)
                || nextChar == '_'
                || nextChar == '-'
                || nextChar == ' '
                || nextChar == '@'
                || nextChar == '$') {
                buffer.append((char) stringParser.pop());
                nextChar = stringParser.peek(0);
            }

            return buffer.toString();
        }

        /**
         * There is no escape sequence: text runs to the next occurrence of the same quote, so
         * other quote kinds may appear inside, as in "it's" quoted with double quotes. Reaching
         * EOF first fails with "unterminated string".
         */
        private String parseQuoted(char quoteChar) {
            buffer.setLength(0);
            stringParser.match(quoteChar);
            int nextChar = stringParser.peek(0);
            while (nextChar != quoteChar && nextChar != EOF) {
                buffer.append((char) stringParser.pop());
                nextChar = stringParser.peek(0);
            }
            stringParser.match(quoteChar, "unterminated string");
            return buffer.toString();
        }

        /**
         * Accepts an optional leading '-' followed by digits, with no whitespace allowed. An empty
         * result, a lone "-" or a value outside the int range makes Integer.parseInt throw, and
         * parse wraps that exception.
         */
        private int parseInteger() {
            buffer.setLength(0);

            int nextChar = stringParser.peek(0);
            if (nextChar == '-') {
                buffer.append((char) stringParser.pop());
                nextChar = stringParser.peek(0);
            }

            while (Character.isDigit(nextChar)) {
                buffer.append((char) stringParser.pop());
                nextChar = stringParser.peek(0);
            }

            return Integer.parseInt(buffer.toString());
        }

    }

}
