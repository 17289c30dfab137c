/*
 * Is both a record and a value node, so a field can hold another record and records can nest. Each
 * field's parent link is set when it is added and cleared when it is removed. selectFields,
 * excludeFields and moveField follow that link to detach a field from whichever record holds it,
 * top-level or nested. Lookups by name scan the list from the start. delete() only sets a flag,
 * and the fields stay.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.json.JsonDocumentWriter;
import com.mirotro.datapipeline.internal.lang.Util;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Named fields in insertion order. Names are matched exactly; the first field with a name wins.
 */
public class Record extends ValueNode<Record> {
    private static final long serialVersionUID = 1L;

    /**
     * toString, toXml, compareTo and hashCode all follow this insertion order, so two records with
     * the same fields in a different order are not equal.
     */
    private final ArrayList<Field> fields = new ArrayList<Field>();
    private boolean deleted;

    public Record() {
    }

    /**
     * Deep copy: every value node is cloned.
     */
    public Record(Record record) {
        for (Field field : record.fields) {
            Field copy = addField().setName(field.getName());
            if (field.getValueNode() != null) {
                // The value is cloned because setValue re-parents the node it gets. Passing the
                // source's node would pull it under the copy. An unset field stays unset in the
                // copy.
                copy.setValue(field.getValueNode().clone());
            }
        }
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.RECORD;
    }

    @Override
    public FieldType getType() {
        return FieldType.RECORD;
    }

    @Override
    public Record getValue() {
        return this;
    }

    @Override
    public boolean isRecord() {
        return true;
    }

    public Record setField(String name, Object value) {
        // Overwrites the first field with that name, or appends a new one; later fields with the
        // same name keep their values.
        getField(name, true).setValue(value);
        return this;
    }

    public Record setFieldNull(String name, FieldType type) {
        getField(name, true).setNull(type);
        return this;
    }

    /**
     * Returns null when no field has the name.
     */
    public Field getField(String name) {
        return getField(name, false);
    }

    /**
     * With create, a missing field is appended unset.
     */
    public Field getField(String name, boolean create) {
        // With required false a missing name gives -1, which leads either to a new field or to
        // null.
        int index = indexOfField(name, false);
        if (index >= 0) {
            return fields.get(index);
        }
        return create ? addField().setName(name) : null;
    }

    /**
     * Negative indexes count from the end.
     */
    public Field getField(int index) {
        // Example: with 3 fields, -1 gives index 2 and -3 gives index 0; -4 or 3 makes the list
        // throw IndexOutOfBoundsException.
        return fields.get(index < 0 ? fields.size() + index : index);
    }

    /**
     * Throws when the path is missing.
     */
    public Field getField(FieldPath fieldPath) {
        return fieldPath.getField(this, false, true);
    }

    public Field getField(FieldPath fieldPath, boolean create) {
        return fieldPath.getField(this, create, true);
    }

    public Field getField(FieldPath fieldPath, boolean create, boolean required) {
        return fieldPath.getField(this, create, required);
    }

    public int getFieldCount() {
        return fields.size();
    }

    public int indexOfField(String name, boolean required) {
        for (int i = 0; i < fields.size(); i++) {
            if (Util.equals(fields.get(i).getName(), name)) {
                return i;
            }
        }
        if (required) {
            // The exception carries the name and this record, which DataException.toString lists
            // after the message.
            throw new DataException("unknown field [" + name + "]").setFieldName(name).setRecord(this);
        }
        return -1;
    }

    public List<String> getFieldNames() {
        List<String> names = new ArrayList<String>(fields.size());
        for (Field field : fields) {
            names.add(field.getName());
        }
        return names;
    }

    public boolean containsField(FieldPath fieldPath) {
        return fieldPath.containsField(this);
    }

    public Field addField() {
        Field field = new Field();
        // removeChildNode, the selectFields and moveField steps, and getParentField later follow
        // this parent link.
        field.setParentNode(this);
        fields.add(field);
        return field;
    }

    public Field addField(String name, Object value) {
        return addField(name, value, false);
    }

