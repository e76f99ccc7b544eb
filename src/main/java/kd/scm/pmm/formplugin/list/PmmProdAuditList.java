/*
 * Drives the list of product listing and delisting application bills (pmm_prodaudit) and adds
 * batch approval and resubmission checks on top of the base list plugin. getListFilter limits the
 * rows, and both the list filter and the card filter use it. After a successful "confirm"
 * operation, checkBeforeAudit writes the approvable ids to page-cache key "select" and the common
 * biztype to key "biztype". The approval result page then opens, either at once or after a confirm
 * dialog answered in confirmCallBack, and when it closes the list refreshes. A "resubmit"
 * operation is checked in beforeDoOperation, and it can be cancelled there, before it runs.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.plugin.AbstractMalListPlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.PurBizPersonUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 平台端查看我的审批列表，审批采购商品上架申请单，支持逐个/批量审批
 */
public class PmmProdAuditList extends AbstractMalListPlugin implements ICardCustomFilter {

    /**
     * Operation key that, once the operation succeeds, starts the approval check in
     * afterDoOperation.
     */
    private static final String KEY_CONFIRM = "confirm";

    private static final String BILLSTATUS = "billstatus";
    private static final String CFMSTATUS = "cfmstatus";
    /**
     * Origin values in the bill's origin field: bills with ORIGIN_SUP face extra status conditions
     * in the list filter and are refused in checkResubmit.
     */
    private static final String ORIGIN = "origin";
    private static final String ORIGIN_SUP = "1";
    private static final String ORIGIN_PUR = "2";
    private static final String ORG = "org";

    private static final String MODE = "mode";
    private static final String BILLIDLIST = "billidlist";
    /**
     * Close-callback action id of the approval result page; closedCallBack refreshes the list when
     * a page with this id closes.
     */
    private static final String RESULTCALLBACKID = "confirmActionId";
    /**
     * Callback id of the "continue anyway" confirm dialog that checkBeforeAudit shows.
     */
    private static final String AUDITCFM = "auditCfm";

