package kd.scm.common.constant;

/**
 * Fixed ids of preset assistant data that the bills refer to.
 */
public class BillAssistConstant {

    /**
     * Id of the preset material-group classification standard (the {@code standard} of
     * {@code bd_materialgroupdetail} and of material groups). Data that uses material groups gives
     * that standard this id.
     */
    public static final Long MATERIAL_STANDARD_ID = 1L;
}
