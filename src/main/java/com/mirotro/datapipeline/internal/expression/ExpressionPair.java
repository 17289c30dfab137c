/*
 * Groups two expressions into a comma-separated sequence that cannot be evaluated itself. Nested
 * pairs are flattened on demand into a plain array of leaf expressions, in left-to-right order.
 */
package com.mirotro.datapipeline.internal.expression;

import java.util.ArrayList;
import java.util.List;

public final class ExpressionPair extends Expression {

    private final Expression first;
    private final Expression second;

    public ExpressionPair(Expression first, Expression second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object evaluate(ExpressionContext context) {
        throw new UnsupportedOperationException(ExpressionPair.class.getName() + "s cannot be evaluated");
    }

    /**
     * For Pair(Pair(a, b), c) the result is [a, b, c].
     */
    public final Expression[] getExpressions() {
        List<Expression> list = new ArrayList<Expression>();
        collectExpressions(list);
        return list.toArray(new Expression[list.size()]);
    }

    private final List<Expression> collectExpressions(List<Expression> expressions) {
        addExpression(this.first, expressions);
        addExpression(this.second, expressions);
        return expressions;
    }

    private final static void addExpression(Expression expression, List<Expression> expressions) {
        // Recursing into a nested pair appends its leaves to the same list instead of adding the
        // pair as one element.
        if (expression instanceof ExpressionPair) {
            ((ExpressionPair) expression).collectExpressions(expressions);
        } else {
            expressions.add(expression);
        }
    }

    @Override
    public final String getSourceString() {
        return first.getSourceString() + ", " + second.getSourceString();
    }

}
