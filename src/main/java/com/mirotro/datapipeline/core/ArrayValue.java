/*
 * Holds an ordered list of child value nodes and keeps each child's parent link pointing at this
 * array while it is a member. Elements go in through the addValue, setValue and addNull overloads,
 * which wrap raw objects with ValueNode.from and attach them, and come out through the removal
 * methods, which detach them. The array's type is derived on each call from its elements and a
 * default type. Typed getters read an element by index, and a negative index counts from the end.
 * Comparison, equality, cloning and size estimates all walk the elements in order.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.lang.TypeUtil;
import com.mirotro.datapipeline.internal.lang.Util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Represents an array of value nodes.
 * 
 * An empty ArrayValue contains no items, but its type can still be something other than
 * <code>UNDEFINED</code> (its default type).
 */
public final class ArrayValue extends ValueNode<ArrayValue> implements ValueNodeContainer, Iterable<ValueNode<?>> {
    private static final long serialVersionUID = 1L;
    
    /**
     * List order is element order; every node in it has had its parent set to this array.
     */
    private final ArrayList<ValueNode<?>> values = new ArrayList<ValueNode<?>>();
    /**
     * Type reported while the array is empty, and otherwise (unless UNDEFINED) the type every
     * typed element must match; setDefaultType maps null to UNDEFINED, so it is never null.
     */
    private FieldType defaultType = FieldType.UNDEFINED;

    public ArrayValue() {
    }
    
    public ArrayValue(FieldType type) {
        setDefaultType(type);
    }
    
    /**
     * A null varargs array yields an empty array, and an Iterable argument is flattened one level.
     * The ValueNode test comes first so that a node that is also Iterable, such as another
     * ArrayValue, is added as one element rather than spread into its children.
     */
    public ArrayValue(Object... objects) {
        if (objects != null) {
            for (Object value : objects) {
                if (value instanceof ValueNode<?>) {
                    addValue(value);
                } else if (value instanceof Iterable<?>) {
                    for (Object o : (Iterable<?>)value) {
                        addValue(o);
                    }
                } else {
                    addValue(value);
                }
            }
        }
    }
    
    public final ArrayValue ensureCapacity(int capacity) {
        values.ensureCapacity(capacity);
        return this;
    }

    @Override
    public final Iterator<ValueNode<?>> iterator() {
        return values.iterator();
    }
    
    @Override
    public final ArrayValue addValue(FieldType type, Object value) {
        // The single-argument overloads pass a null type here, leaving ValueNode.from to pick the
        // type from the value.
        ValueNode<?> valueNode = ValueNode.from(type, value);
        valueNode.setParentNode(this);
        values.add(valueNode);
        return this;
    }
    
    @Override
    public final ArrayValue addValue(Object value) {
        return this.addValue(null, value);
    }

    /**
     * Each element of the other array is cloned, so that array keeps its own nodes and their
     * parent links.
     */
    public final ArrayValue addAll(ArrayValue arrayValue) {
        final int length = arrayValue.size();
        for (int i = 0; i < length; i++) {
            addValue(arrayValue.getValueNode(i).clone());
        }
        return this;
    }
    
    /**
     * Inserting shifts later elements right; the index must lie between 0 and size() inclusive, or
     * ArrayList throws IndexOutOfBoundsException.
     */
    public final ArrayValue addValue(int index, FieldType type, Object value) {
        ValueNode<?> valueNode = ValueNode.from(type, value);
        valueNode.setParentNode(this);
        values.add(index, valueNode);
        return this;
    }

    public final ArrayValue addValue(int index, Object value) {
        return this.addValue(index, null, value);
    }

    /**
     * When type and value are both null, the slot's current type is reused, so setValue(i, null)
     * turns a typed element into a null of the same type. The replaced node is detached only after
     * the new one is in place.
     */
    public final ArrayValue setValue(int index, FieldType type, Object value) {
        if (type == null && value == null) {
            ValueNode<?> existingNode = getValueNode(index);
            type = existingNode.getType();
        }
        ValueNode<?> valueNode = ValueNode.from(type, value);
        valueNode.setParentNode(this);
        ValueNode<?> oldValueNode = values.set(index, valueNode);
        oldValueNode.setParentNode(null);
        return this;
    }
    
