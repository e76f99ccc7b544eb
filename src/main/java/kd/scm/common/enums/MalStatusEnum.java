package kd.scm.common.enums;

/**
 * Mall-entry status of a supplier or goods record ({@code mallstatus}).
 */
public enum MalStatusEnum {
    /** Entered the mall. */
    B("B");

    private final String val;

    MalStatusEnum(String val) {
        this.val = val;
    }

    /**
     * The stored code, the same letter as the constant's name.
     */
    public String getVal() {
        return val;
    }
}
