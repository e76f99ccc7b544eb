// Stand-in for the host platform: attachments saved as bos_attachment records in the store.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentFieldServiceHelper {
    /** Saves attachments (uid, name, url, size...) of a form and returns the records. */
    public static List<DynamicObject> saveAttachments(String formId, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> a : attachments) {
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            for (Map.Entry<String, Object> e : a.entrySet()) {
                rec.set(e.getKey(), e.getValue());
            }
            rec.set("formid", formId);
            rec.set("pageid", pageId);
            rec.set("status", "B"); // saved (the client's upload status is not the record's)
            rec.set("tempfile", "0"); // its file is still the temporary one the url names
            Store.save(rec);
            out.add(rec);
        }
        return out;
    }

    /** The attachment record with a uid, or null. */
    public static DynamicObject getAttCreatorByUID(String uid) {
        for (DynamicObject rec : Store.live("bos_attachment")) {
            if (Values.eq(rec.values().get("uid"), uid)) {
                return Store.copy(rec, null);
            }
        }
        return null;
    }
}
