/*
 * Restricts and extends the purchase plan list. Opening is refused without the PRO_PMAL license
 * group, and non-superusers see only plans whose protocol belongs to an org where they hold a
 * given permission on pmm_protocol. The quickchangeorg operation is validated before it runs and
 * then opens a modal org-change form for the selected plan; closing that form refreshes the list.
 */
package kd.scm.pmm.formplugin.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PmmPurPlanList extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Cancelling here stops the list from opening and shows the license check's own message.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMAL");
        if (!checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
        }
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Superusers get no extra filter and see every plan.
		boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
		if (!superUser) {
			 HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
			 		null, null, "pmm_protocol", "47150e89000000ac");
			 List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
			 // Filters on the org of the plan's linked protocol, not on an org of the plan itself.
			 QFilter qFilter = new QFilter("protocol.org.id", "in", permOrgs);
			 e.getQFilters().add(qFilter);


		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if (StringUtils.equals(operateKey, "quickchangeorg")) {
			checkQuickChangeOrg(args);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();

		if (StringUtils.equals(operateKey, "quickchangeorg")) {
			openOrgChangeForm();
		}
	}

	/**
	 * Passes the first selected key as purplanid, since checkQuickChangeOrg requires exactly one
	 * selection. The close callback id quickchangeorg ties the form's closing to the refresh in
	 * closedCallBack.
	 */
	private void openOrgChangeForm() {
		BillList billList = (BillList) getView().getControl("billlistap");
		Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pmm_purplanorgchange");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> customParams = new HashMap<>(1024);
		customParams.put("purplanid", pks[0]);
		parameter.setCustomParams(customParams);
		parameter.setCloseCallBack(new CloseCallBack(this, "quickchangeorg"));
		getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("quickchangeorg".equals(actionId)) {
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Checks run in order and stop at the first failure, so only one error shows. Exactly one row
	 * must be selected, and its linked protocol must be audited (billstatus C), must not have
	 * protocolstatus C or D (reported as expired or terminated), and must not have purmode 1. If
	 * no plan row matches the key, the operation goes ahead.
	 */
	private void checkQuickChangeOrg(BeforeDoOperationEventArgs args) {
		BillList list = (BillList) getView().getControl("billlistap");
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();

		if (pks.length != 1) {
			getView().showErrorNotification(
					ResManager.loadKDString("请选择一条数据进行操作。", "PmmPurPlanList_0", "scm-pmm-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(pks[0])));
		DynamicObjectCollection purPlans = QueryServiceHelper.query("pmm_purchaseplan",
				"protocol.purmode,protocol.billstatus,protocol.protocolstatus", qFilter.toArray());

		if (purPlans.size() > 0) {
			DynamicObject purPlan = purPlans.get(0);
			if (!"C".equals(purPlan.getString("protocol.billstatus"))) {
				getView()
						.showErrorNotification(ResManager.loadKDString("仅支持已审核的协议快速变更组织。", "PmmPurPlanList_2",
								"scm-pmm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			if ("C".equals(purPlan.getString("protocol.protocolstatus"))
					|| "D".equals(purPlan.getString("protocol.protocolstatus"))) {
				getView().showErrorNotification(ResManager.loadKDString("已失效或已终止的协议不支持快速变更组织。", "PmmPurPlanList_3",
						"scm-pmm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// The message allows only regional centralized or company self-purchase protocols, so
			// purmode 1 is refused.
			if ("1".equals(purPlan.getString("protocol.purmode"))) {
				getView().showErrorNotification(ResManager.loadKDString("仅支持对区域集采或公司自采的协议快速变更组织。", "PmmPurPlanList_1",
						"scm-pmm-formplugin", new Object[0]));
				args.setCancel(true);
			}

		}
	}
}
