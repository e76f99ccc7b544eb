/*
 * Workflow plugin that, on notify, takes the last approval record group for the execution's
 * business key and builds a reject opinion from that group's items, then passes it on with the
 * key. Nothing happens if there are no records, if the last group is null or if it has no items.
 */
package kd.scm.pmm.formplugin;

import java.util.List;
import java.util.Objects;

import kd.bos.logging.BizLog;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.scm.pmm.common.util.PmmWorkFlowDataUtil;

/**
 * 供应商入驻审核驳回自定义数据put
 * 
 */
public class PmmSupplierAuditRejectWorkFlowData implements IWorkflowPlugin {
	
	@Override
	public void notify(final AgentExecution execution) {
		final String businessKey = execution.getBusinessKey();
		List<IApprovalRecordGroup> records = WorkflowServiceHelper.getAllApprovalRecord(businessKey);			
		BizLog.log("PmmSupplierAuditRejectWorkFlowData begin deal message");
		if(!CollectionUtils.isEmpty(records)){
			// Only the last group in the list is read; earlier groups play no part in the opinion.
			IApprovalRecordGroup iApprovalRecordGroup = records.get(records.size() - 1);
			if(Objects.nonNull(iApprovalRecordGroup)){  
				List<IApprovalRecordItem> children = iApprovalRecordGroup.getChildren();
				if(!CollectionUtils.isEmpty(children)){
					StringBuilder rejectOpinion = PmmWorkFlowDataUtil.getRejectOpinion(children); // 驳回意见
					PmmWorkFlowDataUtil.dealMessage(rejectOpinion, businessKey);					
				}
			}
		}								
	}
		
}
