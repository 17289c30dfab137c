/*
 * Holds a number that is already parsed, together with the text it came from. Evaluation ignores
 * the context. The source string is the stored text, so 1.50 written in the expression prints
 * again as 1.50, not 1.5.
 */
package com.mirotro.datapipeline.internal.expression.arithmetic;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;

/**
 * A number written in an expression; it prints back as written.
 */
public class LiteralNumberExpression extends ArithmeticExpression {

    private final Number value;

    public LiteralNumberExpression(Number value, String sourceCode) {
        this.value = value;
        setOriginalSourceCode(sourceCode);
    }

    @Override
    public Number evaluateToNumber(ExpressionContext context) {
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

}
