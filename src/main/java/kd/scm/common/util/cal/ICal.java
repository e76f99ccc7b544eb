package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Recalculates the money fields of the current row of an entry after one of its inputs
 * changed. Callers run the steps in order: discount amount, tax-included amount, tax, amount, and
 * the price from the tax-included price.
 */
public interface ICal {

    /** The row's discount amount from its discount type and rate. */
    void calEntryDiscountAmount(IDataModel model, String entryKey);

    /** The row's tax-included amount: quantity times tax-included price, less the discount. */
    void calEntryTaxAmount(IDataModel model, String entryKey);

    /** The row's tax inside its tax-included amount. */
    void calEntryTax(IDataModel model, String entryKey);

    /** The row's amount without tax. */
    void calEntryAmount(IDataModel model, String entryKey);

    /** The row's price without tax from its tax-included price. */
    void calEntryPriceByTaxPrice(IDataModel model, String entryKey);
}
