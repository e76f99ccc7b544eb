/*
 * Serves as the list plugin for price-audit bills. getListFilter limits rows by the user's
 * purchase-view organisations, by origin and status, and by the product classes and suppliers
 * bound to the current user; setFilter applies it to the list and getCustomFilter hands the same
 * filter to a card. After a successful "confirm" operation, checkBeforeAudit keeps the IDs of
 * selected bills that are not in a workflow under the page-cache key "select" and drops those
 * whose cfmstatus is not "A". openDealPage re-checks goods protocols, then opens the confirmation
 * form with those IDs in batch mode. Closing that form refreshes the list.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.PurBizPersonUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.pmm.business.service.PmmAuditCfmValidatorService;
import kd.scm.pmm.business.service.impl.PmmAuditCfmValidatorServiceImpl;

public class PmmPriceAuditList extends AbstractListPlugin implements ICardCustomFilter {

	private static Log log = LogFactory.getLog(PmmPriceAuditList.class);
	
	/**
	 * Operation key that starts the audit flow; it is also reused as the callback id of the
	 * goods-changed box, which confirmCallBack ignores.
	 */
	private static final String KEY_CONFIRM = "confirm";// 审批按钮

	private static final String BILLSTATUS = "billstatus";

	private static final String CFMSTATUS = "cfmstatus";


	/** 协同和推广来源 */
	private static final String ORIGIN = "origin";
	/** 协同来源 */
	private static final String ORIGIN_SUP = "1";
	/** 推广来源 */
	private static final String ORIGIN_PUR = "2";

	private static final String ORG = "org";



	/**
	 * MODE and BILLIDLIST are the parameter keys read by the form that openDealPage opens.
	 */
	private static final String MODE = "mode";
	
	private static final String BILLIDLIST = "billidlist";
	
	/**
	 * Close-callback action id of the confirmation form; closedCallBack refreshes the list when it
	 * sees this id.
	 */
	private static final String RESULTCALLBACKID="confirmActionId";
	
	private static final String MALLMANAGEBIZAPPID = "/FQ504NB63AY";
	
	/**
	 * Callback id of the "continue with the valid bills?" box; only a Yes answer to it reaches
	 * auditResult.
	 */
	private static final String AUDITCFM = "auditCfm";

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		malVersionView(args);
	}

	/**
	 * Only ListColumn instances are checked, so other column types stay visible even when their
	 * key is listed.
	 */
	private void malVersionView(BeforeCreateListColumnsArgs args) {
		//商城旧版中隐藏协议编号
		boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
		Set<String> hideColumns = malVersionHideColumns(defaultMalVersion);
		List<IListColumn> listColumns = args.getListColumns();
		for (IListColumn listColumn : listColumns) {
			if(listColumn instanceof ListColumn){
				String listFieldKey = listColumn.getListFieldKey();
				if(hideColumns.contains(listFieldKey)){
					listColumn.setVisible(0);
				}
			}
		}

	}
	
	/**
	 * An empty set is returned for the new mall version, so nothing is hidden; the old version
	 * hides the protocol bill number column.
	 */
	private Set<String> malVersionHideColumns(boolean isMalNewVersion){
		Set<String> hideColumns = new HashSet<>(16);
		if(!isMalNewVersion){
			hideColumns.add("prodpool.protocol.billno");
		}
		return hideColumns;
	}
	 

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilterList = e.getQFilters();
		qFilterList.add(getListFilter());
	}

	@Override
	public QFilter getCustomFilter() {
		return getListFilter();
	}

	@Override
	public List<QFilter> getCustomFilterList() {
		return null;
	}

	/**
	 * Combines supplier-origin conditions (status, cfmstatus "D", org, bound suppliers and
	 * classes) with an OR-ed purchaser-origin filter that only checks origin and org.
	 */
	public QFilter getListFilter() {
		QFilter qFilter = null;

		// Organisations where the user may view pmm_priceaudit; orgFilter is applied to both
		// origins.
		List<Long> orgid = OrgUtil.getAllPurViewPermissionOrgs("pmm_priceaudit");
		QFilter orgFilter = new QFilter(ORG, "in", orgid);

		List<String> billStatusList = new ArrayList<>();
		billStatusList.add(BillStatusEnum.AUDIT.getVal());
		billStatusList.add(BillStatusEnum.CLOSED.getVal());
		billStatusList.add(BillStatusEnum.CANCELED.getVal());
		QFilter purFilter = new QFilter(ORIGIN, "=", ORIGIN_PUR).and(orgFilter);
		purFilter.and(orgFilter);
		// Supplier-origin bills count when billstatus is audited, closed or canceled, or when
		// cfmstatus is "D".
		qFilter = new QFilter(ORIGIN, "=", ORIGIN_SUP).and(new QFilter(BILLSTATUS, "in", billStatusList)).
				or((new QFilter(ORIGIN, "=", ORIGIN_SUP)).and(new QFilter(CFMSTATUS, "=", "D")));
		qFilter.and(orgFilter);


		// 查询频道绑定
		DynamicObjectCollection bizpersons = PurBizPersonUtil.getBizPartners(new String[] { "prodclass",
				"supscope", "supclass" });
		Set<Long> prodclasses = new HashSet<>();
		Set<Long> supscopes = new HashSet<>();
		Set<Long> supclasses = new HashSet<>();
		// A value of "0" means the binding is not set and is skipped; any other value is parsed as
		// a Long.
		for (DynamicObject bizperson : bizpersons) {
			String prodclass = bizperson.getString("prodclass");//商品种类
			if (!"0".equals(prodclass)) {
				prodclasses.add(Long.valueOf(prodclass));
			}
			String supscope = bizperson.getString("supscope");
			if (!"0".equals(supscope)) {
				supscopes.add(Long.valueOf(supscope));
			}
			String supclass = bizperson.getString("supclass");
			if (!"0".equals(supclass)) {
				supclasses.add(Long.valueOf(supclass));
			}
		}
	
		// 供应商的分组关联
		DynamicObjectCollection objects = QueryServiceHelper.query("bd_supplier", "id",
				new QFilter[] { new QFilter("group", "in", supclasses) });
		// Suppliers in a bound supplier group are merged into supscopes, so the supplier condition
		// covers both direct and group bindings.
		for (DynamicObject dynamicObject : objects) {
			String id = dynamicObject.getString("id");
			if (!"0".equals(id)) {
				supscopes.add(Long.valueOf(id));
			}
		}
		// Each condition is added only when its set is non-empty, so a user with no bindings is
		// not restricted by supplier or class.
		if (supscopes.size() > 0)
		{
			qFilter.and(new QFilter("supplier", "in", supscopes));
		}
		if (prodclasses.size() > 0)
		{
			qFilter.and(new QFilter("entryentity.class", "in", prodclasses));
		}
		qFilter.or(purFilter);

		return qFilter;
	}

	/**
	 * 审批前校验所选单据
	 */
	private boolean checkBeforeAudit() {
		IListView listview = (IListView) this.getView();

		StringBuilder sb = new StringBuilder();
		//选择的数据
		ListSelectedRowCollection selectCols = listview.getSelectedRows();

		// An empty selection stops silently with no message.
		if (selectCols.size() == 0) {
			return false;
		}

		List<String> noFlowIdList = new ArrayList<>();
		for (Object id : selectCols.getPrimaryKeyValues()) {
			if (!WorkflowServiceHelper.inProcess(String.valueOf(id))) {
				noFlowIdList.add(id.toString());
			}
		}

		IPageCache cache = this.getPageCache();
		// Written before the query so that removeProd can prune this list while the bills are
		// checked.
		cache.put("select",String.join(",",noFlowIdList));
		QFilter filter = new QFilter("id", "in", selectCols.getPrimaryKeyValues());
		QFilter[] filters = { filter };
		DynamicObjectCollection objs = QueryServiceHelper.query("pmm_priceaudit", "id,org,billno,cfmstatus", filters);
		
		// 拼接流程校验错误提示信息
		StringBuilder errorString = new StringBuilder();
		for (DynamicObject obj : objs) {
			// Bills outside workflow are checked for status; bills in workflow only feed
			// errorString.
			if (noFlowIdList.contains(obj.getString("id"))) {
			String cfmstatus = obj.getString("cfmstatus");
			if (!"A".equals(cfmstatus)) {
				sb.append(
						String.format(ResManager.loadKDString("申请单号等于%s的调价申请单不是待审批的状态，不能审批。\n", "PmmPriceAuditList_0", "scm-pmm-formplugin"),
						obj.getString("billno")));

				// 从待审批的单据中移除
				removeProd(obj.getString("id"));
			}
			} else {
				errorString.append(
						String.format(ResManager.loadKDString("%s：单据已在流程中流转，不能审批。\n", "PmmPriceAuditList_4", "scm-pmm-formplugin"),
								obj.getString("billno")));
			}
		}
		// Any bill in workflow blocks the whole batch. For example, with 3 selected and 1 in a
		// process, 3 != 2, so the message lists that bill and nothing is audited.
		if (selectCols.getPrimaryKeyValues().length != noFlowIdList.size()) {
			getView().showMessage(ResManager.loadKDString("审批失败，存在单据已在流程中流转。", "PmmPriceAuditList_5", "scm-pmm-formplugin" ), errorString.toString(),MessageTypes.Default);
			return false;
		}

		// Re-read after the removals. If 2 bills are selected and both are not "A", the list is
		// empty and the "none qualify" message is shown. With one valid and one invalid, the
		// confirm box lets the user continue with the valid one.
		ArrayList<String> selectList = StringConversionUtil.conversion(this.getPageCache().get("select"));
		if (sb.length() > 0 && selectList.size() == 0) {
			getView().showMessage(ResManager.loadKDString("所选单据均不符合规则", "PmmPriceAuditList_2", "scm-pmm-formplugin" ), String.valueOf(sb),MessageTypes.Default);
			return false;
		}
		if (sb.length() > 0) {
			getView().showConfirm(ResManager.loadKDString("以下单据不符合规则，请确认是否继续？", "PmmPriceAuditList_3", "scm-pmm-formplugin" ), String.valueOf(sb), MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener(AUDITCFM));
			return false;
		}

		return true;
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case RESULTCALLBACKID:
			getView().invokeOperation("refresh");
			break;
		default:
			break;
		}
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (AUDITCFM.equals(callBackId)&&messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes)==0) {
			auditResult();
		}
	}
	
	// 返回结果弹窗
	private void auditResult() {
		openDealPage("pmm_priceauditcfm", RESULTCALLBACKID, ShowType.Modal);
	}

	/**
	 * If checkGoodsHasChange reports changed goods, the list is refreshed and no form opens.
	 * Otherwise the comma-joined "select" IDs are passed as the bill id list, with mode "batch"
	 * and a close callback bound to actionId.
	 */
	private void openDealPage(String pageKey, String actionId, ShowType showType) {
		if(checkGoodsHasChange()) {
			BillList billList = this.getControl("billlistap");
			// 刷新列表
			billList.refresh();
			return;
		}
		String select = this.getPageCache().get("select");
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put(BILLIDLIST, select);
		paramMap.put(MODE, "batch");
		log.info("$$$$217" + select);

		
		this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), showType));
	}
	
	//单据超链接点击事件
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if(StringUtils.equals("billno", args.getHyperLinkClickEvent().getFieldName())){
			//获得点击的行
			int rowIndex = args.getRowIndex();
			BillList list = (BillList) this.getView().getControl("billlistap");
			//获得被选择的行
			ListSelectedRowCollection selectRows = list.getSelectedRows();
            Iterator iterator = selectRows.iterator();
            // Stays 0 when no selected row matches the clicked index.
            Long id = 0L;
            while (iterator.hasNext()) {
            	ListSelectedRow row = (ListSelectedRow) iterator.next();
                if (row.getRowKey() == rowIndex) {
                	id = (Long)row.getPrimaryKeyValue();
                }
            }
            //获取点击行数据
			DynamicObject dyo = QueryServiceHelper.queryOne("pmm_pricerequest", "origin, billstatus", new QFilter[] { new QFilter("id", "=", id) });
            if(dyo != null && dyo.getString("origin").equals(ORIGIN_PUR) && dyo.getString(BILLSTATUS).equals("A")) {
            	BillShowParameter billShowParameter = new BillShowParameter();
            	billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            	billShowParameter.setStatus(OperationStatus.EDIT);
            	billShowParameter.setFormId("pmm_pricerequest");
            	billShowParameter.setPkId(id);
            	billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        		this.getView().showForm(billShowParameter);
        		args.setCancel(true);
                return;
            }
		}
		
		// Goods-name clicks cancel the default handling and open the goods view, reading the
		// entry's goods and entry id fields into the pmm_prodmanage form.
		if (StringUtils.equals("goods_name", args.getHyperLinkClickEvent().getFieldName())){
			args.setCancel(true);
			HyperLinkClickUtil.MallGoodsView(this.getView(), "pmm_priceaudit", "entryentity.goods", "entryentity.id","pmm_prodmanage");
		}
		
	}

	/***
	 * 发起审核后，如果校验不通过，去掉当前单据
	 * 
	 * @param prodpk
	 */
	private void removeProd(String prodpk) {
		ArrayList<String> selectCols = StringConversionUtil.conversion(this.getPageCache().get("select"));
		for (int i = (selectCols.size()-1); i >= 0; i--) {
			if (prodpk.equalsIgnoreCase(selectCols.get(i))) {
				selectCols.remove(i);
			}
		}
		IPageCache cache = this.getPageCache();
		cache.put("select",String.join(",",selectCols));

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult result = args.getOperationResult();
		String itemKey = args.getOperateKey();

		// "add" opens a new pmm_pricerequest in a new tab without checking the operation result.
		if(itemKey.equals("add")){
			//新增调价申请
			BillShowParameter billShowParameter = new BillShowParameter();
			billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
			billShowParameter.setStatus(OperationStatus.ADDNEW);
			billShowParameter.setFormId("pmm_pricerequest");
			billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(billShowParameter);
			return;
		}

		// The audit flow runs only when the operation returned a successful result.
		if (null != result) {
			if (result.isSuccess()) {
				switch (itemKey) {
				case KEY_CONFIRM: // 審核
					if (checkBeforeAudit()) {
						auditResult();
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Parses the cached IDs to Long and loads those bills with their goods and product-pool
	 * entries. It asks the validator service to check goods protocols. A non-empty message is
	 * shown in an OK-only box, and the method returns true so that the caller aborts.
	 */
	private boolean checkGoodsHasChange() {
		List<String> selectCols = StringConversionUtil.conversion(this.getPageCache().get("select"));
		// 转成Long
        List<Long> ids = selectCols.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] priceAudits = BusinessDataServiceHelper.load("pmm_priceaudit",
                "id,billno,cfmstatus,suggestion,entryentity.goods,entryentity.prodpool", qFilter.toArray());
        PmmAuditCfmValidatorService pmmAuditCfmValidatorService = new PmmAuditCfmValidatorServiceImpl();
        StringBuilder msg = pmmAuditCfmValidatorService.checkGoodsProtocol(priceAudits);
		if (msg.length() > 0) {
			this.getView().showConfirm(ResManager.loadKDString("部分商品已关联协议，数据已改变，请重新发起调价申请。", "PmmPriceAuditList_6", "scm-pmm-formplugin" ), msg.toString(), MessageBoxOptions.OK, ConfirmTypes.Default,
					new ConfirmCallBackListener(KEY_CONFIRM));
			return true;
		}				
		return false;
	}
 
}
