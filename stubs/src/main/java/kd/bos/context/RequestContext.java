// Stand-in for the host platform: the current user, org and tenant, read from the store (stubs/data/base.json).
package kd.bos.context;

import java.util.List;
import java.util.UUID;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;

public class RequestContext {
    /**
     * This stub shares one context across all threads and calls, whereas the platform keeps a
     * separate context for each request thread.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    /** The current user: the bos_user record marked current, else the first. */
    private static DynamicObject user() {
        List<DynamicObject> users = Store.live("bos_user");
        for (DynamicObject u : users) {
            if (Values.toBoolean(u.values().get("current"))) {
                return u;
            }
        }
        return users.isEmpty() ? null : users.get(0);
    }

    public long getCurrUserId() {
        DynamicObject u = user();
        return u == null ? 0L : Values.toLong(u.getPkValue());
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getUserName() {
        DynamicObject u = user();
        return u == null ? "" : String.valueOf(u.values().get("name"));
    }

    /** The org of the current user. */
    public long getOrgId() {
        DynamicObject u = user();
        return u == null ? 0L : Values.toLong(u.values().get("org"));
    }

    public String getTenantId() {
        DynamicObject u = user();
        Object t = u == null ? null : u.values().get("tenantid");
        return t == null ? "tenant" : t.toString();
    }

    public String getAccountId() {
        return getTenantId() + "-account";
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * This stub always answers zh_CN, whereas the platform gives the current session's language.
     */
    public Lang getLang() {
        return Lang.zh_CN;
    }
}
