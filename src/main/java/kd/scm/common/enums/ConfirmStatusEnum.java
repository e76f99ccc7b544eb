package kd.scm.common.enums;

/**
 * Values of the confirm status ({@code cfmstatus}) of a request that waits for the buyer's audit
 * result.
 */
public enum ConfirmStatusEnum {
    /** Waiting for the audit result. */
    UNCONFIRM("A"),
    /** Approved. */
    CONFIRM("B");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    /**
     * The stored code. A set status other than "A" counts as decided.
     */
    public String getVal() {
        return val;
    }
}
