/*
 * Evaluates the left operand, then the right one. NumericOperators.lookup then chooses the
 * operations for that pair of numbers before the subtraction is done.
 */
package com.mirotro.datapipeline.internal.expression.arithmetic;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.expression.numeric.NumericOperators;

public class SubtractionExpression extends BinaryArithmeticExpression {

    public SubtractionExpression(ArithmeticExpression arithmeticExpression1,
                                 ArithmeticExpression arithmeticExpression2) {
        super(arithmeticExpression1, arithmeticExpression2);
    }

    @Override
    public Number evaluateToNumber(ExpressionContext context) {
        Number number1 = getArithmeticExpression1().evaluateToNumber(context);
        Number number2 = getArithmeticExpression2().evaluateToNumber(context);
        NumericOperators<?> operators = NumericOperators.lookup(number1, number2);
        // A null operand gives null, as in multiplication.
        return operators == null ? null : operators.subtract();
    }

    @Override
    public String getSourceString() {
        // The operands are joined with " - " and no parentheses are added. For x and 1 this prints
        // x - 1.
        return getArithmeticExpression1().getSourceString() + " - " + getArithmeticExpression2().getSourceString();
    }

}
