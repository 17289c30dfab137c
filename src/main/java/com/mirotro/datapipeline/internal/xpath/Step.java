package com.mirotro.datapipeline.internal.xpath;

/**
 * One step of a location path: an axis and a node test (no predicates).
 */
public class Step {

    private Axis axis = Axis.CHILD;
    private NodeTest nodeTest;

    public Axis getAxis() {
        return axis;
    }

    public Step setAxis(Axis axis) {
        this.axis = axis;
        return this;
    }

    public NodeTest getNodeTest() {
        return nodeTest;
    }

    public Step setNodeTest(NodeTest nodeTest) {
        this.nodeTest = nodeTest;
        return this;
    }

}
