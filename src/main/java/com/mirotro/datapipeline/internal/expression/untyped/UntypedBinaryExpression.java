/*
 * Holds the left and right operand expressions shared by the untyped binary operators. Subclasses
 * read them through the final getters both to evaluate and to build their source strings.
 */
package com.mirotro.datapipeline.internal.expression.untyped;

import com.mirotro.datapipeline.internal.expression.Expression;

public abstract class UntypedBinaryExpression extends Expression {
  private final Expression leftOperand;
  private final Expression rightOperand;

  public UntypedBinaryExpression(final Expression expression1, final Expression expression2) {
    this.leftOperand = expression1;
    this.rightOperand = expression2;
  }

  public final Expression getExpression1() {
    return leftOperand;
  }

  public final Expression getExpression2() {
    return rightOperand;
  }
}
