/*
 * Holds the single logical operand of a unary boolean operator, which subclasses read through
 * getLogicalExpression1.
 */
package com.mirotro.datapipeline.internal.expression.logical;

public abstract class UnaryLogicalExpression extends LogicalExpression {

    private final LogicalExpression operand;

    public UnaryLogicalExpression(LogicalExpression operand) {
        this.operand = operand;
    }

    public LogicalExpression getLogicalExpression1() {
        return operand;
    }

}
