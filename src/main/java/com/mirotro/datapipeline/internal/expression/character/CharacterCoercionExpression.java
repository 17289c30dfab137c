/*
 * Adapts any expression to a character expression by evaluating it and converting a non-null
 * result to text with toString, while null stays null. Source text and the literal, variable and
 * quantity flags come from the wrapped expression.
 */
package com.mirotro.datapipeline.internal.expression.character;

import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;

public class CharacterCoercionExpression extends CharacterExpression {

    private final Expression expression;

    public CharacterCoercionExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public String evaluateToString(ExpressionContext context) {
        Object value = expression.evaluate(context);
        if (value == null) {
            return null;
        }
        // Any object type is accepted, so the number 42 becomes "42" and Boolean true becomes
        // "true". No cast can fail here as it can in the arithmetic coercion.
        return value.toString();
    }

    @Override
    public String getSourceString() {
        return expression.getSourceString();
    }

    @Override
    public boolean isLiteral() {
        return expression.isLiteral();
    }

    @Override
    public boolean isVariable() {
        return expression.isVariable();
    }

    @Override
    public boolean isQuantity() {
        return expression.isQuantity();
    }

}
