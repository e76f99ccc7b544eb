// Stand-in for the host platform's data mutex: locks on records, by entity, record id and operation, held in memory.
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexLockDataInfo;

public final class Locks {
    private static final Map<String, MutexLockDataInfo> HELD = new HashMap<>();

    private Locks() {
    }

    private static String key(String entity, Object id, String op) {
        return entity + "/" + id + "/" + op;
    }

    public static synchronized void reset() {
        HELD.clear();
    }

    /** Takes a lock for the current user; false (with the reason) when another user holds it. */
    public static synchronized boolean take(String entity, Object id, String op, StringBuilder reason) {
        String user = RequestContext.get().getUserId();
        MutexLockDataInfo held = HELD.get(key(entity, id, op));
        if (held != null && !held.getUserId().equals(user)) {
            if (reason != null) {
                reason.setLength(0);
                reason.append("locked by user ").append(held.getUserId());
            }
            return false;
        }
        HELD.put(key(entity, id, op), new MutexLockDataInfo(entity, String.valueOf(id), op, user));
        return true;
    }

    /** Takes a lock for a given user (a run's data may say another user holds a record). */
    public static synchronized void hold(String entity, Object id, String op, String userId) {
        HELD.put(key(entity, id, op), new MutexLockDataInfo(entity, String.valueOf(id), op, userId));
    }

    public static synchronized boolean release(String entity, Object id, String op) {
        return HELD.remove(key(entity, id, op)) != null;
    }

    /** Gives back a lock the current user holds; another user's lock stays. */
    public static synchronized void releaseOwn(String entity, Object id, String op) {
        MutexLockDataInfo held = HELD.get(key(entity, id, op));
        if (held != null && held.getUserId().equals(RequestContext.get().getUserId())) {
            HELD.remove(key(entity, id, op));
        }
    }

    public static synchronized MutexLockDataInfo holder(String entity, Object id, String op) {
        if (op == null) {
            for (MutexLockDataInfo i : HELD.values()) {
                if (i.getEntityNumber().equals(entity) && i.getDataObjId().equals(String.valueOf(id))) {
                    return i;
                }
            }
            return null;
        }
        return HELD.get(key(entity, id, op));
    }
}
