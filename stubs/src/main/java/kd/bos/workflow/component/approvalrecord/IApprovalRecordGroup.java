// Stand-in for the host platform: the approval records of one node of a process.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    List<IApprovalRecordItem> getChildren();
}
