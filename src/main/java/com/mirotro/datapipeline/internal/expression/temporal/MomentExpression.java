/*
 * Narrows the generic evaluate result to a Moment. evaluate is final, so subclasses implement only
 * evaluateToMoment, and typed callers can call that method directly.
 */
package com.mirotro.datapipeline.internal.expression.temporal;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.lang.Moment;

public abstract class MomentExpression extends TemporalExpression {

	@Override
	public final Object evaluate(ExpressionContext context) {
		return evaluateToMoment(context);
	}
	
	public abstract Moment evaluateToMoment(ExpressionContext context);
	
}
