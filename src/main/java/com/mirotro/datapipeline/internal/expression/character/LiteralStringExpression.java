package com.mirotro.datapipeline.internal.expression.character;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;

/**
 * A quoted string written in an expression; it prints back as written, quotes included.
 */
public class LiteralStringExpression extends CharacterExpression {

    private final String value;

    public LiteralStringExpression(String value, String sourceCode) {
        this.value = value;
        setOriginalSourceCode(sourceCode);
    }

    @Override
    public String evaluateToString(ExpressionContext context) {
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
