/*
 * Multiplies two arithmetic operands through NumericOperators.multiply. Source text is the two
 * sides joined by an asterisk.
 */
package com.mirotro.datapipeline.internal.expression.arithmetic;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.expression.numeric.NumericOperators;

public class MultiplicationExpression extends BinaryArithmeticExpression {

    public MultiplicationExpression(ArithmeticExpression arithmeticExpression1,
                                    ArithmeticExpression arithmeticExpression2) {
        super(arithmeticExpression1, arithmeticExpression2);
    }

    @Override
    public Number evaluateToNumber(ExpressionContext context) {
        // Both sides are evaluated and passed to lookup without a null check. When lookup returns
        // null the product is null, and errors are not wrapped as they are in division.
        Number number1 = getArithmeticExpression1().evaluateToNumber(context);
        Number number2 = getArithmeticExpression2().evaluateToNumber(context);
        NumericOperators operators = NumericOperators.lookup(number1, number2);
        if (operators == null) {
            return null;
        }
        return operators.multiply();
    }

    @Override
    public String getSourceString() {
        return getArithmeticExpression1().getSourceString() + " * " + getArithmeticExpression2().getSourceString();
    }

}
