/*
 * Base of the expressions that yield a Number. evaluate is final and just returns
 * evaluateToNumber, so subclasses implement only the numeric form.
 */
package com.mirotro.datapipeline.internal.expression.arithmetic;

import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;

public abstract class ArithmeticExpression extends Expression {

    public abstract Number evaluateToNumber(ExpressionContext context);

    @Override
    public final Object evaluate(ExpressionContext context) {
        return evaluateToNumber(context);
    }

}
