package com.mirotro.datapipeline.internal.expression.logical;

/**
 * Base of the logical expressions that compare two values.
 */
public abstract class RelationalExpression extends LogicalExpression {

}
