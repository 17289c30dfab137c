package com.mirotro.datapipeline.internal.xpath;

/**
 * A node type test; node() matches every node.
 */
public class NodeTypeTest extends NodeTest {

    private final NodeType type;

    public NodeTypeTest(NodeType type) {
        this.type = type;
    }

    @Override
    public boolean matches(XmlNode node) {
        return type == NodeType.NODE;
    }

}
