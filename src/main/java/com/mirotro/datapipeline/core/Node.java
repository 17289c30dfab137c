package com.mirotro.datapipeline.core;

import java.io.Serializable;

/**
 * Common parent of fields and value nodes; each node knows the node that holds it.
 */
public abstract class Node implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum NodeType {
        RECORD, FIELD, ARRAY, SINGLE_VALUE
    }

    private Node parentNode;

    public abstract NodeType getNodeType();

    public Node getParentNode() {
        return parentNode;
    }

    protected void setParentNode(Node parentNode) {
        this.parentNode = parentNode;
    }

    public boolean isValueNode() {
        return false;
    }

    public boolean isArray() {
        return false;
    }

    public boolean isRecord() {
        return false;
    }

    /**
     * Counts the nodes above this one: a top-level record is 0, its fields 1, a record in a field 2.
     */
    public int getNodeDepth() {
        return parentNode == null ? 0 : parentNode.getNodeDepth() + 1;
    }

    public boolean hasChildNodes() {
        return false;
    }

    public boolean hasChildRecords() {
        return false;
    }

    protected void removeChildNode(Node childNode) {
    }

}
