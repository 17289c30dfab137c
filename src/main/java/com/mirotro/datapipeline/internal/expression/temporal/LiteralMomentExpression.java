/*
 * Produces a Moment from the wrapped expression's value by parsing that value's string form. The
 * keyword plays no part in evaluation and appears only in the source string.
 */
package com.mirotro.datapipeline.internal.expression.temporal;

import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.lang.Moment;

public class LiteralMomentExpression extends MomentExpression {

	private final String keyword;
	private final Expression expression;
	
	public LiteralMomentExpression(String keyword, Expression expression) {
		this.keyword = keyword;
		this.expression = expression;
	}
	
	@Override
	public Moment evaluateToMoment(ExpressionContext context) {
		Object value = expression.evaluate(context);
		// A null value yields a null Moment instead of a parse attempt.
		if (value == null) {
			return null;
		}
		// Values of any type are accepted, and only their toString text reaches
		// Moment.parseMoment.
		return Moment.parseMoment(value.toString());
	}
	
	@Override
	public String toString() {
		if (expression == null) {
			return "";
		}
		return expression.toString();
	}
	
	@Override
	public String getSourceString() {
		// The keyword comes before the inner expression's source text, separated by one space.
		return keyword + " " + expression.getSourceString();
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
