/*
 * Holds the single arithmetic operand of the unary sign expressions, which subclasses read through
 * getArithmeticExpression1.
 */
package com.mirotro.datapipeline.internal.expression.arithmetic;

public abstract class UnaryArithmeticExpression extends ArithmeticExpression {

    private final ArithmeticExpression operand;

    public UnaryArithmeticExpression(ArithmeticExpression operand) {
        this.operand = operand;
    }

    public ArithmeticExpression getArithmeticExpression1() {
        return operand;
    }

}
