/*
 * Lets a reviewer audit the selected SKU mapping rows of an SPU bill. Binding greys out the
 * content panel when status is "E" and presets every pending ("A") row's result to agree ("1").
 * The confirm operation runs checkBeforeAudit, which writes "hasMaintain" and "entryIdList" to the
 * page cache, and then auditResult, which reads them, so the check must always run first,
 * including on the confirm-dialog path. If any row is rejected, statuses are saved here; otherwise
 * a modal confirmation form opens, and its closing refreshes the bill.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.StringConversionUtil;

/**
 * SPU编辑界面，审核关联SKU分录
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// String.valueOf turns a null status into "null", so a missing value simply fails the "E"
		// test.
		String status = String.valueOf(getModel().getValue("status"));
		if ("E".equals(status)) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "conentpanel" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_audit" });
		}
		//加载分录时自动填充审核结果
		final DynamicObject dynamicObject = getModel().getDataEntity(true);
		final DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
		for (final DynamicObject entry : spuskumapentry) {
			if ("A".equals(entry.getString("confirmstatus"))) {
				//待确认的分录默认审核结果为同意
				entry.set("entryresult", "1");
			}
		}
		// Values set directly on entity rows only show in the grid after this refresh.
		this.getView().updateView("spuskumapentry");
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Assumes the event source is an AbstractOperate.
		final String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (operateKey) {
			case "confirm":
				// A false result means a notification or confirm dialog was shown; confirming that
				// dialog reaches auditResult later through confirmCallBack.
				final boolean success = checkBeforeAudit();
				if (success) {
					auditResult();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true only when the bill is enabled, at least one row is selected and every selected
	 * row is pending. Grid indexes are zero-based, so messages show i + 1: index 2 is reported as
	 * row 3.
	 */
	private boolean checkBeforeAudit() {
		if ("0".equals(getModel().getValue("enable"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("数据已禁用，不能审核。", "PmmProdSpuEdit_1", "scm-pmm-formplugin", new Object[0]));
			return false;
		}
		final EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
		final int[] selectRows = spuSkuMapEntry.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先勾选关联SKU分录。", "PmmProdSpuEdit_2", "scm-pmm-formplugin", new Object[0]));
			return false;
		}
		final List<String> entryIdList = new ArrayList<>(selectRows.length);
		final StringBuilder sb = new StringBuilder();
		boolean hasMaintain = false;
		for (final int i : selectRows) {
			final DynamicObject entry = getModel().getEntryRowEntity("spuskumapentry", i);
			if (!"A".equals(entry.getString("confirmstatus"))) {
				sb.append(ResManager.loadKDString("{0}：第{1}行分录确认状态不是待确认，不能审批。", "PmmProdSpuEdit_3", "scm-pmm-formplugin",
						new Object[]{getModel().getDataEntity().getString("number"), i + 1}));
				sb.append("\n");
			} else {
				//存在审核结果为不同意的分录
				if ("0".equals(entry.getString("entryresult"))) {
					// One rejected row is enough to send auditResult down the direct-save path
					// instead of the confirmation form.
					hasMaintain = true;
				}

				String entryId = String.valueOf(entry.getPkValue());
				entryIdList.add(entryId);
			}
		}
		// Written before the early returns below so that confirmCallBack, which calls auditResult
		// later, finds the values from this check.
		getPageCache().put("hasMaintain", String.valueOf(hasMaintain));
		getPageCache().put("entryIdList", String.join(",",entryIdList));
		// 全部错误——直接提示审核失败
		if (sb.length() > 0 && entryIdList.size() ==0) {
			// No selected row is pending, so nothing can be audited and no dialog offers to
			// continue.
			this.getView().showMessage(
					ResManager.loadKDString("审核失败", "PmmProdSpuEdit_4", "scm-pmm-formplugin", new Object[0]),
					String.valueOf(sb), MessageTypes.Default);
			return false;
		} else if (sb.length() > 0 ) {
			// Mixed selection, e.g. three rows with one not pending: the message lists that row,
			// and continuing audits the two pending ids already cached.
			this.getView().showConfirm(
					ResManager.loadKDString("仅待确认的分录可以审核，请确认是否继续？", "PmmProdSpuEdit_5", "scm-pmm-formplugin",
							new Object[0]),
					String.valueOf(sb), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					new ConfirmCallBackListener("auditCfm"));
			return false;
		}

		return true;
	}

	/**
	 * Sends the bill id and cached pending entry ids either to the "pmm_spuauditcfm" form or into
	 * updateConfirmStatus.
	 */
	private void auditResult() {
		final Map<String, Object> paramMap = new HashMap<>();
		final String hasMaintain = getPageCache().get("hasMaintain");
		final List<String> entryIds = StringConversionUtil.conversion(getPageCache().get("entryIdList"));
		final String billid = String.valueOf(getModel().getDataEntity().getPkValue());

		paramMap.put("ids", billid);
		paramMap.put("entryIds", String.join(",",entryIds));

		// parseBoolean yields false for a missing cache value, which selects the confirmation
		// form.
		if (!Boolean.parseBoolean(hasMaintain)) {
			// 没有审核结果为不同意的分录时，打开审核确认界面
			this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_spuauditcfm", paramMap,
					new CloseCallBack(this.getPluginName(), "confirmActionId"), ShowType.Modal));
		} else {
			// 直接执行保存
			updateConfirmStatus();
		}

	}

	/**
	 * 设置确认状态
	 */
	private void updateConfirmStatus() {
		// Works from the grid's current selection rather than the cached ids, re-checking the
		// pending status row by row.
		final DynamicObject dynamicObject = getModel().getDataEntity(true);
		final EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
		final int[] select = spuSkuMapEntry.getSelectRows();
		//将所选的行号取出
		final Set<Integer> selectRows = new HashSet<>(select.length);
		for (final int selectRow : select) {
			selectRows.add(selectRow);
		}
		final DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
		final Set<Long> goodsIds = new HashSet<>(spuskumapentry.size());
		for (int i = 0; i < spuskumapentry.size(); i++) {
			final DynamicObject entry = spuskumapentry.get(i);
			// E.g. rows 0 and 1 selected and pending with results "1" and "0", row 2 unselected
			// and pending: they become B, D, and row 2's result is blanked.
			if (selectRows.contains(i) && "A".equals(entry.getString("confirmstatus"))) {
				//勾选且状态为待确认的记录
				if ("1".equals(entry.getString("entryresult"))) {
					//同意 A-->B
					entry.set("confirmstatus", "B");
					//记录同意的物品id
					goodsIds.add(entry.getLong("goods_id"));
				} else {
					//不同意 A-->D
					entry.set("confirmstatus", "D");
				}
			} else if ("A".equals(entry.getString("confirmstatus"))) {
				//未勾选的待确认分录清空审核结果
				entry.set("entryresult", " ");
			}
		}

		// Suppresses the save operation's own message so only the success notification below
		// appears.
		final OperateOption option = OperateOption.create();
		option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
		this.getView().invokeOperation("save", option);
		this.getView().updateView();
		//更新 物品主数据的值
		final QFilter idFilter = new QFilter("id", "in", goodsIds);
		// Stamps this SPU's number onto each product whose row was approved in this pass.
		final DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage", "id,spunumber", idFilter.toArray());
		for (final DynamicObject prod : prods) {
			prod.set("spunumber", dynamicObject.getString("number"));
		}
		// Writes the product changes separately from the bill save above.
		SRMStoreDataTraceHelper.saveStoreData(prods);

		this.getView().showSuccessNotification(
				ResManager.loadKDString("审批成功。", "PmmProdSpuEdit_0", "scm-pmm-formplugin", new Object[0]));
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		final String callBackId = messageBoxClosedEvent.getCallBackId();
		// The "auditCfm" id ties this branch to the dialog shown by checkBeforeAudit.
		if ("auditCfm".equals(callBackId)
				&& messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			auditResult();
		}
	}

	/**
	 * 关闭回调事件
	 */
	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Refreshes the bill after the modal confirmation form closes, so its current state is
		// shown.
		if (closedCallBackEvent.getActionId().equals("confirmActionId")) {
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void beforeClosed(final BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Closing never prompts about unsaved changes, such as the results preset in
		// afterBindData.
		e.setCheckDataChange(false);
	}

}
