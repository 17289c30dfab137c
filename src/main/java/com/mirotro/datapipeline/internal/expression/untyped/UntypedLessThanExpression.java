/*
 * Implements the strict < operator for untyped values by overriding the per-type hooks of
 * UntypedRelationalExpression. Intervals and moments compare themselves, numbers use the operator
 * NumericOperators.lookup picks for the pair, and strings use StringComparator.
 */
package com.mirotro.datapipeline.internal.expression.untyped;

import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.numeric.NumericOperators;
import com.mirotro.datapipeline.internal.lang.Interval;
import com.mirotro.datapipeline.internal.lang.Moment;
import com.mirotro.datapipeline.internal.lang.comparator.StringComparator;

public class UntypedLessThanExpression extends UntypedRelationalExpression {

  public UntypedLessThanExpression(final Expression expression1, final Expression expression2) {
    super(expression1, expression2);
  }

  /**
   * Returns false for equal operands, since a strict comparison cannot hold for them.
   */
  @Override
  public boolean evaluateToBoolean_Object1EqualsObject2() {
    return false;
  }

  @Override
  public boolean evaluateToBoolean(final Interval value1, final Interval value2) {
    return value1.isLessThan(value2);
  }

  @Override
  public boolean evaluateToBoolean(final Moment value1, final Moment value2) {
    return value1.isLessThan(value2);
  }

  @Override
  public boolean evaluateToBoolean(final Number value1, final Number value2) {
    return NumericOperators.lookup(value1, value2).lessThan();
  }

  @Override
  public boolean evaluateToBoolean(final String value1, final String value2) {
    // Only a compare result of exactly -1 counts as less, so this relies on StringComparator
    // returning -1, 0 or 1.
    return StringComparator.INSTANCE.compare(value1, value2) == -1;
  }

  @Override
  public String getSourceString() {
    return getExpression1().getSourceString() + " < " + getExpression2().getSourceString();
  }
}
