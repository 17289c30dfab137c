/*
 * Evaluates the + operator on untyped values, choosing the operation from the runtime classes of
 * both results. A null side yields the other side, and Date values become Moment. String
 * concatenation, interval addition, moment shifting and numeric addition are then tried in that
 * order, and any other pairing raises a DataException naming both types.
 */
package com.mirotro.datapipeline.internal.expression.untyped;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.expression.numeric.NumericOperators;
import com.mirotro.datapipeline.internal.lang.Interval;
import com.mirotro.datapipeline.internal.lang.Moment;
import com.mirotro.datapipeline.internal.lang.TypeUtil;

import java.util.Date;

public class UntypedAdditionExpression extends UntypedBinaryExpression {

  public UntypedAdditionExpression(final Expression expression1, final Expression expression2) {
    super(expression1, expression2);
  }

  @Override
  public Object evaluate(ExpressionContext context) {
    Object value1 = getExpression1().evaluate(context);
    Object value2 = getExpression2().evaluate(context);

    // Null acts as an identity, so null + 5 gives 5.
    if (value1 == null) {
      return value2;
    }
    if (value2 == null) {
      return value1;
    }

    // Converting here lets a Date reach the Moment checks below and be shifted by an Interval.
    if (value1 instanceof Date) {
      value1 = new Moment(((Date)value1).getTime());
    }
    if (value2 instanceof Date) {
      value2 = new Moment(((Date)value2).getTime());
    }

    final Class<?> type1 = value1.getClass();
    final Class<?> type2 = value2.getClass();

    // Checked first, so a string on either side concatenates via toString whatever the other
    // operand is.
    if (type1 == STRING_TYPE || type2 == STRING_TYPE) {
      return value1.toString() + value2.toString();
    }
    if (type1 == INTERVAL_TYPE && type2 == INTERVAL_TYPE) {
      return ((Interval)value1).add((Interval)value2);
    }
    if (type1 == MOMENT_TYPE && type2 == INTERVAL_TYPE) {
      return ((Moment)value1).add(((Interval)value2));
    }
    // Interval + Moment is swapped so the Moment performs the add, making the sum
    // order-independent.
    if (type1 == INTERVAL_TYPE && type2 == MOMENT_TYPE) {
      return ((Moment)value2).add((Interval)value1);
    } else if (value1 instanceof Number && value2 instanceof Number) {
      // Unlike the exact-class checks above, this accepts any Number subclass and lets
      // NumericOperators pick the arithmetic for the pair.
      return NumericOperators.lookup((Number)value1, (Number)value2).add();
    }

    throw new DataException("Cannot add a ["+ TypeUtil.getJavaName(type1) +"] to a ["+ TypeUtil.getJavaName(type2) +"]");
  }

  @Override
  public String getSourceString() {
    return getExpression1().getSourceString() + " + " + getExpression2().getSourceString();
  }
}
