/*
 * Workflow plugin that, on notify, turns the approval history of the notified business object into
 * a message and hands it on, together with that object's business key.
 */
package kd.scm.pmm.formplugin;

import java.util.List;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.scm.pmm.common.util.PmmWorkFlowDataUtil;

public class PmmSupplierAuditAcceptWorkFlowData implements IWorkflowPlugin {
	
	@Override
	public void notify(final AgentExecution execution) {
		Object auditopinionNode = PmmWorkFlowDataUtil.getVariable(execution);// 流程变量
		final String businessKey = execution.getBusinessKey();
		List<IApprovalRecordGroup> records = WorkflowServiceHelper.getAllApprovalRecord(businessKey);
		// The process variable read first is passed in with the records when the message is built.
		StringBuilder message = PmmWorkFlowDataUtil.getMessage(records, auditopinionNode); // 审批意见
		PmmWorkFlowDataUtil.dealMessage(message, businessKey);		
	}
	
}
