/*
 * Opens the pmm_surchargeallot form modally for a single surcharge plan after a successful allot
 * or unallot operation. It passes the plan id, the plan's supplier id and the operation name, and
 * tags the close callback with an action id for each operation. closedCallBack then reads the
 * returned map and shows a success notice when its success entry is the string "true".
 */
package kd.scm.pmm.formplugin.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;

public class PmmSurchargeList extends AbstractListPlugin {
	
	private static final String ALLOTCALLBACK = "allotcallback";
	
	private static final String UNALLOTCALLBACK = "unallotcallback";
	
	private static final String SUCCESS = "success";
	
	private static final String ALLOT = "allot";
	
	private static final String UNALLOT = "unallot";
	
	private static final String SURID = "surid";
	
	private static final String OPERATE = "operate";
	
	private static final String TRUE = "true";
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if(null == result || !result.isSuccess()){
        	return;
        }
		String itemKey = args.getOperateKey();
        // Any other operation key, or a failed result checked above, ends here without opening
        // anything.
        if(!itemKey.equals(ALLOT) && !itemKey.equals(UNALLOT)){
        	return;
        }
        // Keys are read only for allot and unallot.
        Object[] rows = ((BillList)this.getView().getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        // With more than one row selected, only a message is shown; the operation itself has
        // already succeeded by this point.
        if(rows.length > 1){
        	getView().showMessage(ResManager.loadKDString("只能选择一个方案进行操作","PmmSurchargeList_0","scm-pmm-formplugin",new Object[0]));
        	return ;
        }
        // Runs for a successful allot or unallot and reads rows[0], which fails if no row is selected;
        // the cast assumes long primary keys.
        DynamicObject supplier = QueryServiceHelper.queryOne("pmm_surcharge", "supplier.id", new QFilter[] {new QFilter("id", "=", (Long)rows[0])});
        // The map holds exactly three entries: plan id as a string, supplier id as a long, and the
        // operation name.
        Map<String, Object> paramMap = new HashMap<>(3);
        switch (itemKey) {
		case ALLOT:
			paramMap.put(SURID, rows[0].toString());
	        // The supplier id is read from the single supplier.id field selected in the query
	        // above.
	        paramMap.put("supplier", supplier.getLong("supplier.id"));
			paramMap.put(OPERATE, ALLOT);
	        // ALLOTCALLBACK routes the form's return to the allot branch of closedCallBack.
	        OpenFormUtil.openDynamicPage(this.getView(), "pmm_surchargeallot", ShowType.Modal, paramMap, new CloseCallBack(this,ALLOTCALLBACK)); 
			break;
		case UNALLOT:
			paramMap.put(SURID, rows[0].toString());
	        paramMap.put("supplier", supplier.getLong("supplier.id"));
			paramMap.put(OPERATE, UNALLOT);
	        OpenFormUtil.openDynamicPage(this.getView(), "pmm_surchargeallot", ShowType.Modal, paramMap, new CloseCallBack(this,UNALLOTCALLBACK)); 
			break;
		default:
			break;
		}
    }
	
	@Override 
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Closing the form without return data shows no notice.
		if(null == closedCallBackEvent.getReturnData()){
			return;
		}
		Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
		switch(actionId){
		case ALLOTCALLBACK:
			// The success entry is compared with the string "true", so a Boolean true would not
			// match, and a missing entry would make this call throw.
			if(returnData.get(SUCCESS).equals(TRUE)) {
				getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "PmmSurchargeList_1", "scm-ent-formplugin",new Object[0]));
			}
			break;
		case UNALLOTCALLBACK:
			if(returnData.get(SUCCESS).equals(TRUE)) {
				getView().showSuccessNotification(ResManager.loadKDString("取消分配成功。", "PmmSurchargeList_2", "scm-ent-formplugin",new Object[0]));
			}
			break;
		default:
			break;
		}
	}
}
