/*
 * Holds two operand expressions of any type for comparison operators, unlike the logical and
 * arithmetic bases. Subclasses must therefore handle whatever value types their operands evaluate
 * to.
 */
package com.mirotro.datapipeline.internal.expression.logical;

import com.mirotro.datapipeline.internal.expression.Expression;

public abstract class BinaryRelationalExpression extends RelationalExpression {

    private final Expression left;
    private final Expression right;

    public BinaryRelationalExpression(Expression left, Expression right) {
        this.left = left;
        this.right = right;
    }

    public Expression getExpression1() {
        return left;
    }

    public Expression getExpression2() {
        return right;
    }

}
