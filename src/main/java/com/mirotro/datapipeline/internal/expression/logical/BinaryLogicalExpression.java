/*
 * Holds the left and right logical operands of the binary boolean operators, which subclasses read
 * through the numbered getters, 1 being left and 2 right.
 */
package com.mirotro.datapipeline.internal.expression.logical;

public abstract class BinaryLogicalExpression extends LogicalExpression {

    private final LogicalExpression left;
    private final LogicalExpression right;

    public BinaryLogicalExpression(LogicalExpression left, LogicalExpression right) {
        this.left = left;
        this.right = right;
    }

    public LogicalExpression getLogicalExpression1() {
        return left;
    }

    public LogicalExpression getLogicalExpression2() {
        return right;
    }

}
