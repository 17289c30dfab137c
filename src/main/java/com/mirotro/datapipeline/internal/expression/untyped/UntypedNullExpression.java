/*
 * A literal expression that always evaluates to null and prints as "null". In addition, a null
 * operand makes the sum equal to the other operand.
 */
package com.mirotro.datapipeline.internal.expression.untyped;

import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;

public final class UntypedNullExpression extends Expression {
  
  @Override
  public final Object evaluate(ExpressionContext context) {
    return null;
  }

  @Override
  public final String getSourceString() {
    return "null";
  }

  @Override
  public final boolean isLiteral() {
    return true;
  }

  @Override
  public final boolean isVariable() {
    return false;
  }
}
