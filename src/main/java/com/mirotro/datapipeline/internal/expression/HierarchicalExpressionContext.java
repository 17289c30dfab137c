/*
 * Chains expression contexts: each lookup asks the subclass first and asks the parent only when
 * nothing is found locally, and that parent may itself be another chained context. The lookup
 * methods are final, so subclasses supply only the local part.
 */
package com.mirotro.datapipeline.internal.expression;

public abstract class HierarchicalExpressionContext extends ExpressionContext {

    private ExpressionContext parent = ExpressionContext.NULL;

    public ExpressionContext getParent() {
        return parent;
    }

    public HierarchicalExpressionContext setParent(ExpressionContext parent) {
        // A null parent is replaced by ExpressionContext.NULL, so the fallback calls never need a
        // null check.
        if (parent == null) {
            parent = ExpressionContext.NULL;
        }
        this.parent = parent;
        return this;
    }

    @Override
    public final Class<?> getType(String name) {
        Class<?> result;
        if ((result = getTypeImpl(name)) == null) {
            result = parent.getType(name);
        }
        return result;
    }

    @Override
    public final Object getValue(String name) {
        Object result;
        // Fallback is triggered by a null value, not by absence of the key.
        if ((result = getValueImpl(name)) == null) {
            result = parent.getValue(name);
        }
        return result;
    }

    @Override
    public final boolean containsKey(String name) {
        boolean result;
        if (!(result = containsKeyImpl(name))) {
            result = parent.containsKey(name);
        }
        return result;
    }

    protected abstract Class<?> getTypeImpl(String name);

    protected abstract Object getValueImpl(String name);

    protected abstract boolean containsKeyImpl(String name);

}
