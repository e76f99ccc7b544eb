// Stand-in for the host platform: the current user.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    /** The org a user belongs to (bos_user.org). */
    public static long getUserMainOrgId(long userId) {
        kd.bos.dataentity.entity.DynamicObject u = host.Store.get("bos_user", userId);
        return u == null ? 0L : host.Values.toLong(u.values().get("org"));
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
