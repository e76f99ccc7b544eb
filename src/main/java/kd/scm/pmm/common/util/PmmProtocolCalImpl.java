package kd.scm.pmm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.common.util.cal.ICal;

/**
 * Row amounts of a price protocol's material rows. Each method works on the current row of the
 * given entry and reads and writes its fields: {@code qty}, {@code taxprice}, {@code price},
 * {@code taxrate} (percent), {@code discounttype} ("A" unit discount rate in percent of the tax
 * price, "B" unit discount amount), {@code dctrate}, {@code dctamount}, {@code taxamount},
 * {@code tax}, {@code amount}. The header {@code taxtype} "0" means the tax is inside the price
 * (tax = tax amount × rate); any other value adds it on top (tax = tax amount × rate / (100 +
 * rate)). Prices are rounded to the header currency's {@code priceprecision}, amounts to its
 * {@code amtprecision} (6 when the form has no currency).
 */
public class PmmProtocolCalImpl implements ICal {

    private static final int DEFAULT_PRECISION = 6;

    /** Discount amount: qty × tax price × rate / 100 for type "A", qty × unit discount for "B". */
    @Override
    public void calEntryDiscountAmount(IDataModel model, String entryKey) {
        // With no current row (index below 0) each method returns without writing anything.
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (row < 0) {
            return;
        }
        Object discountType = model.getValue("discounttype", row);
        BigDecimal qty = decimal(model, "qty", row);
        BigDecimal dctrate = decimal(model, "dctrate", row);
        // Any discount type other than "A" or "B" leaves the discount amount at zero.
        BigDecimal dctamount = BigDecimal.ZERO;
        if ("A".equals(discountType)) {
            // Dividing by 100 always terminates, so the plain divide cannot throw; rounding
            // happens once, at setScale. Example: qty 10, tax price 20 and rate 5 give 10 × 20 × 5
            // / 100 = 10.
            dctamount = qty.multiply(decimal(model, "taxprice", row)).multiply(dctrate).divide(CalConstant.BIGDECIMAL_ONEHUNDRED);
        } else if ("B".equals(discountType)) {
            dctamount = qty.multiply(dctrate);
        }
        model.setValue("dctamount", dctamount.setScale(amountPrecision(model), RoundingMode.HALF_UP), row);
    }

    /** Tax amount: qty × tax price − discount amount. */
    @Override
    public void calEntryTaxAmount(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (row < 0) {
            return;
        }
        // This reads the stored discount amount, so calEntryDiscountAmount must run first when
        // qty, price or discount changed. Example: 10 × 20 − 10 = 190.
        BigDecimal taxAmount = decimal(model, "qty", row).multiply(decimal(model, "taxprice", row))
                .subtract(decimal(model, "dctamount", row));
        model.setValue("taxamount", taxAmount.setScale(amountPrecision(model), RoundingMode.HALF_UP), row);
    }

    /** Tax of the row's tax amount at the row's rate. */
    @Override
    public void calEntryTax(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (row < 0) {
            return;
        }
        BigDecimal taxAmount = decimal(model, "taxamount", row);
        BigDecimal taxRate = decimal(model, "taxrate", row);
        int scale = amountPrecision(model);
        BigDecimal tax;
        // Example with tax amount 113 and rate 13: tax in price gives 113 × 13 / 100 = 14.69;
        // otherwise 113 × 13 / 113 = 13.00.
        if (isTaxInPrice(model)) {
            // The divisions carry a scale and a rounding mode because dividing by 100 + rate may
            // not terminate.
            tax = taxAmount.multiply(taxRate).divide(CalConstant.BIGDECIMAL_ONEHUNDRED, scale, RoundingMode.HALF_UP);
        } else {
            tax = taxAmount.multiply(taxRate).divide(CalConstant.BIGDECIMAL_ONEHUNDRED.add(taxRate), scale, RoundingMode.HALF_UP);
        }
        model.setValue("tax", tax, row);
    }

    /** Amount without tax: tax amount − tax. */
    @Override
    public void calEntryAmount(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (row < 0) {
            return;
        }
        // This uses the stored tax, so it must run after calEntryTax.
        BigDecimal amount = decimal(model, "taxamount", row).subtract(decimal(model, "tax", row));
        model.setValue("amount", amount.setScale(amountPrecision(model), RoundingMode.HALF_UP), row);
    }

    /** Price without tax from the tax price and rate. */
    @Override
    public void calEntryPriceByTaxPrice(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (row < 0) {
            return;
        }
        BigDecimal taxPrice = decimal(model, "taxprice", row);
        BigDecimal taxRate = decimal(model, "taxrate", row);
        int scale = pricePrecision(model);
        BigDecimal price = isTaxInPrice(model)
                ? CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale)
                : CalculateUtils.calPrice(taxPrice, taxRate, scale);
        model.setValue("price", price, row);
    }

    /**
     * Null or blank values count as zero. Any other value is parsed from its string form, and a
     * value that is not a number throws NumberFormatException.
     */
    private static BigDecimal decimal(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
    }

    private static boolean isTaxInPrice(IDataModel model) {
        // String.valueOf turns a missing value into "null", which counts as tax added on top.
        return "0".equals(String.valueOf(model.getValue("taxtype")));
    }

    private static int pricePrecision(IDataModel model) {
        Object curr = model.getValue("curr");
        // Without a currency object, 6 places apply.
        return curr instanceof DynamicObject ? ((DynamicObject) curr).getInt("priceprecision") : DEFAULT_PRECISION;
    }

    private static int amountPrecision(IDataModel model) {
        Object curr = model.getValue("curr");
        return curr instanceof DynamicObject ? ((DynamicObject) curr).getInt("amtprecision") : DEFAULT_PRECISION;
    }
}
