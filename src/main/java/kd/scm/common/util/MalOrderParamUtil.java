package kd.scm.common.util;

/**
 * The mall's order-side parameters.
 */
public class MalOrderParamUtil {

    /** Whether the mall runs its default edition (the parameter {@link MalOrderUtil} reads). */
    public static boolean getDefaultMalVersion() {
        // Same parameter and default as MalOrderUtil, so both classes agree.
        return MalOrderUtil.getDefaultMalVersion();
    }
}
