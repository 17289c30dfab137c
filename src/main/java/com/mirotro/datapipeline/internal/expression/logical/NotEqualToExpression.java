/*
 * Negates the equality test inherited from EqualToExpression, so every coercion rule there applies
 * in reverse. Source text places the stored operator between the two sides.
 */
package com.mirotro.datapipeline.internal.expression.logical;

import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;

public class NotEqualToExpression extends EqualToExpression {

    public NotEqualToExpression(Expression expression1, Expression expression2, String operator) {
        super(expression1, expression2, operator);
    }

    @Override
    public boolean evaluateToBoolean(ExpressionContext context) {
        // For example, null against null gives false here, and the number 5 against the string "5"
        // also gives false.
        return !super.evaluateToBoolean(context);
    }

    @Override
    public String getSourceString() {
        return getExpression1().getSourceString() + " " + getOriginalSourceCode() + " " + getExpression2().getSourceString();
    }

}
