/*
 * Combines two logical expressions with exclusive OR, which is true when exactly one side is true.
 * Source text places the stored operator between the two sides.
 */
package com.mirotro.datapipeline.internal.expression.logical;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;

public class XorExpression extends BinaryLogicalExpression {

    public XorExpression(LogicalExpression logicalExpression1,
                         LogicalExpression logicalExpression2, String operator) {
        super(logicalExpression1, logicalExpression2);
        setOriginalSourceCode(operator);
    }

    @Override
    public boolean evaluateToBoolean(ExpressionContext context) {
        // The ^ operator on booleans does not short-circuit, so both sides are always evaluated,
        // unlike in the and and or expressions.
        return getLogicalExpression1().evaluateToBoolean(context) ^ getLogicalExpression2().evaluateToBoolean(context);
    }

    @Override
    public String getSourceString() {
        return getLogicalExpression1().getSourceString() + " " + getOriginalSourceCode() + " " + getLogicalExpression2().getSourceString();
    }

}
