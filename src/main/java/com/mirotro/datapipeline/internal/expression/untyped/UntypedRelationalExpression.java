/*
 * Evaluates both operands and turns any Date into a Moment. It tests equality first and only then
 * picks a typed comparison from the classes of the values. Subclasses supply the operator through
 * five abstract methods: one answer for equal values, and one comparison each for numbers, text,
 * Moments and Intervals. Any other pair of types fails, as does a mixed pair with no String on
 * either side.
 */
package com.mirotro.datapipeline.internal.expression.untyped;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.lang.Interval;
import com.mirotro.datapipeline.internal.lang.Moment;
import com.mirotro.datapipeline.internal.lang.TypeUtil;

import java.util.Date;

/**
 * Compares two values of any type. Equal values (null and null included) take the subclass's
 * answer for equality; a single null compares false; a String on either side compares as text.
 */
public abstract class UntypedRelationalExpression extends UntypedBinaryExpression {

  public UntypedRelationalExpression(final Expression expression1, final Expression expression2) {
    super(expression1, expression2);
  }

  public abstract boolean evaluateToBoolean_Object1EqualsObject2();

  public abstract boolean evaluateToBoolean(Interval value1, Interval value2);

  public abstract boolean evaluateToBoolean(Moment value1, Moment value2);

  public abstract boolean evaluateToBoolean(Number value1, Number value2);

  public abstract boolean evaluateToBoolean(String value1, String value2);

  @Override
  public Object evaluate(ExpressionContext context) {
    Object value1 = getExpression1().evaluate(context);
    Object value2 = getExpression2().evaluate(context);

    if (value1 instanceof Date) {
      // A Date is rewrapped as a Moment at the same millisecond, so Dates and Moments both reach
      // the Moment comparison.
      value1 = new Moment(((Date)value1).getTime());
    }
    if (value2 instanceof Date) {
      value2 = new Moment(((Date)value2).getTime());
    }

    if (value1 == value2 || (value1 != null && value1.equals(value2))) {
      return evaluateToBoolean_Object1EqualsObject2();
    }
    if (value1 == null || value2 == null) {
      return false;
    }

    final Class<?> type1 = value1.getClass();
    final Class<?> type2 = value2.getClass();

    // Numbers are checked before text. Two numbers of different classes, such as 2 and 2.0,
    // therefore go to the number comparison.
    if (value1 instanceof Number && value2 instanceof Number) {
      return evaluateToBoolean((Number)value1, (Number)value2);
    }
    // One String is enough to compare as text. For example, 10 against "9" compares the text "10"
    // with "9", not the numbers.
    if (type1 == STRING_TYPE || type2 == STRING_TYPE) {
      return evaluateToBoolean(value1.toString(), value2.toString());
    }
    // Moments and Intervals must both be of exactly that class. Anything else falls through to the
    // error.
    if (type1 == MOMENT_TYPE && type2 == MOMENT_TYPE) {
      return evaluateToBoolean((Moment)value1, (Moment)value2);
    }
    if (type1 == INTERVAL_TYPE && type2 == INTERVAL_TYPE) {
      return evaluateToBoolean((Interval)value1, (Interval)value2);
    }

    throw new DataException("Cannot compare a ["+ TypeUtil.getJavaName(type1) +"] to a ["+ TypeUtil.getJavaName(type2) +"]");
  }

}
