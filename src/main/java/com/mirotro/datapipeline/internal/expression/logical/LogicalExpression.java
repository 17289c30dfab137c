/*
 * Base for boolean-valued expressions. Subclasses implement evaluateToBoolean, and the final
 * evaluate boxes that result so that generic expression callers receive a Boolean. The clone
 * method is made public so that nodes can be copied.
 */
package com.mirotro.datapipeline.internal.expression.logical;

import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;

public abstract class LogicalExpression extends Expression implements Cloneable {

    public abstract boolean evaluateToBoolean(ExpressionContext context);

    @Override
    public final Object evaluate(ExpressionContext context) {
        return new Boolean(evaluateToBoolean(context));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
