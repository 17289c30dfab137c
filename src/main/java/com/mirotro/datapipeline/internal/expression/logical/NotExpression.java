/*
 * Inverts one logical operand and renders it with a spelling chosen from the operator text it was
 * parsed from.
 */
package com.mirotro.datapipeline.internal.expression.logical;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;

public class NotExpression extends UnaryLogicalExpression {

    public NotExpression(LogicalExpression logicalExpression, String operator) {
        super(logicalExpression);
        setOriginalSourceCode(operator);
    }

    @Override
    public boolean evaluateToBoolean(ExpressionContext context) {
        return !getLogicalExpression1().evaluateToBoolean(context);
    }

    private String getOperator() {
        // Only the exact token "!" renders as "!". Any other spelling renders as "not " with a
        // trailing space, so the keyword stays separate from its operand.
        if ("!".equals(getOriginalSourceCode())) {
            return "!";
        } else {
            return "not ";
        }
    }

    @Override
    public String getSourceString() {
        // A quantity operand prints directly after the operator. Other operands get parentheses,
        // as in not (a and b).
        if (getLogicalExpression1().isQuantity()) {
            return getOperator() + getLogicalExpression1().getSourceString();
        } else {
            return getOperator() + "(" + getLogicalExpression1().getSourceString() + ")";
        }
    }

}
