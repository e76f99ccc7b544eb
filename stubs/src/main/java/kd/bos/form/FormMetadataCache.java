// Stand-in for the host platform: forms' configurations and operations, from host.Metadata.
package kd.bos.form;

import host.Metadata;
import kd.bos.form.operate.FormOperate;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(Metadata.form(formId).entity);
    }

    public static Object getFormOperation(String entityId, String opKey) {
        return new FormOperate(opKey, null, null);
    }
}
