/*
 * Implements the arithmetic and comparison operators for two BigInteger operands: value1 is the
 * left operand and the only one the unary operators use. Division, remainder and power delegate to
 * BigInteger, so their ArithmeticExceptions propagate, except in raise, which wraps every failure
 * in a DataException carrying the base and power.
 */
package com.mirotro.datapipeline.internal.expression.numeric;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.lang.Util;

import java.math.BigInteger;

public class BigIntegerOperators extends NumericOperators<BigInteger> {

	public BigIntegerOperators(BigInteger value1, BigInteger value2) {
		super(value1, value2);
	}

	@Override
	public BigInteger add() {
		return value1.add(value2);
	}

	@Override
	public BigInteger subtract() {
		return value1.subtract(value2);
	}

	@Override
	public BigInteger multiply() {
		return value1.multiply(value2);
	}

	@Override
	public BigInteger divide() {
		// Division truncates toward zero, so -7 / 2 gives -3, and remainder takes the dividend's
		// sign, so -7 % 2 gives -1; a zero divisor throws ArithmeticException.
		return value1.divide(value2);
	}

	@Override
	public BigInteger remainder() {
		return value1.remainder(value2);
	}

	@Override
	public BigInteger raise() {
		int exponent = value2.intValue();
		double exp = value2.doubleValue();

		try {
			// A power beyond int range keeps different low bits in intValue than in its double, so
			// the two disagree and the power is rejected.
			if (exponent != exp) {
				throw new DataException("power must be an integer in exponent expression");
			}
			// BigInteger.pow throws ArithmeticException for a negative exponent, and the catch
			// below wraps it.
			return value1.pow(exponent);

		} catch (Throwable e) {
			throw DataException.wrap(e)
					.set("base", value1)
					.set("power", value2)
					.set("powerAsIntValue", exponent)
					.set("powerAsDoubleValue", exp);
		}
	}

	@Override
	public BigInteger positive() {
		// Unary plus hands back the operand object itself, since BigInteger is immutable.
		return value1;
	}

	@Override
	public BigInteger negative() {
		return value1.negate();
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
		if (value1.compareTo(value2) > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean greaterThanOrEqualTo() {
		if (value1.compareTo(value2) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean lessThan() {
		if (value1.compareTo(value2) < 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean lessThanOrEqualTo() {
		if (value1.compareTo(value2) <= 0) {
			return true;
		} else {
			return false;
		}
	}

}
