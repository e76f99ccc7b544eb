package kd.scm.pmm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * Turns the approval records of a supplier mall-entry audit process into the audit opinion of the
 * bill.
 * <p>
 * Reads the process variable {@code auditopinion}: an audit opinion the process itself carries
 * (for example one entered on the audit node), added after the approvers' opinions. Writes the
 * opinion into {@code pmm_supplieraudit.suggestion} of the bill whose id is the process business
 * key.
 */
public final class PmmWorkFlowDataUtil {

    /** Process variable holding the process's own audit opinion. */
    public static final String AUDIT_OPINION = "auditopinion";

    private PmmWorkFlowDataUtil() {
    }

    /** The process's own audit opinion; null when it is not set. */
    public static Object getVariable(AgentExecution execution) {
        return execution.getVariable(AUDIT_OPINION);
    }

    /**
     * The opinions of every approval record of every node, one line each ("approver: opinion"),
     * then the process's own opinion when there is one. Records without an opinion are left out.
     */
    public static StringBuilder getMessage(List<IApprovalRecordGroup> records, Object auditOpinion) {
        StringBuilder message = new StringBuilder();
        // Null record lists, groups or children are skipped, so a process with no records yields
        // an empty opinion.
        if (records != null) {
            for (IApprovalRecordGroup group : records) {
                if (group != null && group.getChildren() != null) {
                    appendOpinions(message, group.getChildren());
                }
            }
        }
        // The process's own opinion comes last, on its own line. A blank opinion is not added.
        if (auditOpinion != null && StringUtils.isNotBlank(auditOpinion.toString())) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(auditOpinion);
        }
        return message;
    }

    /** The opinions of the given records (the last approval round), one line each. */
    public static StringBuilder getRejectOpinion(List<IApprovalRecordItem> items) {
        return appendOpinions(new StringBuilder(), items);
    }

    private static StringBuilder appendOpinions(StringBuilder message, List<IApprovalRecordItem> items) {
        for (IApprovalRecordItem item : items) {
            appendOpinion(message, item);
        }
        return message;
    }

    /** Stores the opinion on the audit bill of the process; an unknown bill is left alone. */
    public static void dealMessage(StringBuilder message, String businessKey) {
        if (StringUtils.isBlank(businessKey)) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_supplieraudit", "id,suggestion",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(businessKey))});
        for (DynamicObject bill : bills) {
            bill.set("suggestion", message.toString());
        }
        SaveServiceHelper.save(bills);
    }

    private static void appendOpinion(StringBuilder message, IApprovalRecordItem item) {
        // Records with no text add nothing, not even an empty line.
        if (item == null || StringUtils.isBlank(item.getMessage())) {
            return;
        }
        // A newline goes only between entries, so the text never starts with one.
        if (message.length() > 0) {
            message.append('\n');
        }
        // Without an assignee, the line is the opinion alone.
        if (StringUtils.isNotBlank(item.getAssignee())) {
            message.append(item.getAssignee()).append(": ");
        }
        message.append(item.getMessage());
    }
}
