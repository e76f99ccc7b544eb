// Stand-in for the host platform: workflow answers from the store: wf_approvalrecord (businesskey, node, message, result, assignee, time),
// wf_processinstance (businesskey, status: running or ended), wf_processdefinition (entity, enable).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class WorkflowServiceHelper {
    /** The approval records of a business key, grouped by node, in the order they were kept. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        Map<Object, List<IApprovalRecordItem>> groups = new LinkedHashMap<>();
        for (DynamicObject r : Store.live("wf_approvalrecord")) {
            if (Values.eq(r.values().get("businesskey"), businessKey)) {
                Map<String, Object> v = r.values();
                groups.computeIfAbsent(String.valueOf(v.get("node")), k -> new ArrayList<>()).add(new IApprovalRecordItem() {
                    public String getMessage() {
                        return (String) v.get("message");
                    }

                    public String getResult() {
                        return (String) v.get("result");
                    }

                    public String getAssignee() {
                        return (String) v.get("assignee");
                    }

                    public String getTime() {
                        return v.get("time") == null ? null : v.get("time").toString();
                    }
                });
            }
        }
        List<IApprovalRecordGroup> out = new ArrayList<>();
        for (List<IApprovalRecordItem> items : groups.values()) {
            out.add(() -> items);
        }
        return out;
    }

    public static boolean inProcess(String businessKey) {
        for (DynamicObject r : Store.live("wf_processinstance")) {
            if (Values.eq(r.values().get("businesskey"), businessKey) && "running".equals(r.values().get("status"))) {
                return true;
            }
        }
        return false;
    }

    /** The enabled process definitions of an entity (their records). */
    public static List<DynamicObject> getEnabledProcDefByEntityNumber(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : Store.live("wf_processdefinition")) {
            if (Values.eq(r.values().get("entity"), entity) && Values.toBoolean(r.values().get("enable"))) {
                out.add(r);
            }
        }
        return out;
    }
}
