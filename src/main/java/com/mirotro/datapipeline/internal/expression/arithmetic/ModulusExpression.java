/*
 * Computes the remainder of the left operand divided by the right through
 * NumericOperators.remainder. Source text puts a percent sign between the two sides.
 */
package com.mirotro.datapipeline.internal.expression.arithmetic;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.expression.numeric.NumericOperators;

public class ModulusExpression extends BinaryArithmeticExpression {

    public ModulusExpression(ArithmeticExpression arithmeticExpression1,
                             ArithmeticExpression arithmeticExpression2) {
        super(arithmeticExpression1, arithmeticExpression2);
    }

    @Override
    public Number evaluateToNumber(ExpressionContext context) {
        Number number1 = getArithmeticExpression1().evaluateToNumber(context);
        Number number2 = getArithmeticExpression2().evaluateToNumber(context);
        // A null on either side returns null without calling lookup. Otherwise the lookup result
        // is used directly, and any exception from lookup or remainder escapes without a
        // DataException wrapper.
        return number1 == null || number2 == null ? null : NumericOperators.lookup(number1, number2).remainder();
    }

    @Override
    public String getSourceString() {
        return getArithmeticExpression1().getSourceString() + " % " + getArithmeticExpression2().getSourceString();
    }

}
