/*
 * Filter that parses a logical expression once at construction and evaluates it against each
 * record through a single reused RecordExpressionContext built from the given field declarations.
 */
package com.mirotro.datapipeline.filter;

import com.mirotro.datapipeline.core.FieldDeclarations;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.expression.RecordExpressionContext;
import com.mirotro.datapipeline.internal.expression.logical.LogicalExpression;
import com.mirotro.datapipeline.internal.parser.Parser;

public class FilterExpression extends Filter {

	private final String expression;
	private final LogicalExpression parsedExpression;
	private final RecordExpressionContext context;

	public FilterExpression(String expression, FieldDeclarations fields) {
		this.expression = expression;
		this.parsedExpression = Parser.parseLogicalExpression(expression);
		this.context = new RecordExpressionContext(fields);
	}

	public FilterExpression(String expression) {
		this(expression, new FieldDeclarations());
	}

	public boolean allow(Record record) {
		// The shared context must point at the current record before evaluation, so each call
		// overwrites the record left by the previous one.
		context.setRecord(record);
		return parsedExpression.evaluateToBoolean(context);
	}

	@Override
	public String toString() {
		return "record satisfies expression: " + expression;
	}

}
