// Stand-in for the host platform: transactions over host.Store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    /**
     * Same as required here, with no separate inner transaction as on the platform.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
