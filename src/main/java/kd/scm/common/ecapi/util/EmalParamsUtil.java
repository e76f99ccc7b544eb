package kd.scm.common.ecapi.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Settings of the e-commerce platforms the tenant has opened.
 * <p>
 * Reads the admission records {@code pmm_ecadmit}: a platform is opened when its record is enabled
 * ({@code enable}), has {@code openstatus} "2" and belongs to the current tenant ({@code tenantid}).
 */
public class EmalParamsUtil {

    /** The codes ({@code platform}) of the opened platforms, in a list the caller may change. */
    public static List<String> getOpenedEmalNumberList() {
        // The tenant comes from the request context, so only the caller's own tenant's records are
        // read.
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("openstatus", "=", "2"))
                .and(new QFilter("tenantid", "=", RequestContext.get().getTenantId()));
        List<String> platforms = new ArrayList<>();
        // Rows come sorted by the platform text, so the list is in code order.
        for (DynamicObject row : QueryServiceHelper.query("pmm_ecadmit", "platform", new QFilter[]{filter}, "platform")) {
            String platform = row.getString("platform");
            // A platform may have several records; each code appears once and null codes are
            // dropped.
            if (platform != null && !platforms.contains(platform)) {
                platforms.add(platform);
            }
        }
        return platforms;
    }
}
