/*
 * Wraps any expression so it can serve as an arithmetic operand. It evaluates the inner expression
 * and casts the result to Number, and it takes its source text and its literal, variable and
 * quantity flags from the wrapped expression.
 */
package com.mirotro.datapipeline.internal.expression.arithmetic;

import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;

public class ArithmeticCoercionExpression extends ArithmeticExpression {

    private final Expression expression;

    public ArithmeticCoercionExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public Number evaluateToNumber(ExpressionContext context) {
        // A null result passes through as null. A non-null value that is not a Number makes the
        // cast throw ClassCastException.
        Object value = expression.evaluate(context);
        if (value == null) {
            return null;
        }
        return (Number) value;
    }

    @Override
    public String getSourceString() {
        return expression.getSourceString();
    }

    @Override
    public boolean isLiteral() {
        return expression.isLiteral();
    }

    @Override
    public boolean isVariable() {
        return expression.isVariable();
    }

    @Override
    public boolean isQuantity() {
        return expression.isQuantity();
    }

}
