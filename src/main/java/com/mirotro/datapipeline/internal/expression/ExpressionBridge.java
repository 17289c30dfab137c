/*
 * Evaluates an expression string against one record by parsing it and running it in a context that
 * wraps that record.
 */
package com.mirotro.datapipeline.internal.expression;

import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.parser.Parser;

public class ExpressionBridge implements IExpressionBridge {

    @Override
    public <T> T evaluate(Record context, String expression) {
        RecordExpressionContext expressionContext = new RecordExpressionContext();
        expressionContext.setRecord(context);
        Expression expr = Parser.parseExpression(expression);
        // The cast is unchecked, so a wrong T surfaces as a ClassCastException at the caller.
        return (T) expr.evaluate(expressionContext);
    }

}
