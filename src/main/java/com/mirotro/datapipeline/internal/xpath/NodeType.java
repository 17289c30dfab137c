package com.mirotro.datapipeline.internal.xpath;

/**
 * XPath 1.0 node types for node type tests; only node() is used.
 */
public enum NodeType {
    NODE
}
