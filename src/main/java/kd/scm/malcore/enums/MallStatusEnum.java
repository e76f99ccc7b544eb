package kd.scm.malcore.enums;

/**
 * Mall status of a goods-pool entry ({@code pmm_prodpool.mallstatus}).
 */
public enum MallStatusEnum {

    /** On the shelf. */
    SOLD("A"),
    /** Approved but not yet effective; it goes on the shelf when its price takes effect. */
    UNSOLD("B"),
    /** Taken off the shelf. */
    SOLDOUT("C"),
    /** Returned to the supplier for changes. */
    BACKMODIFY("D"),
    /** Temporary, not yet submitted. */
    TEMPSTATUS("E");

    /**
     * This is the code stored in mallstatus. Compare stored values with getVal(), not name(): "A"
     * is stored, "SOLD" is not.
     */
    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