    /**
     * With appendToArray, a name already present gets the value appended (Field.addValue), so
     * repeated names become one array field; otherwise a new field is always added.
     */
    public Field addField(String name, Object value, boolean appendToArray) {
        // Without appendToArray no lookup is made, so duplicate names are allowed. Example:
        // addField("a", 1, true) then addField("a", 2, true) leaves one field a holding an array
        // of 1 and 2.
        Field field = appendToArray ? getField(name) : null;
        if (field != null) {
            return field.addValue(value);
        }
        return addField().setName(name).setValue(value);
    }

    public Field removeField(int index) {
        Field field = fields.remove(index);
        // Clearing the parent keeps a removed field from still pointing back at this record.
        field.setParentNode(null);
        return field;
    }

    @Override
    protected void removeChildNode(Node childNode) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i) == childNode) {
                // i-- rechecks the slot that the removal shifted into place, so no occurrence of
                // the node is skipped.
                removeField(i--);
            }
        }
    }

    /**
     * A null list gives the values of all fields; a missing path gives null.
     */
    public List<Object> getValues(FieldList fieldList) {
        List<Object> values = new ArrayList<Object>();
        if (fieldList == null) {
            for (Field field : fields) {
                values.add(field.getValue());
            }
        } else {
            for (int i = 0; i < fieldList.size(); i++) {
                // With required false a missing path adds null in its slot, so the result always
                // has one entry per listed path.
                values.add(fieldList.getFieldPath(i).getValue(this, false, false));
            }
        }
        return values;
    }

    public Record selectFields(FieldList fieldList) {
        return selectFields(fieldList, false);
    }

    /**
     * Keeps only the listed fields, in list order; a nested path's field moves to the top level
     * under its own name. A missing field is skipped when lenient and throws otherwise.
     */
    public Record selectFields(FieldList fieldList, boolean lenient) {
        List<Field> selected = new ArrayList<Field>();
        for (int i = 0; i < fieldList.size(); i++) {
            Field field = fieldList.getFieldPath(i).getField(this, false, !lenient);
            // Field does not override equals, so this is an identity check: two paths that reach
            // the same field add it once.
            if (field != null && !selected.contains(field)) {
                selected.add(field);
            }
        }
        // Detaching each selected field through its own parent pulls nested fields out of their
        // inner records; top-level ones leave this list here.
        for (Field field : selected) {
            field.getParentNode().removeChildNode(field);
        }
        // The remaining fields are removed one by one so that each loses its parent link.
        while (fields.size() > 0) {
            removeField(0);
        }
        for (Field field : selected) {
            field.setParentNode(this);
            fields.add(field);
        }
        return this;
    }

    /**
     * Missing paths are ignored.
     */
    public Record excludeFields(Collection<FieldPath> fieldPaths) {
        for (FieldPath fieldPath : fieldPaths) {
            Field field = fieldPath.getField(this, false, false);
            if (field != null) {
                // Removal goes through the field's own parent, so a nested path removes the field
                // from the inner record, not from this one.
                field.getParentNode().removeChildNode(field);
            }
        }
        return this;
    }

    /**
     * Throws when either field is missing.
     */
    public Record moveFieldBefore(FieldPath fieldPath, FieldPath beforeFieldPath) {
        return moveField(fieldPath, beforeFieldPath, 0);
    }

    /**
     * Throws when either field is missing.
     */
    public Record moveFieldAfter(FieldPath fieldPath, FieldPath afterFieldPath) {
        return moveField(fieldPath, afterFieldPath, 1);
    }

    private Record moveField(FieldPath fieldPath, FieldPath targetPath, int offset) {
        Field field = getField(fieldPath);
        Field target = getField(targetPath);
        // Moving a field before or after itself changes nothing; without this check the field
        // would be removed first and indexOf would no longer find the target.
        if (field != target) {
            field.getParentNode().removeChildNode(field);
            // The target may sit in a nested record, so a field can move between records. Example:
            // with fields a, b, c, moving c after a removes c, finds a at index 0 and inserts c at
            // 1, giving a, c, b.
            Record record = (Record) target.getParentNode();
            field.setParentNode(record);
            record.fields.add(record.fields.indexOf(target) + offset, field);
        }
        return this;
    }

    public void delete() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * The field holding this record, looking through arrays; null for a top-level record.
     */
    public Field getParentField() {
        Node node = getParentNode();
        // Array levels are skipped: for a record inside an array held by field f, this returns f.
        while (node != null && node.getNodeType() == NodeType.ARRAY) {
            node = node.getParentNode();
        }
        return node instanceof Field ? (Field) node : null;
    }

    @Override
    public boolean hasChildRecords() {
        for (Field field : fields) {
            if (field.hasChildRecords()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getSizeInBytes() {
        long size = 0;
        for (Field field : fields) {
            if (field.getValueNode() != null) {
                // Unset fields add nothing, and field names are not counted, only their values.
                size += field.getValueNode().getSizeInBytes();
            }
        }
        return size;
    }

    /**
     * Orders by field count, then field by field by name, node type and value.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public int compareTo(ValueNode<Record> valueNode) {
        if (valueNode == null) {
            return 1;
        }
        Record other = valueNode.getValue();
        // Field count decides first: a record with 2 fields sorts before one with 3, whatever
        // their values.
        int c = Integer.compare(fields.size(), other.fields.size());
        for (int i = 0; c == 0 && i < fields.size(); i++) {
            c = Util.compare(fields.get(i).getName(), other.fields.get(i).getName());
            ValueNode v1 = fields.get(i).getValueNode();
            ValueNode v2 = other.fields.get(i).getValueNode();
            // The same node, or two unset values, compare equal without further checks; an unset
            // value sorts before a set one.
            if (c == 0 && v1 != v2) {
                if (v1 == null || v2 == null) {
                    c = v1 == null ? -1 : 1;
                } else {
                    // Node types are compared first, so only two values of the same node type
                    // reach compareTo.
                    c = v1.getNodeType().compareTo(v2.getNodeType());
                    if (c == 0) {
                        c = v1.compareTo(v2);
                    }
                }
            }
        }
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows compareTo; hashCode below walks the same names and values in the same
        // order.
        return obj instanceof Record && compareTo((Record) obj) == 0;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (Field field : fields) {
            // String.valueOf turns a null name into "null", so hashing a record with an unnamed
            // field does not throw.
            hash = 31 * hash + String.valueOf(field.getName()).hashCode();
            hash = 31 * hash + (field.getValueNode() == null ? 0 : field.getValueNode().hashCode());
        }
        return hash;
    }

    @Override
    public Record clone() {
        return new Record(this);
    }

    @Override
    public String getValueAsString() {
        return toString();
    }

    public String toJson() {
        StringWriter writer = new StringWriter();
        JsonDocumentWriter json = new JsonDocumentWriter(writer);
        // The JSON writer is closed so the document is complete before the buffered text is taken.
        json.write(this);
        json.close();
        return writer.toString();
    }

    /**
     * Each field becomes an element named after it holding its escaped text; a record nests its
     * fields, an array repeats the element per item, and null gives an empty element.
     */
    public String toXml() {
        StringBuilder xml = new StringBuilder("<record>");
        for (Field field : fields) {
            appendXml(xml, field.getName(), field.getValueNode());
        }
        return xml.append("</record>").toString();
    }

    private static void appendXml(StringBuilder xml, String name, ValueNode<?> node) {
        // Each array item becomes its own element with the field's name, so a field tags holding x
        // and y gives <tags>x</tags><tags>y</tags>.
        if (node != null && node.isArray()) {
            for (ValueNode<?> item : (ArrayValue) node) {
                appendXml(xml, name, item);
            }
            return;
        }
        // Unset and null values both give an empty element, for example <note/>.
        if (node == null || node.isNull()) {
            xml.append('<').append(name).append("/>");
            return;
        }
        xml.append('<').append(name).append('>');
        if (node.isRecord()) {
            for (Field field : ((Record) node).fields) {
                appendXml(xml, field.getName(), field.getValueNode());
            }
        } else {
            // Only &, < and > are escaped, and & comes first so that the entities added for < and
            // > are not escaped a second time.
            xml.append(node.getValueAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (int i = 0; i < fields.size(); i++) {
            // Each field prints through Field.toString as name=value, and fields are separated by
            // a comma and a space.
            text.append(i > 0 ? ", " : "").append(fields.get(i));
        }
        return text.append('}').toString();
    }

}
