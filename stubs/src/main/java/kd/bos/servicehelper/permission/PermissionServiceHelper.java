// Stand-in for the host platform: permissions from the store: a bos_user with superuser=true holds all; else the perm_userperm rows
// (user, org, entity, permitem; an empty entity or permitem means any) grant a permission in an org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static boolean isSuperUser(long userId) {
        DynamicObject u = Store.get("bos_user", userId);
        return u != null && Values.toBoolean(u.values().get("superuser"));
    }

    private static List<Long> orgs(long userId, String entity, String permItem) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject r : Store.live("perm_userperm")) {
            Object e = r.values().get("entity");
            Object p = r.values().get("permitem");
            if (Values.eq(r.values().get("user"), userId) && (entity == null || Values.isEmptyId(e) || Values.eq(e, entity))
                    && (permItem == null || Values.isEmptyId(p) || Values.eq(p, permItem))) {
                long org = Values.toLong(r.values().get("org"));
                if (!out.contains(org)) {
                    out.add(org);
                }
            }
        }
        return out;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        return new HasPermOrgResult(isSuperUser(userId), orgs(userId, entity, permItem));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity, String permItem) {
        return getAllPermOrgs(userId, appId, entity, permItem);
    }

    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entity, String permItem) {
        return new HasPermDimObjResult(isSuperUser(userId), orgs(userId, entity, permItem));
    }

    /** The orgs where the user holds any permission. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeAll) {
        return new HasPermOrgResult(isSuperUser(userId), orgs(userId, null, null));
    }

    /** Whether the user holds the permission in some org. */
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return isSuperUser(userId) || !orgs(userId, entity, permItem).isEmpty();
    }

    /** 1 when the user holds the permission in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        return isSuperUser(userId) || orgs(userId, entity, permItem).contains(orgId) ? 1 : 0;
    }
}
