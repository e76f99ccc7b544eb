package kd.scm.malcore.enums;

/**
 * Module types of a goods comment: the numbers of the comment module groups.
 */
public enum ProdCommentTypeEnum {

    /** Pictures attached to the comment. */
    PICTURE("C"),
    /** Labels picked from pmm_commentlabel; a module of this group needs a label. */
    LABEL("D");

    /**
     * The stored group number. Compare it with getVal(), not name().
     */
    private final String val;

    ProdCommentTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
