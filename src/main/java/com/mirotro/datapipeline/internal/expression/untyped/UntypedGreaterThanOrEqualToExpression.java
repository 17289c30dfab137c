/*
 * Implements the >= operator for untyped values by overriding the per-type hooks of
 * UntypedRelationalExpression. Intervals and moments compare themselves, numbers use the operator
 * NumericOperators.lookup picks for the pair, and strings use StringComparator.
 */
package com.mirotro.datapipeline.internal.expression.untyped;

import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.numeric.NumericOperators;
import com.mirotro.datapipeline.internal.lang.Interval;
import com.mirotro.datapipeline.internal.lang.Moment;
import com.mirotro.datapipeline.internal.lang.comparator.StringComparator;

public class UntypedGreaterThanOrEqualToExpression extends UntypedRelationalExpression {

  public UntypedGreaterThanOrEqualToExpression(final Expression expression1, final Expression expression2) {
    super(expression1, expression2);
  }

  @Override
  public boolean evaluateToBoolean_Object1EqualsObject2() {
    // Returns true because equal operands satisfy >=, unlike the strict > variant.
    return true;
  }

  @Override
  public boolean evaluateToBoolean(final Interval value1, final Interval value2) {
    return value1.isGreaterThanOrEqualTo(value2);
  }

  @Override
  public boolean evaluateToBoolean(final Moment value1, final Moment value2) {
    return value1.isGreaterThanOrEqualTo(value2);
  }

  @Override
  public boolean evaluateToBoolean(final Number value1, final Number value2) {
    return NumericOperators.lookup(value1, value2).greaterThanOrEqualTo();
  }

  @Override
  public boolean evaluateToBoolean(final String value1, final String value2) {
    // Any result other than -1 counts, so equal strings (compare gives 0) satisfy >= and so does a
    // result of 1.
    return StringComparator.INSTANCE.compare(value1, value2) != -1;
  }

  @Override
  public String getSourceString() {
    return getExpression1().getSourceString() + " >= " + getExpression2().getSourceString();
  }
}
