/*
 * Wraps one expression to mark it as grouped: evaluation passes straight through, isQuantity
 * reports true, and the source string restores the parentheses.
 */
package com.mirotro.datapipeline.internal.expression;

public class QuantityExpression extends Expression {

    private final Expression expression;

    public QuantityExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public Object evaluate(final ExpressionContext context) {
        return expression.evaluate(context);
    }

    @Override
    public String getSourceString() {
        // Literals and variables need no parentheses, so x prints as x but a + b prints as (a +
        // b).
        if (expression.isLiteral() || expression.isVariable()) {
            return expression.getSourceString();
        } else {
            return "(" + expression.getSourceString() + ")";
        }
    }

    @Override
    public boolean isQuantity() {
        return true;
    }

}
