package kd.scm.common.constant;

import java.math.BigDecimal;

/**
 * Numbers used by the price and tax calculations.
 */
public class CalConstant {

    /**
     * This is BigDecimal.ZERO itself, with scale 0. Compare with compareTo, since equals also
     * checks the scale.
     */
    public static final BigDecimal BIGDECIMAL_ZERO = BigDecimal.ZERO;

    /** Rates are kept in percent: a rate divides by this to become a fraction. */
    public static final BigDecimal BIGDECIMAL_ONEHUNDRED = new BigDecimal("100");
}
