/*
 * Divides the left operand by the right, choosing the arithmetic through NumericOperators.lookup
 * on both evaluated numbers. Source text is the two sides joined by a slash.
 */
package com.mirotro.datapipeline.internal.expression.arithmetic;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.expression.numeric.NumericOperators;

public class DivisionExpression extends BinaryArithmeticExpression {

    public DivisionExpression(ArithmeticExpression arithmeticExpression1,
                              ArithmeticExpression arithmeticExpression2) {
        super(arithmeticExpression1, arithmeticExpression2);
    }

    @Override
    public Number evaluateToNumber(ExpressionContext context) {
        // Both operands are evaluated before the lookup, left first, so any side effects of
        // evaluation happen in that order.
        Number number1 = getArithmeticExpression1().evaluateToNumber(context);
        Number number2 = getArithmeticExpression2().evaluateToNumber(context);
        try {
            NumericOperators operators = NumericOperators.lookup(number1, number2);
            // A null operator set from lookup gives a null quotient instead of an error.
            if (operators == null) {
                return null;
            }
            return operators.divide();
        } catch (Throwable t) {
            throw DataException.wrap(t).set("number1", number1).set("number2", number2);
        }
    }

    @Override
    public String getSourceString() {
        return getArithmeticExpression1().getSourceString() + " / " + getArithmeticExpression2().getSourceString();
    }

}
