/*
 * Base of the expressions that yield a String. evaluate is final and just returns
 * evaluateToString, so subclasses implement only the text form.
 */
package com.mirotro.datapipeline.internal.expression.character;

import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;

public abstract class CharacterExpression extends Expression {

    public abstract String evaluateToString(ExpressionContext context);

    @Override
    public final Object evaluate(ExpressionContext context) {
        return evaluateToString(context);
    }

}
