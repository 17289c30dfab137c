/*
 * Defines the operator set that every numeric type must supply and picks the implementation for a
 * pair of operands. lookup promotes both operands to the widest type present and builds the
 * matching subclass, which then evaluates operators on the stored pair. The object is immutable,
 * so each operand pair needs a new lookup.
 */
package com.mirotro.datapipeline.internal.expression.numeric;

import com.mirotro.datapipeline.internal.lang.Util;

import java.math.BigDecimal;
import java.math.BigInteger;

public abstract class NumericOperators<T extends Number> {

	/**
	 * This is the left operand of binary operators and the only operand of unary ones.
	 */
	protected final T value1;
	protected final T value2;
	
	public NumericOperators(T value1, T value2) {
		this.value1 = value1;
		this.value2 = value2;
	}
	
	public T getValue1() {
		return value1;
	}
	
	public T getValue2() {
		return value2;
	}
	
	public abstract T add();
	public abstract T subtract();
	public abstract T multiply();
	public abstract T divide();
	public abstract T remainder();
	public abstract T raise();
	public abstract T positive();
	public abstract T negative();
	
	public abstract boolean equalsTo();
	public abstract boolean notEqualsTo();
	public abstract boolean greaterThan();
	public abstract boolean greaterThanOrEqualTo();
	public abstract boolean lessThan();
	public abstract boolean lessThanOrEqualTo();
	
	/**
	 * The single operand is paired with itself so that unary operators use the same dispatch as
	 * binary ones.
	 */
	public static NumericOperators<?> lookup(Number value1) {
		return lookup(value1, value1);
	}
	
	public static NumericOperators<?> lookup(Number value1, Number value2) {
		// A null on either side returns no operator object at all, so callers must check for null.
		if (value1 == null || value2 == null) {
			return null;
		}
		
		// Promotion order is BigDecimal, then Double or Float, both as double, then BigInteger,
		// then long. For example, Integer 3 with Float 1.5 gives DoubleOperators(3.0, 1.5), and
		// Integer 3 with BigInteger 5 gives BigIntegerOperators.
		if (value1 instanceof BigDecimal || value2 instanceof BigDecimal) {
			return new BigDecimalOperators(Util.toBigDecimal(value1), Util.toBigDecimal(value2));
		}
		
		if (value1 instanceof Double || value2 instanceof Double) {
			return new DoubleOperators(value1.doubleValue(), value2.doubleValue());
		}
		
		if (value1 instanceof Float || value2 instanceof Float) {
			return new DoubleOperators(value1.doubleValue(), value2.doubleValue());
		}
		
		if (value1 instanceof BigInteger || value2 instanceof BigInteger) {
			return new BigIntegerOperators(Util.toBigInteger(value1), Util.toBigInteger(value2));
		}
		
		// Remaining types such as Integer, Short, Byte and Long are widened through longValue.
		return new LongOperators(value1.longValue(), value2.longValue());
	}

}
