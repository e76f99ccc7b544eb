// Stand-in for the host platform: the org structure from bos_org records (parent, fiscompany).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    /** The org with no parent. */
    public static long getRootOrgId() {
        for (DynamicObject o : Store.live("bos_org")) {
            if (Values.isEmptyId(o.values().get("parent"))) {
                return Values.toLong(o.getPkValue());
            }
        }
        return 0L;
    }

    /** All orgs below the given ones (and the given ones when includeSelf). */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, Boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        List<Long> level = new ArrayList<>(orgIds);
        if (Boolean.TRUE.equals(includeSelf)) {
            out.addAll(orgIds);
        }
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject o : Store.live("bos_org")) {
                long id = Values.toLong(o.getPkValue());
                if (level.contains(Values.toLong(o.values().get("parent"))) && !out.contains(id)) {
                    out.add(id);
                    next.add(id);
                }
            }
            level = next;
        }
        return out;
    }

    /** The company an org belongs to: itself or its nearest parent with fiscompany, as id, number and name. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeAdmin, boolean includeSelf) {
        DynamicObject org = Store.get("bos_org", orgId);
        while (org != null && !Values.toBoolean(org.values().get("fiscompany")) && !Values.isEmptyId(org.values().get("parent"))) {
            org = Store.get("bos_org", org.values().get("parent"));
        }
        if (org == null) {
            return null;
        }
        Map<String, Object> out = new HashMap<>();
        out.put("id", Values.toLong(org.getPkValue()));
        out.put("number", org.values().get("number"));
        out.put("name", org.values().get("name"));
        return out;
    }
}
