/*
 * Combines two logical expressions with short-circuit AND. The operator text it was parsed from is
 * kept so that source rendering reproduces that spelling.
 */
package com.mirotro.datapipeline.internal.expression.logical;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;

public class AndExpression extends BinaryLogicalExpression {

    public AndExpression(LogicalExpression logicalExpression1,
                         LogicalExpression logicalExpression2, String operator) {
        super(logicalExpression1, logicalExpression2);
        setOriginalSourceCode(operator);
    }

    @Override
    public boolean evaluateToBoolean(ExpressionContext context) {
        // If the left side is false, the right side is never evaluated, so its side effects and
        // errors are skipped.
        return getLogicalExpression1().evaluateToBoolean(context) && getLogicalExpression2().evaluateToBoolean(context);
    }

    @Override
    public String getSourceString() {
        return getLogicalExpression1().getSourceString() + " " + getOriginalSourceCode() + " " + getLogicalExpression2().getSourceString();
    }

}
