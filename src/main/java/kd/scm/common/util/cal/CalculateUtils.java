package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.common.constant.CalConstant;

/**
 * Price conversions between tax-included and tax-excluded prices. Tax rates are in percent; a
 * missing rate counts as 0. Results are rounded half up to the given scale.
 */
public class CalculateUtils {

    /** Tax-included price from the price: price x (1 + rate/100). */
    public static BigDecimal calTaxPrice(BigDecimal price, BigDecimal taxRate, int scale) {
        // Example: 100 at rate 13 and scale 2 gives 100 x 1.13 = 113.00.
        return price.multiply(BigDecimal.ONE.add(fraction(taxRate))).setScale(scale, RoundingMode.HALF_UP);
    }

    /** Price from the tax-included price when the tax is added on top: taxPrice / (1 + rate/100). */
    public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
        // The division rounds straight to the scale: 113 at rate 13 gives 113 / 1.13 = 100.00.
        return taxPrice.divide(BigDecimal.ONE.add(fraction(taxRate)), scale, RoundingMode.HALF_UP);
    }

    /**
     * Price from the tax-included price when the tax is a share of that price (tax inside the
     * price): taxPrice x (1 - rate/100). Note the argument order: rate first.
     */
    public static BigDecimal calPriceIsPriceInTax(BigDecimal taxRate, BigDecimal taxPrice, int scale) {
        // Example: 113 at rate 13 gives 113 x 0.87 = 98.31.
        return taxPrice.multiply(BigDecimal.ONE.subtract(fraction(taxRate))).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal fraction(BigDecimal taxRate) {
        // The rate is kept at 10 places, so 13 becomes 0.13. A null rate leaves the price only
        // rescaled.
        return taxRate == null ? BigDecimal.ZERO
                : taxRate.divide(CalConstant.BIGDECIMAL_ONEHUNDRED, 10, RoundingMode.HALF_UP);
    }
}
