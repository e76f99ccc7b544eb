package kd.scm.pmm.business.service.impl;

/**
 * How a goods-obtain scheme picks its goods ({@code acquisition_mode}).
 */
public enum AcquisitionModeEnum {

    /** The goods listed on the scheme's rows. */
    SPECIFIED_GOODS("1"),
    /** The goods of the scheme's categories. */
    CATEGORY("2"),
    /** The goods that pass the scheme's custom filter. */
    CUSTOM_FILTER("3");

    /**
     * Matched as text against acquisition_mode. An unknown value admits every candidate and
     * applies no custom filter.
     */
    private final String val;

    AcquisitionModeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
