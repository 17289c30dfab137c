/*
 * Evaluates every argument once, left to right, then scores each candidate method against those
 * values and invokes the cheapest fit. match() checks the argument count and adds up a cost for
 * each parameter. convert() writes the converted value into the argument array and returns its
 * cost. A method that cannot take the values scores -1 and is dropped. When no method fits, a
 * DataException lists the values.
 */
package com.mirotro.datapipeline.internal.expression;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.lang.Moment;
import com.mirotro.datapipeline.internal.lang.TypeUtil;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Calls a registered function. Of the methods under the name, the one that takes the evaluated
 * arguments with the fewest conversions is invoked: numbers into int, long or double parameters,
 * a Moment into a Date, a one-letter String into a char, trailing arguments into a varargs array.
 */
public class FunctionCallExpression extends Expression {

    private final String name;
    private final List<Method> methods;
    private final Expression[] arguments;

    public FunctionCallExpression(String name, List<Method> methods, Expression[] arguments) {
        this.name = name;
        this.methods = methods;
        this.arguments = arguments;
    }

    @Override
    public Object evaluate(ExpressionContext context) {
        Object[] values = new Object[arguments.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = arguments[i].evaluate(context);
        }

        Method method = null;
        Object[] args = null;
        // Because the test is strict less-than, the first method in the list wins a tie. With
        // methods taking long and double, an Integer costs 2 for both, so the first one listed is
        // used. A Double costs 3 for long and 0 for double.
        int cost = Integer.MAX_VALUE;
        for (Method candidate : methods) {
            Object[] candidateArgs = new Object[candidate.getParameterTypes().length];
            int candidateCost = match(candidate, values, candidateArgs);
            if (candidateCost >= 0 && candidateCost < cost) {
                method = candidate;
                args = candidateArgs;
                cost = candidateCost;
            }
        }
        if (method == null) {
            throw new DataException("no function " + name + " takes these arguments")
                    .set("function", name).set("arguments", Arrays.asList(values));
        }

        try {
            // The receiver is null, so only static methods can be invoked. An exception thrown by
            // the function itself is unwrapped from the InvocationTargetException.
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw DataException.wrap(e.getCause()).set("function", name);
        } catch (Throwable e) {
            throw DataException.wrap(e).set("function", name);
        }
    }

    /**
     * Fills args for the method and returns the cost of the conversions, or -1 if it does not fit.
     */
    private static int match(Method method, Object[] values, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        // The varargs array parameter is not counted as fixed. With varargs the call needs at
        // least the fixed count; without varargs it needs exactly that count.
        int fixed = method.isVarArgs() ? types.length - 1 : types.length;
        if (values.length < fixed || (!method.isVarArgs() && values.length != fixed)) {
            return -1;
        }
        // A varargs call starts at cost 1, so a method that takes the values directly beats an
        // otherwise equal varargs method.
        int cost = method.isVarArgs() ? 1 : 0;
        for (int i = 0; i < fixed; i++) {
            int c = convert(values[i], types[i], args, i);
            if (c < 0) {
                return -1;
            }
            cost += c;
        }
        if (method.isVarArgs()) {
            Class<?> component = types[fixed].getComponentType();
            Object array = Array.newInstance(component, values.length - fixed);
            Object[] element = new Object[1];
            for (int i = fixed; i < values.length; i++) {
                int c = convert(values[i], component, element, 0);
                if (c < 0) {
                    return -1;
                }
                cost += c;
                Array.set(array, i - fixed, element[0]);
            }
            args[fixed] = array;
        }
        return cost;
    }

    private static int convert(Object value, Class<?> type, Object[] args, int index) {
        // A Moment passed to a Date parameter is converted first, so it then scores 0 as an exact
        // Date.
        if (value instanceof Moment && type == Date.class) {
            value = TypeUtil.convertToType(value, Date.class);
        }
        args[index] = value;
        if (value == null) {
            // Null fits any reference parameter at no cost, but it fits no primitive parameter.
            return type.isPrimitive() ? -1 : 0;
        }
        // A primitive parameter is compared through its wrapper class. The exact class costs 0,
        // and a subclass or implementation costs 1.
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        if (boxed == value.getClass()) {
            return 0;
        }
        if (boxed.isInstance(value)) {
            return 1;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            boolean fraction = value instanceof Double || value instanceof Float;
            if (type == int.class || type == long.class) {
                args[index] = type == int.class ? (Object) number.intValue() : (Object) number.longValue();
                // Passing a Double or Float to a whole-number parameter drops the fraction, so it
                // costs 3 instead of 2. For example, 2.9 passed to an int becomes 2.
                return fraction ? 3 : 2;
            }
            if (type == double.class) {
                args[index] = number.doubleValue();
                return 2;
            }
        }
        // A String of exactly one character fits a char parameter. A String of any other length
        // does not.
        if (type == char.class && value instanceof String && ((String) value).length() == 1) {
            args[index] = ((String) value).charAt(0);
            return 2;
        }
        return -1;
    }

    @Override
    public String getSourceString() {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < arguments.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(arguments[i].getSourceString());
        }
        return sb.append(')').toString();
    }

}
