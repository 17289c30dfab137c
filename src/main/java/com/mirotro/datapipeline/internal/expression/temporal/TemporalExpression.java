package com.mirotro.datapipeline.internal.expression.temporal;

import com.mirotro.datapipeline.internal.expression.Expression;

/**
 * Base of the expressions that yield an Interval or a Moment.
 */
public abstract class TemporalExpression extends Expression {

}
