/*
 * Applies unary plus to one arithmetic operand through the single-argument NumericOperators
 * lookup. A null operand gives null without calling lookup.
 */
package com.mirotro.datapipeline.internal.expression.arithmetic;

import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.expression.numeric.NumericOperators;

public class PositiveQuantityExpression extends UnaryArithmeticExpression {

    public PositiveQuantityExpression(ArithmeticExpression arithmeticExpression) {
        super(arithmeticExpression);
    }

    @Override
    public Number evaluateToNumber(ExpressionContext context) {
        Number number1 = getArithmeticExpression1().evaluateToNumber(context);
        return number1 == null ? null : NumericOperators.lookup(number1).positive();
    }

    @Override
    public String getSourceString() {
        // A quantity operand prints directly after the sign, as in +x. Any other operand is
        // parenthesized, as in +(a - b), so the sign visibly covers the whole subexpression.
        if (getArithmeticExpression1().isQuantity()) {
            return "+" + getArithmeticExpression1().getSourceString();
        } else {
            return "+" + "(" + getArithmeticExpression1().getSourceString() + ")";
        }
    }

}
