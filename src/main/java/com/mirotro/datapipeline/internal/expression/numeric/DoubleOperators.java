/*
 * Applies the arithmetic and comparison operators to two Double operands by unboxing them to
 * primitive doubles and boxing the result. IEEE rules apply throughout: a zero divisor yields
 * infinity or NaN rather than an exception, and comparisons involving NaN are false.
 */
package com.mirotro.datapipeline.internal.expression.numeric;

import com.mirotro.datapipeline.internal.lang.Util;

public class DoubleOperators extends NumericOperators<Double> {

	public DoubleOperators(Double value1, Double value2) {
		super(value1, value2);
	}

	@Override
	public Double add() {
		return value1.doubleValue() + value2.doubleValue();
	}
	
	@Override
	public Double subtract() {
		return value1.doubleValue() - value2.doubleValue();
	}
	
	@Override
	public Double multiply() {
		return value1.doubleValue() * value2.doubleValue();
	}
	
	@Override
	public Double divide() {
		return value1.doubleValue() / value2.doubleValue();
	}
	
	@Override
	public Double remainder() {
		// The remainder keeps the dividend's sign, so -7.5 % 2 gives -1.5.
		return value1.doubleValue() % value2.doubleValue();
	}

	@Override
	public Double raise() {
		// Any real power is accepted, unlike the big-number variants: 4 ^ 0.5 gives 2.0, and a
		// negative base with a fractional power gives NaN.
		return Math.pow(value1.doubleValue(), value2.doubleValue());
	}
	
	@Override
	public Double positive() {
		return value1.doubleValue();
	}
	
	@Override
	public Double negative() {
		return -value1.doubleValue();
	}

	@Override
	public boolean equalsTo() {
		// Equality compares the boxed Doubles through Util.equals, while the ordering methods
		// compare primitive values.
		return Util.equals(value1, value2);
	}

	@Override
	public boolean notEqualsTo() {
		return !equalsTo();
	}

	@Override
	public boolean greaterThan() {
		// With NaN on either side, this test and the other three ordering tests all return false.
		if (value1.doubleValue() > value2.doubleValue()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean greaterThanOrEqualTo() {
		if (value1.doubleValue() >= value2.doubleValue()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean lessThan() {
		if (value1.doubleValue() < value2.doubleValue()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean lessThanOrEqualTo() {
		if (value1.doubleValue() <= value2.doubleValue()) {
			return true;
		} else {
			return false;
		}
	}

}
