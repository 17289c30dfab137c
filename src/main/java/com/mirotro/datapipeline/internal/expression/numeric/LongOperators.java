/*
 * Applies the arithmetic and comparison operators to two Long operands by using primitive long
 * arithmetic. Add, subtract, multiply and negate wrap on overflow, so Long.MAX_VALUE + 1 gives
 * Long.MIN_VALUE. A zero divisor throws ArithmeticException in divide and remainder.
 */
package com.mirotro.datapipeline.internal.expression.numeric;

import com.mirotro.datapipeline.internal.lang.Util;

public class LongOperators extends NumericOperators<Long> {

	public LongOperators(Long value1, Long value2) {
		super(value1, value2);
	}

	@Override
	public Long add() {
		return value1.longValue() + value2.longValue();
	}
	
	@Override
	public Long subtract() {
		return value1.longValue() - value2.longValue();
	}
	
	@Override
	public Long multiply() {
		return value1.longValue() * value2.longValue();
	}
	
	@Override
	public Long divide() {
		// Integer division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
		return value1.longValue() / value2.longValue();
	}
	
	@Override
	public Long remainder() {
		return value1.longValue() % value2.longValue();
	}

	@Override
	public Long raise() {
		// The power is computed in double and cast back, so 2 ^ 10 gives 1024 and 2 ^ -1 gives
		// 0.5, which becomes 0; results past the long range become Long.MAX_VALUE or
		// Long.MIN_VALUE.
		return (long) Math.pow(value1.longValue(), value2.longValue());
	}
	
	@Override
	public Long positive() {
		return value1.longValue();
	}
	
	@Override
	public Long negative() {
		// Negating Long.MIN_VALUE overflows back to Long.MIN_VALUE.
		return -value1.longValue();
	}

	@Override
	public boolean equalsTo() {
		return Util.equals(value1, value2);
	}

	@Override
	public boolean notEqualsTo() {
		return !equalsTo();
	}

	@Override
	public boolean greaterThan() {
		if (value1.longValue() > value2.longValue()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean greaterThanOrEqualTo() {
		if (value1.longValue() >= value2.longValue()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean lessThan() {
		if (value1.longValue() < value2.longValue()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean lessThanOrEqualTo() {
		if (value1.longValue() <= value2.longValue()) {
			return true;
		} else {
			return false;
		}
	}

}
