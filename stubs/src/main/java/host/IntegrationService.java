// Stand-in for the integration service (a service of the host platform outside this module, reached through
// DispatchServiceHelper): upgradeSchema brings an e-commerce platform's interface rows (pbd_extsys_apiset entry:
// systype, apiname, valid) up to the interfaces the platform offers now (host.EcPlatformApi).
package host;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class IntegrationService {
    private IntegrationService() {
    }

    public static void register() {
        Services.register("iscb.IscSchemaService.upgradeSchema", args -> {
            upgradeSchema((String) args[0]);
            return null;
        });
    }

    private static void upgradeSchema(String platform) {
        DynamicObject[] apiSets = BusinessDataServiceHelper.load("pbd_extsys_apiset",
                "id,number,name,entryentity.systype,entryentity.apiname,entryentity.valid",
                new QFilter[] {new QFilter("entryentity.systype", "=", platform)});
        DynamicObject apiSet;
        if (apiSets.length > 0) {
            apiSet = apiSets[0];
        } else {
            apiSet = BusinessDataServiceHelper.newDynamicObject("pbd_extsys_apiset");
            apiSet.set("number", "ecapi_" + platform);
            apiSet.set("name", "ecapi_" + platform);
        }
        Set<String> present = new HashSet<>();
        for (DynamicObject set : apiSets) {
            for (DynamicObject row : set.getDynamicObjectCollection("entryentity")) {
                if (platform.equals(row.getString("systype"))) {
                    present.add(row.getString("apiname"));
                }
            }
        }
        DynamicObjectCollection rows = apiSet.getDynamicObjectCollection("entryentity");
        for (String apiName : EcPlatformApi.apiNames()) {
            if (!present.contains(apiName)) {
                DynamicObject row = rows.addNew();
                row.set("systype", platform);
                row.set("apiname", apiName);
                row.set("valid", 1);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {apiSet});
    }
}
