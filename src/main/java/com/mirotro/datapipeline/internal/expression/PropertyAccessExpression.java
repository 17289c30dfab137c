/*
 * Reads a named property from the value of another expression: the reference is evaluated first,
 * and the name lookup is handed to ExpressionContext.Helper.getQualifiedValue.
 */
package com.mirotro.datapipeline.internal.expression;

public class PropertyAccessExpression extends Expression {

    private final Expression reference;
    private final String property;

    public PropertyAccessExpression(Expression reference, String property) {
        this.reference = reference;
        this.property = property;
    }

    public Expression getReference() {
        return reference;
    }

    public String getProperty() {
        return property;
    }

    @Override
    public Object evaluate(final ExpressionContext context) {
        Object reference = this.reference.evaluate(context);
        return ExpressionContext.Helper.getQualifiedValue(reference, property);
    }

    @Override
    public String getSourceString() {
        // Rebuilds the source as reference.property, e.g. a.b for reference a and property b.
        return reference.getSourceString() + "." + property;
    }

}
