package com.mirotro.datapipeline.core;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.Date;

/**
 * A named slot of a record holding one value node. A new field is unset (no value node), which
 * reads as null.
 */
public class Field extends Node {
    private static final long serialVersionUID = 1L;

    private static final SingleValue NULL = new SingleValue(FieldType.UNDEFINED, null);

    private String name;
    private ValueNode<?> valueNode;

    Field() {
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.FIELD;
    }

    public String getName() {
        return name;
    }

    public Field setName(String name) {
        this.name = name;
        return this;
    }

    public ValueNode<?> getValueNode() {
        return valueNode;
    }

    public Object getValue() {
        return valueNode == null ? null : valueNode.getValue();
    }

    public FieldType getType() {
        return valueNode == null ? FieldType.UNDEFINED : valueNode.getType();
    }

    /**
     * Any value is wrapped by ValueNode.from; a node is taken over and becomes this field's child.
     */
    public Field setValue(Object value) {
        ValueNode<?> node = ValueNode.from(null, value);
        if (valueNode != null && valueNode.getParentNode() == this) {
            valueNode.setParentNode(null);
        }
        node.setParentNode(this);
        valueNode = node;
        return this;
    }

    public Field setNull(FieldType type) {
        return setValue(new SingleValue(type, null));
    }

    /**
     * Sets the value of an unset field; otherwise appends it, turning a single value (null
     * included) into an array that holds it first.
     */
    public Field addValue(Object value) {
        if (valueNode == null) {
            return setValue(value);
        }
        getValueAsArray(true).addValue(value);
        return this;
    }

    public boolean isValueNotSet() {
        return valueNode == null;
    }

    public boolean isNull() {
        return valueNode == null || valueNode.isNull();
    }

    public boolean isNotNull() {
        return !isNull();
    }

    @Override
    public boolean isArray() {
        return valueNode != null && valueNode.isArray();
    }

    @Override
    public boolean isRecord() {
        return valueNode != null && valueNode.isRecord();
    }

    @Override
    public boolean hasChildRecords() {
        return isRecord() || (valueNode != null && valueNode.hasChildRecords());
    }

    public ArrayValue getValueAsArray() {
        return (ArrayValue) valueNode;
    }

    /**
     * With create, a field that is not an array becomes one, holding the current value unless that
     * is unset.
     */
    public ArrayValue getValueAsArray(boolean create) {
        if (create && !isArray()) {
            ArrayValue array = new ArrayValue();
            if (valueNode != null) {
                array.addValue(valueNode);
            }
            setValue(array);
        }
        return getValueAsArray();
    }

    public Record getValueAsRecord() {
        return (Record) valueNode;
    }

    private SingleValue getSingleValue() {
        return valueNode == null ? NULL : (SingleValue) valueNode;
    }

    public String getValueAsString() {
        return valueNode == null ? null : valueNode.getValueAsString();
    }

    public Date getValueAsDatetime() {
        return getSingleValue().getValueAsDatetime();
    }

    public java.sql.Date getValueAsDate() {
        return getSingleValue().getValueAsDate();
    }

    public Time getValueAsTime() {
        return getSingleValue().getValueAsTime();
    }

    public long getValueAsLong() {
        return getSingleValue().getValueAsLong();
    }

    public boolean getValueAsBoolean() {
        return getSingleValue().getValueAsBoolean();
    }

    public BigDecimal getValueAsBigDecimal() {
        return getSingleValue().getValueAsBigDecimal();
    }

    @Override
    public String toString() {
        return name + "=" + valueNode;
    }

}
