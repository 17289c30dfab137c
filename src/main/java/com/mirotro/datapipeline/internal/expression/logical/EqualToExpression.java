/*
 * Tests two evaluated values for equality with loose typing. Identical references match, a single
 * null does not, dates become Moment values, numbers compare through NumericOperators, and a
 * string on either side forces a text comparison. NotEqualToExpression inherits this logic and
 * negates it.
 */
package com.mirotro.datapipeline.internal.expression.logical;

import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.expression.numeric.NumericOperators;
import com.mirotro.datapipeline.internal.lang.Moment;

import java.util.Date;

public class EqualToExpression extends BinaryRelationalExpression {

    public EqualToExpression(Expression expression1, Expression expression2, String operator) {
        super(expression1, expression2);
        setOriginalSourceCode(operator);
    }

    @Override
    public boolean evaluateToBoolean(ExpressionContext context) {
        Object value1 = getExpression1().evaluate(context);
        Object value2 = getExpression2().evaluate(context);

        // Reference equality also covers both sides being null, so null compared with null is
        // true.
        if (value1 == value2) {
            return true;

        } else if ((value1 == null) || (value2 == null)) {
            return false;

        } else { // neither is null

            // Each Date is rewrapped as a Moment built from its millisecond time before the type
            // checks, so dates reach the later branches as Moment objects.
            if (value1 instanceof Date) {
                value1 = new Moment(((Date) value1).getTime());
            }

            if (value2 instanceof Date) {
                value2 = new Moment(((Date) value2).getTime());
            }

            Class<?> class1 = value1.getClass();
            Class<?> class2 = value2.getClass();

            // Numbers of different classes, such as Integer 1 and Double 1.0, go to the operator
            // set chosen for the pair rather than to Integer.equals, which would return false for
            // a Double.
            if (NUMBER_TYPE.isAssignableFrom(class1) && NUMBER_TYPE.isAssignableFrom(class2)) {
                Number number1 = (Number) value1;
                Number number2 = (Number) value2;
                NumericOperators operators = NumericOperators.lookup(number1, number2);
                return operators.equalsTo();

            } else if (class1 == STRING_TYPE || class2 == STRING_TYPE){
                String s1 = value1.toString();
                String s2 = value2.toString();
                return s1.equals(s2);

            } else {
                return value1.equals(value2);
            }
        }
    }

    @Override
    public String getSourceString() {
        return getExpression1().getSourceString() + " " + getOriginalSourceCode() + " " + getExpression2().getSourceString();
    }

}
