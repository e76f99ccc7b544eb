// Stand-in for the host platform: one approval record of a process.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    String getMessage();

    String getResult();

    String getAssignee();

    String getTime();
}
