package kd.scm.common.enums;

/**
 * Values of a bill's status field ({@code billstatus}, or {@code status} on base data).
 */
public enum BillStatusEnum {
    /** Saved, not yet submitted. */
    SAVE("A"),
    /** Submitted, waiting for audit. */
    SUBMIT("B"),
    /** Audited. */
    AUDIT("C"),
    /** Closed. */
    CLOSED("D"),
    /** Cancelled. */
    CANCELED("E");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    /**
     * The stored one-letter code, e.g. "C" for AUDIT; fields hold this letter, not the name.
     */
    public String getVal() {
        return val;
    }
}
