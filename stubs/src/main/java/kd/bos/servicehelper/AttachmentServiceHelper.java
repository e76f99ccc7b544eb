// Stand-in for the host platform: the attachments of records in an attachment panel, from bos_attachment records (formid, interid, attachkey).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class AttachmentServiceHelper {
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean withTemp) {
        Map<String, List<Map<String, Object>>> out = new HashMap<>();
        for (Object pk : pkIds) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (DynamicObject rec : Store.live("bos_attachment")) {
                if (Values.eq(rec.values().get("formid"), formId) && Values.eq(rec.values().get("interid"), pk)
                        && Values.eq(rec.values().get("attachkey"), attachKey)) {
                    list.add(new HashMap<>(rec.values()));
                }
            }
            out.put(String.valueOf(pk), list);
        }
        return out;
    }
}
