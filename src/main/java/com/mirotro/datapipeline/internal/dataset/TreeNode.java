/*
 * Extends Column with tree structure for XML schema discovery. Each node keeps a parent link, an
 * ordered list of children, how often its element or attribute occurred, the flags and field name
 * that Tree sets, and an XPath. Attribute children are named with a leading "@" and are placed
 * ahead of element children. The minimum and maximum child instance counts are computed on first
 * request and then cached, so they are meant to be read only after every node has been added.
 */
package com.mirotro.datapipeline.internal.dataset;

import com.mirotro.datapipeline.internal.lang.Util;
import com.mirotro.datapipeline.internal.xpath.Attribute;
import com.mirotro.datapipeline.internal.xpath.XmlNode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeNode extends Column {

    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private int instanceCount;
    private int minChildInstanceCount = -1;
    private int maxChildInstanceCount = -1;
    private boolean recordBreak;
    private boolean field;
    private boolean cascadeFieldValue;
    private String fieldName;
    private String xpathExpression;

    public boolean isAttribute() {
        return Util.startsWith(getName(), "@");
    }

    public TreeNode getParent() {
        return parent;
    }

    public TreeNode setParent(TreeNode parent) {
        this.parent = parent;
        return this;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public TreeNode setInstanceCount(int instanceCount) {
        this.instanceCount = instanceCount;
        return this;
    }

    public TreeNode incInstanceCount() {
        instanceCount++;
        return this;
    }

    /**
     * Counted recursively through parent links; the root is 0.
     */
    public int getDepth() {
        if (parent == null) {
            return 0;
        }
        return parent.getDepth() + 1;
    }

    public TreeNode getChildNode(String name, boolean create) {
        // Always delegates with insertFirst false, so a matching child is returned or a new one is
        // appended at the end.
        return findOrAddChild(name, false);
    }

    private TreeNode findOrAddChild(String name, boolean insertFirst) {
        for (int i = 0; i < children.size(); i++) {
            TreeNode node = children.get(i);
            // The first matching child wins. Without one, a new child goes to the front when
            // insertFirst is set and to the end otherwise.
            if (Util.matches(name, node.getName(), false, false)) {
                return node;
            }
        }
        if (insertFirst) {
            return addChild(0, name);
        }
        return addChild(name);
    }

    public TreeNode addChild(String name) {
        TreeNode node = new TreeNode();
        node.setName(name);
        node.setParent(this);
        children.add(node);
        return node;
    }

    public TreeNode addChild(int index, String name) {
        TreeNode node = new TreeNode();
        node.setName(name);
        node.setParent(this);
        children.add(index, node);
        return node;
    }

    public TreeNode getChildNode(XmlNode xmlNode, boolean addIfNotExist) {
        QName pathName = xmlNode.getName();
        if (pathName == null) {
            return null;
        }

        // Only the QName's local part is used, so elements that differ only by namespace share a
        // node.
        return getChildNode(pathName.getLocalPart(), addIfNotExist);
    }

    protected Column addXmlNode(XmlNode xmlNode) {
        instanceCount++;
        // The path of each new occurrence overwrites the previous one, so the last occurrence's
        // path is kept.
        setXpathExpression(xmlNode.getPath());

        Object value = xmlNode.getValue();
        // Elements without a value add nothing to the value counts, so nullCount is not raised for
        // them.
        if (value != null) {
            addValue(value);
        }

        List<Attribute> attributes = xmlNode.getAttributes();
        // Walking backwards and inserting each new attribute at index 0 keeps document order. For
        // attributes a, b: @b goes in first, then @a in front of it, giving [@a, @b, …].
        // Attributes that already exist stay where they are.
        for (int i = attributes.size() - 1; i >= 0; i--) {
            Attribute attribute = attributes.get(i);
            String attributeName = "@" + attribute.getName().getLocalPart();
            TreeNode attributeNode = findOrAddChild(attributeName, true);
            attributeNode.incInstanceCount();
            // An attribute's XPath is set only on its first occurrence.
            if (attributeNode.getXpathExpression() == null) {
                attributeNode.setXpathExpression(xmlNode.getPath() + "/" + attributeName);
            }
            attributeNode.addValue(attribute.getValue());
        }

        return this;
    }

    public int getMinimumChildInstanceCount() {
        // -1 means not yet computed; a node without children keeps returning -1. Once computed,
        // the value is not updated when children are added or counted later.
        if (minChildInstanceCount < 0 && children.size() != 0) {
            int min = children.get(0).getInstanceCount();
            for (int i = 1; i < children.size(); i++) {
                min = Math.min(min, children.get(i).getInstanceCount());
            }
            minChildInstanceCount = min;
            return min;
        }
        return minChildInstanceCount;
    }

    public int getMaximumChildInstanceCount() {
        if (maxChildInstanceCount < 0 && children.size() != 0) {
            int max = children.get(0).getInstanceCount();
            for (int i = 1; i < children.size(); i++) {
                max = Math.max(max, children.get(i).getInstanceCount());
            }
            maxChildInstanceCount = max;
            return max;
        }
        return maxChildInstanceCount;
    }

    /**
     * Sums only the direct children's valueCount, not deeper descendants.
     */
    public int getChildrenValueCount() {
        int count = 0;
        for (int i = 0; i < children.size(); i++) {
            count += children.get(i).getValueCount();
        }
        return count;
    }

    public int getDescendantValueCount() {
        int count = getValueCount();
        for (int i = 0; i < children.size(); i++) {
            count += children.get(i).getDescendantValueCount();
        }
        return count;
    }

    public boolean isRecordBreak() {
        return recordBreak;
    }

    public TreeNode setRecordBreak(boolean recordBreakCandidate) {
        this.recordBreak = recordBreakCandidate;
        return this;
    }

    public boolean isField() {
        return field;
    }

    public TreeNode setField(boolean hasFieldValue) {
        this.field = hasFieldValue;
        return this;
    }

    public boolean isCascadeFieldValue() {
        return cascadeFieldValue;
    }

    public TreeNode setCascadeFieldValue(boolean cascadeFieldValue) {
        this.cascadeFieldValue = cascadeFieldValue;
        return this;
    }

    public String getFieldName() {
        // Falls back to the node's own name when no field name has been assigned, as with the
        // root.
        return Util.isEmpty(fieldName) ? getName() : fieldName;
    }

    public TreeNode setFieldName(String uniqueFieldName) {
        this.fieldName = uniqueFieldName;
        return this;
    }

    public String getXpathExpression() {
        return xpathExpression;
    }

    public TreeNode setXpathExpression(String xpathExpression) {
        this.xpathExpression = xpathExpression;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TreeNode [fieldName=");
        builder.append(fieldName);
        builder.append(", parent=");
        builder.append(parent != null);
        builder.append(", children=");
        builder.append(children.size());
        builder.append(", instanceCount=");
        builder.append(instanceCount);
        builder.append(", recordBreakCandidate=");
        builder.append(recordBreak);
        builder.append(", field=");
        builder.append(field);
        builder.append(", xpathExpression=");
        builder.append(xpathExpression);
        builder.append(", super=");
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

}
