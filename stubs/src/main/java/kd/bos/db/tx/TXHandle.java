// Stand-in for the host platform: a transaction; marked for rollback, it puts back the store as it was when it began.
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
