// Stand-in for the host platform: where attachments are filed.
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, Object pk, String name) {
        return "/" + tenantId + "/" + accountId + "/attachments/" + pk + "/" + name;
    }
}
