/*
 * Builds an Interval from a numeric amount expression and a unit word. It re-evaluates the amount
 * on each call and renders its source back as the amount's source, a space, then the unit.
 */
package com.mirotro.datapipeline.internal.expression.temporal;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.expression.arithmetic.ArithmeticExpression;
import com.mirotro.datapipeline.internal.lang.Interval;

public class LiteralIntervalExpression extends IntervalExpression {

	private final ArithmeticExpression amountExpression;
	private final String unit;

	public LiteralIntervalExpression(ArithmeticExpression amountExpression, String unit) {
		this.amountExpression = amountExpression;
		this.unit = unit;
	}

	@Override
	public Interval evaluateToInterval(ExpressionContext context) {
		// longValue truncates a fractional amount, so 2.7 becomes 2 before parsing with the unit.
		long amount = amountExpression.evaluateToNumber(context).longValue();
		return Interval.parseInterval(amount, unit);
	}
	
	@Override
	public String getSourceString() {
		return amountExpression.getSourceString() + " " + unit;
	}

	@Override
	public boolean isLiteral() {
		return true;
	}

	@Override
	public boolean isVariable() {
		return false;
	}

}
