/*
 * Holds the two arithmetic operands shared by the binary arithmetic operators. Subclasses supply
 * evaluation and source text and read the operands through the numbered getters, where 1 is the
 * left side and 2 the right.
 */
package com.mirotro.datapipeline.internal.expression.arithmetic;

public abstract class BinaryArithmeticExpression extends ArithmeticExpression {

    private final ArithmeticExpression left;
    private final ArithmeticExpression right;

    public BinaryArithmeticExpression(ArithmeticExpression left, ArithmeticExpression right) {
        this.left = left;
        this.right = right;
    }

    public ArithmeticExpression getArithmeticExpression1() {
        return left;
    }

    public ArithmeticExpression getArithmeticExpression2() {
        return right;
    }

}