    /**
     * biztype values compared with the bill field; BIZTYPE_DOWNLOAD changes the result page
     * caption and flips the status rules in the resubmit checks.
     */
    private static final String BIZTYPE_UPLOAD = "1";
    private static final String BIZTYPE_DOWNLOAD = "2";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The caption is replaced only when getDefaultMalVersion returns false; otherwise the form
        // keeps its own caption.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            e.getFormShowParameter()
                .setCaption(ResManager.loadKDString("上架管理", "PmmProdAuditList_14", "scm-pmm-formplugin"));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        malVersionView(args);
    }

    /**
     * 按商城版本隐藏列表字段
     *
     * @param args
     */
    private void malVersionView(BeforeCreateListColumnsArgs args) {
        // This flag goes into malVersionHideColumns as isMalNewVersion, so a false value hides the
        // protocol bill number column.
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        Set<String> hideColumns = malVersionHideColumns(defaultMalVersion);
        List<IListColumn> listColumns = args.getListColumns();
        // 列表字段显示与隐藏处理
        for (IListColumn listColumn : listColumns) {
            // Only ListColumn instances are matched by field key; other IListColumn kinds keep
            // their visibility.
            if (listColumn instanceof ListColumn) {
                String listFieldKey = listColumn.getListFieldKey();
                if (hideColumns.contains(listFieldKey)) {
                    listColumn.setVisible(false);
                }
            }
        }
    }

    /**
     * Returns an empty set when isMalNewVersion is true, so no column is hidden then.
     */
    private Set<String> malVersionHideColumns(boolean isMalNewVersion) {
        Set<String> hideColumns = new HashSet<>(16);
        if (!isMalNewVersion) {
            hideColumns.add("protocolid.billno");
        }
        return hideColumns;
    }

    /**
     * 列表过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // super runs first, and the org and origin filter is appended to whatever filters it
        // leaves in the list.
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        qFilterList.add(getListFilter());
    }

    /**
     * 列表过滤组织权限 区分审核中/审核通过/已终止/审核不通过
     */
    @Override
    public QFilter getCustomFilter() {
        // The card view gets the same filter as the list, so both show the same rows.
        return getListFilter();
    }

    @Override
    public List<QFilter> getCustomFilterList() {
        return null;
    }

    public QFilter getListFilter() {
        // 业务组织信息
        List<Long> orgid = OrgUtil.getAllPurViewPermissionOrgs("pmm_prodaudit");
        // Rows are kept only if their org is among the orgs where the user has purchase view
        // permission for pmm_prodaudit.
        QFilter orgFilter = new QFilter(ORG, "in", orgid);
        // 审核通过
        List<String> billStatusList = new ArrayList<>();
        billStatusList.add(BillStatusEnum.AUDIT.getVal());
        // 已关闭
        billStatusList.add(BillStatusEnum.CLOSED.getVal());
        // 已终止
        billStatusList.add(BillStatusEnum.CANCELED.getVal());
        // 1.所在组织下审批中的数据或者审批通过或已终止的数据；来源平台的数据不在审批通过处显示
        QFilter qFilter = new QFilter(ORIGIN, "=", ORIGIN_PUR).or(new QFilter(ORIGIN, "=", ORIGIN_SUP)
            .and(new QFilter(BILLSTATUS, "in", billStatusList)).or(
                // 2.所有确认状态为审核不通过的不限制来源
                new QFilter(ORIGIN, "=", ORIGIN_SUP).and(new QFilter(CFMSTATUS, "=", "D"))));
        // Adds the org permission and the self-operated platform conditions to the origin
        // conditions.
        qFilter.and(orgFilter).and("platform", "=", EcPlatformEnum.ECPLATFORM_SELF.getVal());

        // 获取多类型业务伙伴信息
        DynamicObjectCollection bizpersons =
            PurBizPersonUtil.getBizPartners(new String[] {"prodclass", "supscope", "supclass"});

        Set<Long> prodclasses = new HashSet<>();
        Set<Long> supscopes = new HashSet<>();
        Set<Long> supclasses = new HashSet<>();
        for (DynamicObject bizperson : bizpersons) {
            String prodclass = bizperson.getString("prodclass");
            // A partner value of "0" adds nothing, so only set values narrow the result.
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
        // 查询供应商分组下的供应商
        DynamicObjectCollection objects =
            QueryServiceHelper.query("bd_supplier", "id", new QFilter[] {new QFilter("group", "in", supclasses)});
        for (DynamicObject dynamicObject : objects) {
            String id = dynamicObject.getString("id");
            if (!"0".equals(id)) {
                supscopes.add(Long.valueOf(id));
            }
        }
        // The supplier and product class conditions are added only when their sets are non-empty,
        // so a user with no such partner settings is limited by org and origin alone.
        if (supscopes.size() > 0) {
            qFilter.and(new QFilter("supplier", "in", supscopes));
        }
        if (prodclasses.size() > 0) {
            // Entry-level condition: a bill matches when its entry class is among the permitted
            // product classes.
            qFilter.and(new QFilter("entryentity.class", "in", prodclasses));
        }
        return qFilter;
    }

    /**
     * 审核按钮校验
     *
     * @return 是否全部合规
     */
    private boolean checkBeforeAudit() {
        // 获取列表视图
        IListView listview = (IListView)getView();
        // sb collects bills whose cfmstatus is not A, and errorString collects bills already in a
        // workflow; each leads to a different outcome below.
        StringBuilder sb = new StringBuilder();
        // 获取已选行
        ListSelectedRowCollection selectCols = listview.getSelectedRows();
        // With nothing selected, the method returns false without any message.
        if (selectCols.size() == 0) {
            return false;
        }
        List<String> noFlowIdList = new ArrayList<>();
        // Ids without a running workflow are cached under "select" as a comma-joined list;
        // removeProd prunes that list, and openDealPage passes it on.
        for (Object id : selectCols.getPrimaryKeyValues()) {
            if (!WorkflowServiceHelper.inProcess(String.valueOf(id))) {
                noFlowIdList.add(id.toString());
            }
        }
        IPageCache cache = getPageCache();
        cache.put("select", String.join(",", noFlowIdList));
        // 进行校验
        QFilter filter = new QFilter("id", "in", selectCols.getPrimaryKeyValues());
        QFilter[] filters = new QFilter[] {filter};
        DynamicObjectCollection objs =
            QueryServiceHelper.query("pmm_prodaudit", "id,org,billno,cfmstatus,biztype", filters);
        // 审核校验
        StringBuilder errorString = new StringBuilder();
        String biztype = null;
        for (DynamicObject obj : objs) {
            if (noFlowIdList.contains(obj.getString("id"))) {
                String cfmstatus = obj.getString(CFMSTATUS);
                // 确认状态非待审批时不能审批，并从所选单据中移除
                if (!"A".equals(cfmstatus)) {
                    sb.append(String.format(
                        ResManager.loadKDString("申请单号等于%s的上架申请单不是待审批的状态，不能审批。\n", "PmmProdAuditList_0", "scm-pmm-formplugin"),
                        obj.getString("billno")));
                    removeProd(obj.getString("id"));
                }
            } else {
                errorString.append(String.format(
                    ResManager.loadKDString("%s：单据已在流程中流转，不能审批。\n", "PmmProdAuditList_4", "scm-pmm-formplugin"),
                    obj.getString("billno")));
            }
            String objBizType = obj.getString("biztype");
            // The first row sets biztype, and any later row with a different biztype aborts with a
            // tip, so listing and delisting bills are never approved together.
            if (biztype != null && !objBizType.equals(biztype)) {
                // 上/下架申请请分开审核。
                getView().showTipNotification(ResManager.loadKDString("上/下架申请请分开审核。", "PmmProdAuditList_12", "scm-pmm-formplugin"));
                return false;
            }
            biztype = objBizType;
        }
        // The cached biztype is null when the query returned no rows; openDealPage reads it from
        // here.
        cache.put("biztype", biztype);
        // Any selected bill in a workflow aborts the whole approval. For example, 3 selected with
        // 1 in process gives 3 != 2, and the message lists that bill.
        if (selectCols.getPrimaryKeyValues().length != noFlowIdList.size()) {
            getView().showMessage(
                ResManager.loadKDString("审批失败，存在单据已在流程中流转。", "PmmProdAuditList_5", "scm-pmm-formplugin"),
                errorString.toString(), MessageTypes.Default);
            return false;
        }
        // The list is read again after removeProd pruning; if every bill was removed, nothing is
        // left to approve.
        ArrayList<String> selectList = StringConversionUtil.conversion(getPageCache().get("select"));
        if (sb.length() > 0 && selectList.size() == 0) {
            // “所选单据均不符合规则。”
            getView().showMessage(
                ResManager.loadKDString("所选单据均不符合规则", "PmmProdAuditList_2", "scm-pmm-formplugin"),
                String.valueOf(sb), MessageTypes.Default);
            return false;
        }
        // When some bills were removed but others remain, the user must confirm. The method
        // returns false so the page is not opened here too; confirmCallBack opens it on Yes.
        if (sb.length() > 0) {
            // “以下单据不符合规则，请确认是否继续？”
            getView().showConfirm(
                ResManager.loadKDString("以下单据不符合规则，请确认是否继续？", "PmmProdAuditList_3", "scm-pmm-formplugin"),
                String.valueOf(sb), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(AUDITCFM));
            return false;
        }
        // 合规
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the AUDITCFM dialog answered Yes opens the result page; other dialogs are left to
        // super.
        if (AUDITCFM.equals(callBackId)
            && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            auditResult();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case RESULTCALLBACKID:
                // Refreshes once the result page closes, so approved bills show their new status.
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    private void auditResult() {
        openDealPage("pmm_prodauditcfm", RESULTCALLBACKID, ShowType.Modal);
    }

    private void openDealPage(String pageKey, String actionId, ShowType showType) {
        // 打开审批结果页面
        Map<String, Object> paramMap = new HashMap<>();
        // Relies on checkBeforeAudit having filled "select" and "biztype" in this page's cache
        // earlier in the same flow.
        paramMap.put(BILLIDLIST, getPageCache().get("select"));
        paramMap.put("biztype", getPageCache().get("biztype"));
        // 批量操作的所有操作时批量的/需要批量传递给审核页面
        paramMap.put(MODE, "batch");
        FormShowParameter formShowParameter =
            BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), showType);
        // 修改标题
        if (BIZTYPE_DOWNLOAD.equals(getPageCache().get("biztype"))) {
            // 下架审批结果
            formShowParameter.setCaption(ResManager.loadKDString("下架审批结果", "PmmProdAuditList_15", "scm-pmm-formplugin"));
        }
        getView().showForm(formShowParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 商品名称跳转到商城的商品详情页
        if (StringUtils.equals("goods_name", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancels the default hyperlink handling so that the mall goods view opens in its
            // place.
            args.setCancel(true);
            HyperLinkClickUtil.MallGoodsView(getView(), "pmm_prodaudit", "entryentity.goods", "entryentity.id",
                "pmm_prodmanage");
        }
    }

    /**
     * 移除不合规
     *
     * @param prodpk
     */
    private void removeProd(String prodpk) {
        ArrayList<String> selectCols = StringConversionUtil.conversion(getPageCache().get("select"));
        // Walks backward so removals do not shift indexes not yet visited, and every
        // case-insensitive match goes. For example, "a,b,a" with "a" removed leaves "b".
        for (int i = selectCols.size() - 1; i >= 0; i--) {
            if (prodpk.equalsIgnoreCase(selectCols.get(i))) {
                selectCols.remove(i);
            }
        }
        IPageCache cache = getPageCache();
        cache.put("select", String.join(",", selectCols));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A missing or failed operation result skips all follow-up handling.
        if (null == result || !result.isSuccess()) {
            return;
        }
        String itemKey = args.getOperateKey();
        switch (itemKey) {
            // 确认处理
            case KEY_CONFIRM:
                // 审核按钮校验
                if (checkBeforeAudit()) {
                    auditResult();
                }
                break;
            // 重新提交
            case "resubmit":
                // Marks, under this page's id in the app cache, that a resubmit has succeeded.
                AppCache.get(getView().getPageId()).put("resubmit", "true");
                break;
            default:
                break;

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Resubmit is checked before it executes, so checkResubmit can cancel it through args.
        if (StringUtils.equals(operate.getOperateKey(), "resubmit")) {
            checkResubmit(args);
        }
    }

    /**
     * 校验重新提交的单据
     *
     * @param args
     */
    private void checkResubmit(BeforeDoOperationEventArgs args) {
        BillList list = getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        // Exactly one bill must be selected; zero or more than one cancels the operation.
        if (objects.length == 0 || objects.length > 1) {
            getView().showTipNotification(
                ResManager.loadKDString("有且只能选择一张单据操作。", "PmmProdAuditList_16", "scm-pmm-formplugin"));
            args.setCancel(true);
            return;
        }
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(objects[0])));
        // The query includes entry fields, so header values are read from the first row and entry
        // values from each row.
        DynamicObjectCollection dynamicObjectCol = QueryServiceHelper.query("pmm_prodaudit",
            "biztype,origin,protocolid.id protocolid,protocolid.protocolstatus protocolstatus,cfmstatus,entryentity.entryresult,entryentity.goods",
            qFilter.toArray());
        // If no row is found, the method returns without cancelling, and the operation goes ahead.
        if (dynamicObjectCol.size() <= 0) {
            return;
        }
        String cfmStatus = dynamicObjectCol.get(0).getString(CFMSTATUS);
        // Only bills with cfmstatus C or D may be resubmitted.
        if (!"C".equals(cfmStatus) && !"D".equals(cfmStatus)) {
            String msg = ResManager.loadKDString("仅支持选择一条需重新修改的申请单重新提交申请", "PmmProdAuditList_6", "scm-pmm-formplugin");
            getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        // 供应商端发起的单据不允许重新申请
        String origin = dynamicObjectCol.get(0).getString(ORIGIN);
        // Bills raised on the supplier side, origin "1", cannot be resubmitted from here.
        if (origin.equals(ORIGIN_SUP)) {
            String msg = ResManager.loadKDString("该数据为供应商端发起，采购端不可操作重新申请。", "PmmProdAuditList_8",
                "scm-pmm-formplugin");
            getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        Set<Long> goodIDs = new HashSet<>(1024);
        // For C, only entries whose entryresult is "0" contribute goods; for D, every entry with
        // goods does. For example, entries (goods 5, result 0) and (goods 6, result 1) give {5}
        // for C and {5,6} for D.
        if ("C".equals(cfmStatus)) {
            for (DynamicObject row : dynamicObjectCol) {
                String result = row.getString("entryentity.entryresult");
                Long good = row.getLong("entryentity.goods");
                if ("0".equals(result) && 0L != good) {
                    goodIDs.add(good);
                }
            }
        }
        if ("D".equals(cfmStatus)) {
            for (DynamicObject row : dynamicObjectCol) {
                Long good = row.getLong("entryentity.goods");
                if (0L != good) {
                    goodIDs.add(good);
                }
            }
        }
        // 协议存在时
        long protocolid = dynamicObjectCol.get(0).getLong("protocolid");
        String biztype = dynamicObjectCol.get(0).getString("biztype");
        // A protocolid of 0 means no protocol, so the pool-status check without a protocol is
        // used.
        if (protocolid != 0L) {
            resubmitProtocolCheck(args, dynamicObjectCol, protocolid, biztype);
        } else {
            resubmitNoProtocolCheck(args, goodIDs, biztype);
        }

    }

    /**
     * 校验单据有协议带出的情况
     *
     * @param args
     * @param dynamicObjectCol
     * @param protocolid
     */
    private void resubmitProtocolCheck(BeforeDoOperationEventArgs args, DynamicObjectCollection dynamicObjectCol,
        long protocolid, String biztype) {
        // 关联商城协议的上架申请单，如果协议单为失效或者已终止，不支持快速申请。(弹框提示：商城协议已失效/已终止，无法快速申请。)
        String protocolStatus = dynamicObjectCol.get(0).getString("protocolstatus");
        // A listing bill whose protocol status is C or D is refused.
        if (BIZTYPE_UPLOAD.equals(biztype)
            && ("C".equals(protocolStatus)
                || "D".equals(protocolStatus))) {
            String msg = ResManager.loadKDString("商城协议已失效/已终止，无法快速申请。", "PmmProdAuditList_9", "scm-pmm-formplugin");
            getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        // 部分商品已关联协议并上架的时候，不支持重新申请，需要发起关联协议的上架申请流程。(弹框提示：部分商品已关联协议并上架，无法快速申请。)
        // 获取所有的商品
        List<Long> goodIDs = new ArrayList<>(dynamicObjectCol.size());
        for (DynamicObject row : dynamicObjectCol) {
            Long good = row.getLong("entryentity.goods");
            if (0L != good) {
                goodIDs.add(good);
            }
        }
        // Looks in ent_prodpool for these goods under the same protocol.
        QFilter qFilter1 = new QFilter("goods", "in", goodIDs);
        qFilter1.and(new QFilter("protocol", "=", protocolid));
        // 上架已上架/下架中；
        // 下架增加是否已下架。
        if (BIZTYPE_UPLOAD.equals(biztype)) {
            qFilter1.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal())
                .or("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
        } else {
            qFilter1.and(new QFilter("mallstatus", "!=", MallStatusEnum.SOLD.getVal())
                .and("mallstatus", "!=", MallStatusEnum.UNSOLD.getVal()));
        }
        DynamicObjectCollection goodPools = QueryServiceHelper.query("ent_prodpool", "id", qFilter1.toArray());
        if (goodPools.size() > 0) {
            String msg = ResManager.loadKDString("部分商品已关联协议并上架，无法快速申请。", "PmmProdAuditList_17",
                "scm-pmm-formplugin");
            if (BIZTYPE_DOWNLOAD.equals(biztype)) {
                msg = ResManager.loadKDString("部分商品已下架，无法快速申请。", "PmmProdAuditList_18", "scm-pmm-formplugin");
            }
            getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
    }

    /**
     * 校验无协议带出的情况
     *
     * @param args
     * @param goodIDs
     */
    private void resubmitNoProtocolCheck(BeforeDoOperationEventArgs args, Set<Long> goodIDs, String biztype) {
        // An empty goods set skips the check, and the resubmit goes ahead.
        if (goodIDs.size() > 0) {
            QFilter qFilter1 = new QFilter("goods", "in", goodIDs);
            DynamicObjectCollection goodPools =
                QueryServiceHelper.query("pmm_prodpool", "id,mallstatus,protocol", qFilter1.toArray());
            for (DynamicObject goodPool : goodPools) {
                // Any pool row tied to a protocol, meaning a nonzero protocol, cancels at once;
                // its message depends on biztype.
                if (goodPool.getLong("protocol") != 0L) {
                    // 部分商品已关联协议，不支持快速申请，请发起关联协议的上架申请流程。
                    String msg = ResManager.loadKDString("部分商品已关联协议，不支持快速申请，请发起关联协议的上架申请流程。", "PmmProdAuditList_7",
                        "scm-pmm-formplugin");
                    if (BIZTYPE_DOWNLOAD.equals(biztype)) {
                        // 部分商品已关联协议，不支持重新申请，请手工新增下架申请单。
                        msg = ResManager.loadKDString("部分商品已关联协议，不支持重新申请，请手工新增下架申请单。",
                            "PmmProdAuditList_13", "scm-pmm-formplugin");
                    }
                    getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
                String mallStatus = goodPool.getString("mallstatus");
                // For listing, SOLD or UNSOLD goods block resubmission. For delisting, goods in
                // any other status block it. A biztype other than "1" or "2" skips this status
                // check.
                if (BIZTYPE_UPLOAD.equals(biztype)) {
                    if (MallStatusEnum.SOLD.getVal().equals(mallStatus)
                        || MallStatusEnum.UNSOLD.getVal().equals(mallStatus)) {
                        // 部分商品已上架，不支持快速申请。
                        String msg = ResManager.loadKDString("部分商品已上架，不支持快速申请。", "PmmProdAuditList_11", "scm-pmm-formplugin");
                        getView().showTipNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                } else if (BIZTYPE_DOWNLOAD.equals(biztype)) {
                    if (!MallStatusEnum.SOLD.getVal().equals(mallStatus)
                        && !MallStatusEnum.UNSOLD.getVal().equals(mallStatus)) {
                        String msg =
                            ResManager.loadKDString("部分商品已下架，不支持快速申请。", "PmmProdAuditList_19", "scm-pmm-formplugin");
                        getView().showTipNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                }

            }
        }
    }
}
