/*
 * Form plugin for confirming a supplier onboarding audit. On a new form it copies the supplier
 * name, id and business type from the caller's custom parameters into the model, with the current
 * user as auditor. Pressing confirm only shows an OK/Cancel prompt, and the answer comes back
 * through confirmCallBack, which runs confirm. That method loads the pmm_supplieraudit bill named
 * by the billid parameter, runs auditdeny or auditaccept on it according to the chosen result, and
 * then closes the form.
 */
package kd.scm.pmm.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 供应商入驻审核确认
 *
 */
public class PmmSupplierAuditCfm extends AbstractFormPlugin {
	private static final String KEY_CONFIRM = "confirm";
	private static final String BILLSTATUS = "billstatus";
	private static final String SUPPLIERNAME = "suppliername";

	private static final String SUPPLIERID = "supplierid";
	private static final String BIZTYPE = "biztype";

	private static final String RESULT = "result";
	private static final String NAME = "name";

	private static final String BILLID = "billid";

	/**
	 * Callback id that ties the prompt shown in beforeDoOperation to the handling in
	 * confirmCallBack.
	 */
	private static final String CONFIRMEND = "confirmend";
	private static final String MALLSTATUS = "mallstatus";
	private static final String MALLDATE = "malldate";
	private static final String SUPPLIER = "supplier";

	
	private static final String GROUP = "group"; 	
	/**
	 * Option variable names under which the chosen result and the opinion text are handed to the
	 * audit operations.
	 */
	private static final String CONFIRM_PMMAUDIT_RESULT = "CONFIRM_PMMAUDIT_RESULT";
	private static final String CONFIRM_PMMAUDIT_SUGGESTION = "CONFIRM_PMMAUDIT_SUGGESTION";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();

		String suppliername = "";
		if (null != param.get(SUPPLIERNAME)) {
			suppliername = param.get(SUPPLIERNAME).toString();
		}
		Object supplierid = param.get(SUPPLIERID);
		String biztype = "";
		if (null != param.get(BIZTYPE)) {
			biztype = param.get(BIZTYPE).toString();
		}

		// suppliername starts as an empty string and is never null here, so this branch runs on
		// every new form.
		if (suppliername != null) {
			this.getModel().setValue(NAME, suppliername);
			this.getModel().setValue(SUPPLIERID, supplierid);
			this.getModel().setValue(BIZTYPE, biztype);
			this.getModel().setValue("auditor", RequestContext.get().getUserId());
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();

		switch (operateKey) {
		case KEY_CONFIRM:
			// The operation is not cancelled here; the prompt is asynchronous, and the real work
			// happens later in confirmCallBack once the user answers.
			this.getView().showConfirm(
					ResManager.loadKDString("将更新供应商档案的商城入驻状态，是否继续？", "PmmSupplierAuditCfm_0",
							"scm-pmm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMEND));
			break;
		default:
			break;
		}

	}

	public void confirm() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		DynamicObject billObj = getPmmBillForSave();
		// Both early returns leave the form open, because view.close is only reached at the end of
		// the method.
		if (billObj == null) {
			return;
		}
		String bizStatus = billObj.getString("cfmstatus");
		if (bizStatus == null) {
			return;
		}
		// isStrict false, ishasright true and the opinion text go to whichever audit operation
		// runs below.
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue(CONFIRM_PMMAUDIT_SUGGESTION, (String)(model.getValue("opinion")));		
		Object supplierId = this.getModel().getDataEntity().getString(SUPPLIERID);
		// A result of C or D runs auditdeny with the result code added to the options, and the
		// outcome is passed to CommonUtil.check.
		if (supplierId != null && ("C".equals(model.getValue(RESULT)) || "D".equals(model.getValue(RESULT)))) {
			option.setVariableValue(CONFIRM_PMMAUDIT_RESULT, (String)(model.getValue(RESULT))) ;
			CommonUtil.check(OperationServiceHelper.executeOperate(
					"auditdeny", "pmm_supplieraudit", new DynamicObject[] { billObj },
					option));
		}		
		// A result of B runs auditaccept and shows a message on success; otherwise the outcome
		// goes to CommonUtil.check. Any other result runs neither operation.
		if (supplierId != null && "B".equals(model.getValue(RESULT).toString())) {		
			OperationResult operationResult = OperationServiceHelper.executeOperate(
					"auditaccept", "pmm_supplieraudit", new DynamicObject[] { billObj },
					option);
			if (operationResult.isSuccess()) {
				// 审批通过
				view.showMessage(ResManager.loadKDString("审批通过，并更新了供应商档案的商城入驻信息", "PmmSupplierAuditCfm_1",
						"scm-pmm-formplugin", new Object[0]));
			} else {
				CommonUtil.check(operationResult);
			}
		}	

		view.close();
	}
	
	@Deprecated
	public void updateSup(Object supplierid, boolean agree, String biztype, Date currDate, DynamicObject billObj) {	

	}

	/**
	 * Loads the audit bill with its header fields plus the entryentity fields, filtered by id, and
	 * returns the first match, or null when nothing matches.
	 */
	private DynamicObject getPmmBillForSave() {
		Map<String, Map<String, Object>> params = getParams();

		String selectFields = DynamicObjectUtil.getSelectfields("pmm_supplieraudit", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pmm_supplieraudit", "entryentity", false);
		DynamicObject[] objs = ORMUtil.load("pmm_supplieraudit", selectFields, params);
		return objs.length == 0 ? null : objs[0];
	}

	/**
	 * Builds the filter {id: {"=": billid}} from the custom parameters; for example, billid 1001
	 * gives id = 1001. Returns null when billid is absent.
	 */
	private Map<String, Map<String, Object>> getParams() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		Object bizBillIdObj = param.get(BILLID);
		if (bizBillIdObj == null)
			return null;
		Map<String, Map<String, Object>> params = new HashMap<>(2);
		Map<String, Object> idMap = new HashMap<>(1);
		idMap.put("=", bizBillIdObj);
		params.put("id", idMap);
		return params;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the CONFIRMEND prompt, answered with a result equal to MessageBoxResult.Yes,
		// triggers confirm; any other answer leaves the form as it is.
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (CONFIRMEND.equals(callBackId)
				&& messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			this.confirm();
		}

	}

}
