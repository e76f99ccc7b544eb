// Stand-in for the host platform: locks a record for an operation (host.Locks).
package kd.bos.form.operate;

import host.Locks;

public class MutexHelper {
    public static boolean require(String entity, Object pk, String opKey, StringBuilder reason) {
        return Locks.take(entity, pk, opKey, reason);
    }

    public static boolean release(String entity, String opKey, String pk) {
        return Locks.release(entity, pk, opKey);
    }
}
