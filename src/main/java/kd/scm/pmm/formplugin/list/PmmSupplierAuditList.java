/*
 * Filters the supplier audit list to what the current purchaser may see and runs a locked confirm
 * flow. The filter from getListFilter is applied both to the list in setFilter and to portal cards
 * through getCustomFilter. beforeDoOperation cancels a confirm when no bill data can be read for
 * the selection. After a confirm succeeds, afterDoOperation takes a mutex on the first selected
 * row, caches its key under lockId and opens the confirmation form modally. The lock is released
 * when that form closes with the matching action id, and again when the page is released.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.plugin.MalStandardTreeListPlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.common.util.PurBizPersonUtil;

public class PmmSupplierAuditList extends MalStandardTreeListPlugin implements ICardCustomFilter {
	private static final String KEY_CONFIRM = "confirm";
	private static final String BILLSTATUS = "billstatus";
	private static final String BIZSTATUS = "cfmstatus";
	private static final String ORIGIN = "origin";
	private static final String ORIGIN_SUP = "1";
	private static final String ORIGIN_PUR = "2";
	private static final String BILLID = "billid";
	private static final String SUPPLIERNAME = "suppliername";
	private static final String SUPPLIERID = "supplierid";
	private static final String BIZTYPE = "biztype";
	private static final String RESULTCALLBACKID = "confirmActionId";
	private static final String MALLMANAGEBIZAPPID = "/FQ504NB63AY";

    public void initTreeToolbar(EventObject e) {
		// Hides the new, edit and delete buttons on the tree toolbar.
		getView().setVisible(Boolean.FALSE,new String[]{"btnnew","btnedit","btndel"});

    }

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilterList = e.getQFilters();
		// Appends the scope filter to the filters the parent class already added, so both apply
		// together.
		qFilterList.add(this.getListFilter());
	}

	@Override
	public QFilter getCustomFilter() {
		return this.getListFilter();
	}

	@Override
	public List<QFilter> getCustomFilterList() {
		// Only the single filter from getCustomFilter is supplied to cards; no filter list is
		// given.
		return null;
	}

	public QFilter getListFilter() {
		QFilter qFilter = null;
		List<String> billStatusList = new ArrayList<>();
		// 取审核成功
		billStatusList.add(BillStatusEnum.AUDIT.getVal());
		//已关闭
		billStatusList.add(BillStatusEnum.CLOSED.getVal());
		billStatusList.add(BillStatusEnum.CANCELED.getVal());
		// A row passes when origin is 2 or 3, or when origin is 1 and either its bill status is
		// audited, closed or canceled or its cfmstatus is D. For example, an origin-1 row with
		// another bill status and cfmstatus not D is left out.
		qFilter = new QFilter(ORIGIN, "=", ORIGIN_PUR)
				.or(new QFilter(ORIGIN, "=", ORIGIN_SUP).and(new QFilter(BILLSTATUS, "in", billStatusList))
						.or(new QFilter(ORIGIN, "=", ORIGIN_SUP).and(new QFilter(BIZSTATUS, "=", "D")))).or(new QFilter(ORIGIN,"=","3"));
		//增加供应商范围过滤
		DynamicObjectCollection bizpersons = PurBizPersonUtil.getBizPartners(new String[]{"supscope", "supclass"});
		Set<Long> supclasses = new HashSet<>();
		Set<Long> supscopes = new HashSet<>();
		for (DynamicObject bizperson : bizpersons){
			String supclass = bizperson.getString("supclass");
			// A "0" value is skipped; any other value must parse as a long, or Long.valueOf
			// throws.
			if(!"0".equals(supclass)){
				supclasses.add(Long.valueOf(supclass));
			}
			String supscope = bizperson.getString("supscope");
			if(!"0".equals(supscope)){
				supscopes.add(Long.valueOf(supscope));
			}
		}

		// Supplier and group limits are added only when at least one id was collected; with no
		// ids, only the origin and status conditions apply.
		if (supscopes.size() > 0){
			qFilter.and(new QFilter("supplier","in",supscopes));
		}
		if (supclasses.size() > 0){
			qFilter.and(new QFilter("group","in",supclasses));
		}

		return qFilter;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();

		switch (actionId) {
			//回调标识与前一个页面的标识对应
			case RESULTCALLBACKID:
				// Frees the confirm lock taken in afterDoOperation, using the key cached under
				// lockId, then refreshes the list so it shows the confirmed state.
				MutexHelper.release("pmm_supplieraudit", KEY_CONFIRM, getPageCache().get("lockId"));
				this.getView().invokeOperation("refresh");
				break;
			default:
				break;
		}

	}
	@Override
	public void pageRelease(EventObject e) {
		// Releases the same lock when the list page is released, including when the confirmation
		// form never reported back.
		MutexHelper.release("pmm_supplieraudit", KEY_CONFIRM, getPageCache().get("lockId"));
	}
	/**
	 * 打开审核结果确认页面
	 *
	 */
	private void auditResult() {
		openDealPage("pmm_supplierauditcfm", RESULTCALLBACKID, ShowType.Modal);
	}

	/**
	 * 打开标识为pageKey，回调标识为actionId，传入所选单据信息的页面
	 * @param pageKey 页面标识
	 * @param actionId 返回值标识
	 * @param showType 打开方式
	 */
	private void openDealPage(String pageKey, String actionId, ShowType showType) {
		Map<String, Object> paramMap = new HashMap<>();
		DynamicObject tempObj = BillFormUtil.getSelectData(this.getView(),"pmm_supplieraudit");
		// When no bill data comes back for the selection, no form is opened.
		if(tempObj==null)
			return ;
		//供应商审核申请单ID
		paramMap.put(BILLID, tempObj.getPkValue());
		//供应商名称
		paramMap.put(SUPPLIERNAME,tempObj.getDynamicObject("supplier").getString("name"));
		//供应商ID
		paramMap.put(SUPPLIERID,tempObj.getDynamicObject("supplier").getPkValue());
		//业务类型
		paramMap.put(BIZTYPE,tempObj.getString("biztype"));

		// The close callback carries actionId, so closedCallBack can tell this form's return apart
		// and release the lock.
		this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), showType));
	}


	/**
	 * 供应商超链接点击事件
	 *
	 */

	public void billListHyperLinkClick(HyperLinkClickArgs args) {

		// Only the supplier_name link is handled here: its default navigation is cancelled and the
		// supplier is shown through the supplier info form instead, while other links keep their
		// default behaviour.
		if(StringUtils.equals("supplier_name", args.getHyperLinkClickEvent().getFieldName())){
			args.setCancel(true);
			HyperLinkClickUtil.MallSupplierView(getView(), "pmm_supplieraudit", "supplier", "id", "srm_supplierinfo");
		}

	}


	/**
	 *  操作之前交互
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate)args.getSource();
		String key = operate.getOperateKey();
		if(StringUtils.isEmpty(key))
			return;
		// Cancelling here when no bill data is available keeps afterDoOperation from locking a row
		// that has no data to pass on.
		if(key.equals(KEY_CONFIRM)){
			DynamicObject tempObj = BillFormUtil.getSelectData(this.getView(),"pmm_supplieraudit");
			if(tempObj==null){
				args.setCancel(true);
			}
		}
	}
	/**
	 * 确认操作成功后对所选单据加锁并打开审核结果页面
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult result = args.getOperationResult();
		if(null == result || !result.isSuccess()){
			return;
		}
		String itemKey = args.getOperateKey();
		switch (itemKey) {
			case KEY_CONFIRM:
				StringBuilder lockMsg = new StringBuilder();
				// Locks the first selected primary key for the confirm operation; if the lock
				// cannot be taken, lockMsg holds the reason, it is shown, and no form opens.
				if (!MutexHelper.require("pmm_supplieraudit",((ListView)this.getView()).getSelectedRows().getPrimaryKeyValues()[0], KEY_CONFIRM,lockMsg)) {
					this.getView().showTipNotification(lockMsg.toString());
					break;
				}
				// The key is cached so that closedCallBack and pageRelease release exactly this
				// lock later.
				getPageCache().put("lockId", ((ListView)this.getView()).getSelectedRows().getPrimaryKeyValues()[0].toString());
				this.auditResult();
				break;
			default:
				break;
		}
	}

}
