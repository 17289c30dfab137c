/*
 * Narrows the generic evaluate result to an Interval. evaluate is final, so subclasses implement
 * only evaluateToInterval, and callers that need a typed Interval can call it directly.
 */
package com.mirotro.datapipeline.internal.expression.temporal;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.lang.Interval;

public abstract class IntervalExpression extends TemporalExpression {

	@Override
	public final Object evaluate(ExpressionContext context) {
		return evaluateToInterval(context);
	}
	
	public abstract Interval evaluateToInterval(ExpressionContext context);
	
}
