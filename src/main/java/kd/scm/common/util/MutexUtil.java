package kd.scm.common.util;

import kd.bos.form.operate.MutexHelper;

/**
 * Locks on a record for an operation, held by the host's mutex service, so that two users do not
 * run the same operation on one record at once.
 */
public class MutexUtil {

    /** Takes the lock of a record for an operation; false when someone else holds it. */
    public static boolean request(String dataId, String entity, String operationKey) {
        // The host takes entity, data id and then operation. The message it writes into the
        // builder is not kept.
        return MutexHelper.require(entity, dataId, operationKey, new StringBuilder());
    }

    /** Gives back the lock of a record for an operation. */
    public static void release(String dataId, String entity, String operationKey) {
        // Release takes the operation before the data id, unlike require.
        MutexHelper.release(entity, operationKey, dataId);
    }
}
