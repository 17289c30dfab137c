package com.mirotro.datapipeline.expression;

import com.mirotro.datapipeline.core.DataException;

/**
 * Expression text that could not be parsed; the cause tells why.
 */
public class ParseException extends DataException {

    private String expressionAsString;

    public ParseException(Throwable cause) {
        super(cause);
    }

    public String getExpressionAsString() {
        return expressionAsString;
    }

    public ParseException setExpressionAsString(String expression) {
        this.expressionAsString = expression;
        return this;
    }

}
