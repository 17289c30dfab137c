/*
 * Implements the arithmetic and comparison operators for two BigDecimal operands, with value1 as
 * the left operand and value2 as the right, while the unary operators read only value1. Results
 * come straight from BigDecimal, so failures such as a zero divisor surface as
 * ArithmeticException. The exception is raise, which wraps any failure in a DataException that
 * carries the operands.
 */
package com.mirotro.datapipeline.internal.expression.numeric;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.lang.Util;

import java.math.BigDecimal;

public class BigDecimalOperators extends NumericOperators<BigDecimal> {

	public BigDecimalOperators(BigDecimal value1, BigDecimal value2) {
		super(value1, value2);
	}

	@Override
	public BigDecimal add() {
		return value1.add(value2);
	}

	@Override
	public BigDecimal subtract() {
		return value1.subtract(value2);
	}

	@Override
	public BigDecimal multiply() {
		return value1.multiply(value2);
	}

	@Override
	public BigDecimal divide() {
		// Exact division with no MathContext: BigDecimal throws ArithmeticException when the
		// quotient has no terminating decimal form, so 1 / 3 fails while 1 / 4 gives 0.25.
		return value1.divide(value2);
	}

	@Override
	public BigDecimal remainder() {
		return value1.remainder(value2);
	}

	@Override
	public BigDecimal raise() {
		int exponent = value2.intValue();
		double exp = value2.doubleValue();

		try {
			// A fractional or out-of-int-range power gives an int that differs from its double, so
			// it is rejected; for example 2.5 reads as 2 versus 2.5, while 3 reads as 3 and 3.0
			// and passes.
			if (exponent != exp) {
				throw new DataException("power must be an integer in exponent expression");
			}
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
	public BigDecimal positive() {
		return value1.plus();
	}

	@Override
	public BigDecimal negative() {
		return value1.negate();
	}

	@Override
	public boolean equalsTo() {
		// Equality goes through Util.equals, while the four ordering methods use compareTo.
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
