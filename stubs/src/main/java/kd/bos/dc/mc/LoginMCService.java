// Stand-in for the host platform's management centre: tenant data answered from mc_tenantdata records in the store.
package kd.bos.dc.mc;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class LoginMCService {
    public static LoginMCService create() {
        return new LoginMCService();
    }

    /** The value kept for a tenant under a key, or null. */
    public String getMCData(String tenantId, String key) {
        for (DynamicObject rec : Store.live("mc_tenantdata")) {
            if (Values.eq(rec.values().get("tenantid"), tenantId) && Values.eq(rec.values().get("datakey"), key)) {
                Object v = rec.values().get("datavalue");
                return v == null ? null : v.toString();
            }
        }
        return null;
    }
}
