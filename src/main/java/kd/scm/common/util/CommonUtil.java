package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Small helpers shared by the mall forms: operation results, numbers and unit conversion.
 * <p>
 * Unit conversions are the records of {@code bd_measureunitconv}: {@code material} (the material
 * the rate is for; empty for a rate that holds for every material), {@code srcunit},
 * {@code desunit}, {@code numerator} and {@code denominator}, meaning one source unit is
 * numerator/denominator destination units.
 */
public class CommonUtil {

    private static final String UNIT_CONVERSION = "bd_measureunitconv";

    /** Refuses a failed operation: throws a business exception with its error messages. */
    public static void check(OperationResult result) {
        // A null result counts as failed too. It throws, with an empty message when there is
        // nothing to report.
        if (result == null || !result.isSuccess()) {
            // The error and validation messages are used first. The result's own message is used
            // only when they give no text.
            String detail = result == null ? "" : ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
            if (detail.isEmpty() && result != null && result.getMessage() != null) {
                detail = result.getMessage();
            }
            throw new KDBizException(detail);
        }
    }

    /** A value as a number: null or blank gives 0. */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // A BigDecimal is returned as it is, keeping its scale.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        // Only blank text gives 0. Text that is not a number throws NumberFormatException.
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * A quantity in a unit converted to the base unit, rounded half up to the base unit's
     * {@code precision}. The material's own rate is used before a general one; the same unit, or a
     * pair with no rate, keeps the quantity.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject unit, BigDecimal qty, DynamicObject baseUnit) {
        BigDecimal out = qty;
        // With the same unit there is no lookup, and only the rounding at the end applies.
        if (!unit.getPkValue().equals(baseUnit.getPkValue())) {
            // Each query copies this filter, so the condition one query adds does not stay on the
            // shared unit filter.
            QFilter units = new QFilter("srcunit", "=", unit.getPkValue()).and(new QFilter("desunit", "=", baseUnit.getPkValue()));
            DynamicObject rate = QueryServiceHelper.queryOne(UNIT_CONVERSION, "numerator,denominator",
                    new QFilter[]{units.copy().and(new QFilter("material", "=", material.getPkValue()))});
            // When there is no rate for this material, the rate with no material is used.
            if (rate == null) {
                rate = QueryServiceHelper.queryOne(UNIT_CONVERSION, "numerator,denominator",
                        new QFilter[]{units.copy().and(QFilter.isNull("material"))});
            }
            // A zero or missing denominator is treated like no rate, so the quantity is kept and
            // nothing is divided by zero.
            if (rate != null && getBigDecimalPro(rate.get("denominator")).signum() != 0) {
                // For example, 10 boxes at 12/1 pieces a box give 120.0000000000 before the final
                // rounding.
                out = qty.multiply(getBigDecimalPro(rate.get("numerator")))
                        .divide(getBigDecimalPro(rate.get("denominator")), 10, RoundingMode.HALF_UP);
            }
        }
        // This rounding applies even when no rate was used. With precision 2, 3.456 becomes 3.46.
        return out.setScale(baseUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
