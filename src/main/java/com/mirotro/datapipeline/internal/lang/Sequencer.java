/*
 * Strategies that compute the next value of a numeric sequence by adding an increment to the
 * previous value, one constant per number type.
 */
package com.mirotro.datapipeline.internal.lang;

import java.math.BigDecimal;
import java.math.BigInteger;

public interface Sequencer {

    public static final Sequencer LONG_SEQUENCER = new Sequencer() {

        @Override
        public final Long next(Number previous, Number increment) {
            // Both arguments are narrowed with longValue, so a fractional increment such as 0.5
            // adds 0.
            return previous.longValue() + increment.longValue();
        }

    };

    public static final Sequencer DOUBLE_SEQUENCER = new Sequencer() {

        @Override
        public final Double next(Number previous, Number increment) {
            return previous.doubleValue() + increment.doubleValue();
        }

    };

    public static final Sequencer BIG_DECIMAL_SEQUENCER = new Sequencer() {

        @Override
        public final BigDecimal next(Number previous, Number increment) {
            // Both arguments must be BigDecimal instances or the cast throws ClassCastException;
            // the BigInteger sequencer below has the same requirement.
            return ((BigDecimal) previous).add((BigDecimal) increment);
        }

    };

    public static final Sequencer BIG_INTEGER_SEQUENCER = new Sequencer() {

        @Override
        public final BigInteger next(Number previous, Number increment) {
            return ((BigInteger) previous).add((BigInteger) increment);
        }

    };

    Number next(Number previous, Number increment);

}
