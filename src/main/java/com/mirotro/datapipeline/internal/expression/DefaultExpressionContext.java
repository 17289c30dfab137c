/*
 * Holds variables in a local map and serves them to the HierarchicalExpressionContext lookup
 * chain, which falls back to the parent whenever a local lookup yields null. Each entry keeps a
 * value plus an optional declared type.
 */
package com.mirotro.datapipeline.internal.expression;

import java.util.HashMap;
import java.util.Map;

public class DefaultExpressionContext extends HierarchicalExpressionContext {

    private Map<String, Variable> variables = new HashMap<String, Variable>();

    @Override
    protected Class<?> getTypeImpl(String name) {
        // The declared type wins, otherwise the value's runtime class is used; a variable with
        // neither reports null, which defers to the parent.
        Variable variable;
        if ((variable = variables.get(name)) == null) {
            return null;
        }

        if (variable.type != null) {
            return variable.type;
        }

        if (variable.value == null) {
            return null;
        }

        return variable.value.getClass();
    }

    @Override
    protected Object getValueImpl(String name) {
        Variable variable;
        if ((variable = variables.get(name)) == null) {
            return null;
        }

        // A variable stored with a null value returns null here, so getValue still falls through
        // to the parent even though containsKey reports the name.
        return variable.value;
    }

    public void setValue(String name, Object value) {
        setValue(name, value, null);
    }

    public void setValue(String name, Object value, Class<?> type) {
        variables.put(name, new Variable(value, type));
    }

    public Object removeValue(String name) {
        Variable variable = variables.remove(name);
        return variable == null ? null : variable.value;
    }

    public void removeAllValues() {
        variables.clear();
    }

    @Override
    protected boolean containsKeyImpl(String name) {
        return variables.containsKey(name);
    }

    /**
     * With override, incoming entries replace same-named ones. Without it, a merged copy is built
     * with existing entries laid over the incoming ones and then swapped in, so current values
     * win.
     */
    public void copyFrom(Map<String, Variable> variables, boolean override) {
        if (override) {
            this.variables.putAll(variables);
        } else {
            Map<String, Variable> src = variables;
            variables = new HashMap<String, Variable>(src);
            variables.putAll(this.variables);
            this.variables = variables;
        }
    }

    private static class Variable {
        public final Object value;
        public final Class<?> type;

        public Variable(Object value, Class<?> type) {
            this.value = value;
            this.type = type;
        }

    }
}
