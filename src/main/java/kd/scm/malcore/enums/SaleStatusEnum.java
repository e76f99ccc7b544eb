package kd.scm.malcore.enums;

/**
 * Sale status of a goods-pool entry ({@code pmm_prodpool.salestatus}).
 */
public enum SaleStatusEnum {

    /** Saleable to every org of its scope. */
    SALE("A"),
    /** Hidden: not saleable. */
    HIDE("B"),
    /** Saleable to part of its scope. */
    PARTSALE("C");

    /**
     * The code stored in salestatus. Compare it with getVal(), not name().
     */
    private final String val;

    SaleStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