    public final ArrayValue setValue(int index, Object value) {
        return setValue(index, null, value);
    }
    
    @Override
    public final ArrayValue addNull(FieldType type) {
        return this.addValue(new SingleValue(type, null));
    }

    public final ArrayValue addNull(int index, FieldType type) {
        return this.addValue(index, new SingleValue(type, null));
    }
    
    public final ArrayValue setNull(int index, FieldType type) {
        return this.setValue(index, new SingleValue(type, null));
    }

    /**
     * Returns the removed element's plain value, not its node, after clearing the node's parent
     * link.
     */
    public final Object removeValue(int index) {
        ValueNode<?> valueNode = values.remove(index);
        valueNode.setParentNode(null);
        return valueNode.getValue();
    }

    /**
     * Removes every element whose value matches, not just the first: for [a, b, a], removeValue(a)
     * leaves [b] and returns true.
     */
    public final boolean removeValue(Object value) {
        int found = 0;
        ValueNode<?> valueNode = null;
        for (ListIterator<ValueNode<?>> iterator = values.listIterator(); iterator.hasNext();) {
            valueNode = iterator.next(); 
            if (Util.equals(valueNode.getValue(), value)) {
                iterator.remove();
                valueNode.setParentNode(null);
                found++;
            }
        }
        if (found > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public final FieldType getDefaultType() {
        return defaultType;
    }
    
    public final ArrayValue setDefaultType(FieldType type) {
        if (type == null) {
            type = FieldType.UNDEFINED;
        }
        this.defaultType = type;
        return this;
    }
    
    @Override
    public final FieldType getType() {
        // Example: default UNDEFINED with elements of type T, an untyped null and T gives T.
        // Elements of types T and U give UNDEFINED. Only untyped nulls give UNDEFINED. A default
        // of T with one element of type U also gives UNDEFINED.
        final int length = values.size();
        if (length == 0) {
            return defaultType;
        }
        
        FieldType type = null;
        if (defaultType != FieldType.UNDEFINED) {
            type = defaultType;
        }
        
        for (int i = 0; i < length; i++) {
            ValueNode<?> valueNode = values.get(i);
            FieldType elementType = valueNode.getType();
            
            if (elementType == FieldType.UNDEFINED && valueNode.isNull()) {
                // untyped nulls do not affect the array's type
            } else {
                if (type == null) {
                    type = elementType;
                } else if (type != elementType) {
                    return FieldType.UNDEFINED;
                }
            }
        }
        
        if (type == null) {
            type = FieldType.UNDEFINED;
        }
        
        return type;
    }
    
    @Override
    public final NodeType getNodeType() {
        return NodeType.ARRAY;
    }

    @Override
    public final boolean hasChildNodes() {
        if (values.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Recurses into each child, so a record nested inside an inner array also counts.
     */
    @Override
    public final boolean hasChildRecords() {
        final int length = values.size();
        for (int i = 0; i < length; i++) {
            ValueNode<?> valueNode = values.get(i);
            if (valueNode.getNodeType() == NodeType.RECORD) {
                return true;
            }
            if (valueNode.hasChildRecords()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void removeChildNode(Node childNode) {
        // Matches by identity and removes every occurrence of that exact node; the node's parent
        // link is left unchanged here.
        for (Iterator<ValueNode<?>> iterator = values.iterator(); iterator.hasNext();) {
            ValueNode<?> valueNode = iterator.next();
            if (valueNode == childNode) {
                iterator.remove();
            }
        }
    }
    
    /**
     * Uses identity, unlike indexOfValue, which compares values with Util.equals and returns the
     * first match.
     */
    public final int indexOfNode(Node node) {
        final int length = values.size();
        for (int i = 0; i < length; i++) {
            if (values.get(i) == node) {
                return i;
            }
        }
        return -1;
    }
    
    public final int indexOfValue(Object value) {
        final int length = values.size();
        for (int i = 0; i < length; i++) {
            Object valueInIndex = values.get(i).getValue();
            if (Util.equals(value, valueInIndex)) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public final int getNodeDepth() {
        return super.getNodeDepth() - 1;
    }

    @Override
    public final boolean isArray() {
        return true;
    }

    @Override
    public final boolean isRecord() {
        return false;
    }
    
    public final int size() {
        return values.size();
    }
    
    public final Object getValue(int index) {
        return getValueNode(index).getValue();
    }

    /**
     * A negative index counts from the end: with 3 elements, -1 reads index 2 and -3 reads index
     * 0, while -4 becomes -1 and ArrayList throws.
     */
    public final ValueNode<?> getValueNode(int index) {
        if (index < 0) {
            return values.get(values.size() + index);
        } else {
            return values.get(index);
        }
    }

    /**
     * Throws ClassCastException if the element is a different kind of node.
     */
    public final ArrayValue getValueAsArray(int index) {
        return (ArrayValue)getValueNode(index);
    }

    public final Record getValueAsRecord(int index) {
        return (Record)getValueNode(index);
    }

    public final SingleValue getValueAsSingleValue(int index) {
        return (SingleValue)getValueNode(index);
    }

    public final String getValueAsString(int index) {
        return getValueNode(index).getValueAsString();
    }

    /**
     * Each scalar getter below casts the element to SingleValue and delegates the conversion to
     * it, so a nested array or record element raises ClassCastException.
     */
    public final Date getValueAsDatetime(int index) {
        return getValueAsSingleValue(index).getValueAsDatetime();
    }

    public final java.sql.Date getValueAsDate(int index) {
        return getValueAsSingleValue(index).getValueAsDate();
    }

    public final Time getValueAsTime(int index) {
        return getValueAsSingleValue(index).getValueAsTime();
    }

    public final int getValueAsInteger(int index) {
        return getValueAsSingleValue(index).getValueAsInteger();
    }

    public final long getValueAsLong(int index) {
        return getValueAsSingleValue(index).getValueAsLong();
    }
    
    public final short getValueAsShort(int index) {
        return getValueAsSingleValue(index).getValueAsShort();
    }

    public final byte getValueAsByte(int index) {
        return getValueAsSingleValue(index).getValueAsByte();
    }

    public final boolean getValueAsBoolean(int index) {
        return getValueAsSingleValue(index).getValueAsBoolean();
    }

    public final char getValueAsChar(int index) {
        return getValueAsSingleValue(index).getValueAsChar();
    }
    
    public final double getValueAsDouble(int index) {
        return getValueAsSingleValue(index).getValueAsDouble();
    }

    public final float getValueAsFloat(int index) {
        return getValueAsSingleValue(index).getValueAsFloat();
    }

    public final byte[] getValueAsBytes(int index) {
        return getValueAsSingleValue(index).getValueAsBytes();
    }

    public final BigDecimal getValueAsBigDecimal(int index) {
        return getValueAsSingleValue(index).getValueAsBigDecimal();
    }

    public final BigInteger getValueAsBigInteger(int index) {
        return getValueAsSingleValue(index).getValueAsBigInteger();
    }

    /**
     * Returns the array itself, so compareTo works on ArrayValue instances through getValue().
     */
    @Override
    public final ArrayValue getValue() {
    	return this;
    }
    
    @Override
    public final String getValueAsString() {
        return String.valueOf(values);
    }
    
    @Override
    public final long getSizeInBytes() {
        // Four bytes for the array itself plus each child's own estimate: two children of 8 bytes
        // each give 12.
        if (isNull()) {
            return 4;
        }
        
        long size = 4;
        for (int i = 0, s = values.size(); i < s; i++) {
            size += values.get(i).getSizeInBytes();
        }
        return size;
    }

	/**
	 * Orders by element count first, so [x, y] sorts before [a, b, c] whatever the contents.
	 * Equal-length arrays are compared element by element, by node type and then by value, and the
	 * first difference decides.
	 */
	@Override
	public final int compareTo(ValueNode<ArrayValue> valueNode) {        
		if (this == valueNode) {
			return 0;
		}
		if (this.getValue() == valueNode.getValue()) {
			return 0;
		}
		if (valueNode == null) {
			return 1;
		}
		if (valueNode.getValue() == null && getValue() != null) {
			return 1;
		}
		if (getValue() == null) {
			return -1;
		}
		final int s1 = getValue().size();
		final int s2 = valueNode.getValue().size();
		if (s1 > s2) {
			return 1;
		}
		if (s1 < s2) {
			return -1;
		}
		for (int i = 0; i < s1; i++) {
			ValueNode<?> vn1 = getValue().getValueNode(i);
			ValueNode<?> vn2 = valueNode.getValue().getValueNode(i);
			// Node types compare by their enum declaration order, so elements of different kinds
			// never reach the value comparison.
			int typeComparison = vn1.getNodeType().compareTo(vn2.getNodeType()); 
			if (typeComparison != 0) {
				return typeComparison;
			}
			int valueComparison;
			if (vn1.getNodeType() == NodeType.SINGLE_VALUE) {
				valueComparison = ((SingleValue)vn1).compareTo((SingleValue)vn2);
			} else
			if (vn1.getNodeType() == NodeType.ARRAY) {
				valueComparison = ((ArrayValue)vn1).compareTo((ArrayValue)vn2);
			} else
			if (vn1.getNodeType() == NodeType.RECORD) {
				valueComparison = ((Record)vn1).compareTo((Record)vn2);
			} else {
				// Any node type other than the three above falls back to comparing the toString
				// forms.
				valueComparison = Util.compare(vn1.toString(), vn2.toString()); 
			}
			if (valueComparison != 0) {
				return valueComparison;
			}
		}
		return 0;
    }

	/**
	 * Two arrays are equal exactly when compareTo returns 0, so the default type plays no part.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof ArrayValue)) {
			return false;
		}
		
		final int c = compareTo((ArrayValue)obj);
		if (c == 0) {
			return true;
		}

		return false;
	}

    @Override
	public final int hashCode() {
    	if (values == null) {
    		return 0;
    	}
		return values.hashCode();
	}

	/**
	 * Deep copy: the default type is kept and each child is cloned and attached to the new array.
	 */
	@Override
    public final ArrayValue clone() {
        ArrayValue arrayValue = new ArrayValue(defaultType);
        for (int i = 0, size = values.size(); i < size; i++) {
            arrayValue.addValue(values.get(i).clone());
        }
        return arrayValue;
    }
    
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append('[');
        for (int i = 0, s = size(); i < s; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(values.get(i));
        }
        sb.append(']');
        return sb.toString();
    }
    
    /**
     * A null argument gives an empty array, and a non-array object raises DataException.
     */
    protected static ArrayValue fromArray(Object array) {
        if (array == null) {
            return new ArrayValue();
        }
        
        final Class<?> arrayClass = array.getClass();
        if (!arrayClass.isArray()) {
            throw new DataException("object is not an array").set("object", array);
        }
        
        final int length = Array.getLength(array);
        final Class<?> componentClass = arrayClass.getComponentType();
        // One field type, taken from the component class, is applied to every element; an Object[]
        // therefore uses the type TypeUtil assigns to Object for all items.
        final FieldType type = TypeUtil.getFieldTypeForClass(componentClass);
        
        final ArrayValue arrayValue = new ArrayValue().ensureCapacity(length);
        for (int i = 0; i < length; i++) {
            arrayValue.addValue(type, Array.get(array, i));
        }
        return arrayValue;
    }
}
