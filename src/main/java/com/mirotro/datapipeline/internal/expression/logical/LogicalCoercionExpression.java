/*
 * Adapts any expression to a boolean by evaluating it and converting the result to Boolean with
 * TypeUtil.convertToType. Source text and the literal, variable and quantity flags come from the
 * wrapped expression.
 */
package com.mirotro.datapipeline.internal.expression.logical;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.lang.TypeUtil;

public class LogicalCoercionExpression extends LogicalExpression {

    private final Expression expression;

    public LogicalCoercionExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public boolean evaluateToBoolean(ExpressionContext context) {
        try {
            Object object = expression.evaluate(context);
            Boolean bool = TypeUtil.convertToType(object, Boolean.class);
            // A null conversion result counts as false, so a missing value makes the condition
            // fail instead of throwing.
            if (bool == null) {
                return false;
            }
            return bool.booleanValue();
        } catch (Throwable t) {
            throw DataException.wrap(t);
        }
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
