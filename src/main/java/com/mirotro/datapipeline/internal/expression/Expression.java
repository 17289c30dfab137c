package com.mirotro.datapipeline.internal.expression;

import com.mirotro.datapipeline.expression.ASTNode;
import com.mirotro.datapipeline.internal.lang.Interval;
import com.mirotro.datapipeline.internal.lang.Moment;

import java.util.Date;

/**
 * A node of a parsed expression.
 */
public abstract class Expression implements ASTNode {

    protected static final Class<Number> NUMBER_TYPE = Number.class;
    protected static final Class<String> STRING_TYPE = String.class;
    protected static final Class<Interval> INTERVAL_TYPE = Interval.class;
    protected static final Class<Moment> MOMENT_TYPE = Moment.class;

    /**
     * The name a bare "?" stands for on this thread; "?" itself, as nothing sets another.
     */
    private static final ThreadLocal<String> threadLocalVariableName = new ThreadLocal<String>() {
        @Override
        protected String initialValue() {
            return "?";
        }
    };

    private String originalSourceCode;

    public abstract Object evaluate(ExpressionContext context);

    public boolean isLiteral() {
        return false;
    }

    public boolean isVariable() {
        return false;
    }

    public boolean isQuantity() {
        return false;
    }

    protected void setOriginalSourceCode(String originalSourceCode) {
        this.originalSourceCode = originalSourceCode;
    }

    protected String getOriginalSourceCode() {
        return originalSourceCode;
    }

    protected static String getThreadLocalVariableName() {
        return threadLocalVariableName.get();
    }

    /**
     * The type a variable's value is converted to: the declared type, else the value's own class.
     * A Moment stays a Moment where a Date is declared.
     */
    protected static Class<?> getType(Class<?> declaredType, Object value) {
        if (declaredType != null && !(value instanceof Moment && Date.class.isAssignableFrom(declaredType))) {
            return declaredType;
        }
        return value == null ? Object.class : value.getClass();
    }

}
