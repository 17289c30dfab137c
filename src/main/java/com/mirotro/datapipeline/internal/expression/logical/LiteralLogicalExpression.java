/*
 * Represents a constant true or false that returns its fixed value for any context and renders the
 * exact source token it was built from. TRUE and FALSE are shared instances for the plain
 * spellings.
 */
package com.mirotro.datapipeline.internal.expression.logical;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;

public class LiteralLogicalExpression extends LogicalExpression {

    public static final LiteralLogicalExpression TRUE = new LiteralLogicalExpression(true, "true");
    public static final LiteralLogicalExpression FALSE = new LiteralLogicalExpression(false, "false");

    private final boolean value;

    /**
     * The source token is stored apart from the value, so a literal spelled differently still
     * renders exactly as written.
     */
    public LiteralLogicalExpression(boolean value, String sourceCode) {
        this.value = value;
        setOriginalSourceCode(sourceCode);
    }

    @Override
    public boolean evaluateToBoolean(ExpressionContext context) {
        return value;
    }

    @Override
    public String getSourceString() {
        return getOriginalSourceCode();
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    public boolean isVariable() {
        return false;
    }

}
