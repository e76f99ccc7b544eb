package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The purchasing orgs the current user may work in, from the host's permission service.
 * <p>
 * A purchasing org is a {@code bos_org} record with {@code fispurchase} set.
 */
public class OrgUtil {

    /** The permission item "view". */
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /** Ids of the purchasing orgs in which the current user may view the entity's records. */
    public static List<Long> getAllPurViewPermissionOrgs(String entity) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                null, null, entity, VIEW_PERM_ITEM);
        return purchaseOrgs(result);
    }

    /** Ids of the purchasing orgs in which the current user holds any permission. */
    public static List<Long> getUserHasAllPurPermissionOrgs() {
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), false);
        return purchaseOrgs(result);
    }

    /** The purchasing orgs among the permitted ones (all of them when every org is permitted). */
    private static List<Long> purchaseOrgs(HasPermOrgResult result) {
        // The list is empty when the user holds no purchasing org.
        List<Long> orgs = new ArrayList<>();
        // All purchasing orgs are read in one query and then filtered, however many orgs are
        // permitted.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("fispurchase", "=", Boolean.TRUE)})) {
            long id = org.getLong("id");
            // When the user holds every org, the permitted list is not consulted, so every
            // purchasing org is returned.
            if (result.hasAllOrgPerm() || result.getHasPermOrgs().contains(id)) {
                orgs.add(id);
            }
        }
        return orgs;
    }
}
