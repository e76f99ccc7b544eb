/*
 * Controls the SPU tree list. Opening requires a license group check, rows with status "A" are
 * hidden, the org filters are limited to orgs the user holds permission on, and the classification
 * tree is fixed to one standard with its new, edit and delete buttons hidden. New SPUs can be
 * created only under a level-3 goods class chosen in the tree. For confirm, checkBeforeAudit
 * writes the passing SPU and entry ids to the page cache, and auditResult reads them back to open
 * pmm_spuauditcfm, so the check must run first.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.StringConversionUtil;

/**
 * spu列表插件
 */
public class PmmProdSpuList extends TreeListBuildTreePlugin {
    /**
     * The new-operation check treats this focus node id the same as having no node selected.
     */
    private static final String FINALROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * 打开表单前事件，判断是否有采供网商的功能组，没有不允许进入本列表
     * 
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 判断是否安装集团级“采供网”功能组
        super.preOpenForm(e);
        // If the group has no license, the form is not opened and the check's own message is shown
        // instead.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMAL");
        if (!checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // This is added to the filters the parent plugin set, so rows with status "A" never appear
        // in this list.
        qFilters.add(new QFilter("status", "!=", "A"));
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // The buttons are hidden here and again after tree initialization, so they stay hidden
        // after the tree is rebuilt.
        hideTreeButton();
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the orgfield.id selector is restricted. Users with permission on all dimension
        // objects see the full list; other users see only the ids returned by the permission
        // query.
        if ("orgfield.id".equals(fieldName)) {
            HasPermDimObjResult hasPermDimObjResult = PermissionServiceHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), "/FQ504NB63AY",
                    "pmm_spu", "47150e89000000ac");
            if (!hasPermDimObjResult.hasAllDimObjPerm()) {
                args.getQfilters().add(new QFilter("id", "in", hasPermDimObjResult.getHasPermDimObjs()));
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Applies the same permission rule as the F7 selector, as a custom id filter, when the org
        // number column filter is set.
        if ("orgfield.number".equals(args.getFieldName())) {
            HasPermDimObjResult hasPermDimObjResult = PermissionServiceHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), "/FQ504NB63AY",
                    "pmm_spu", "47150e89000000ac");
            if (!hasPermDimObjResult.hasAllDimObjPerm()) {
                args.addCustomQFilter(new QFilter("id", "in", hasPermDimObjResult.getHasPermDimObjs()));
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Permission is checked once for the current user and login org, and the result decides
        // the default value below.
        int permission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), Long.valueOf(RequestContext.get().getOrgId()),
                "/FQ504NB63AY", "pmm_spu", "47150e89000000ac");

        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if ("orgfield.number".equals(fieldName)) {
                // The login org is preset as the org filter value only when the check returns 1;
                // otherwise the column keeps its own default.
                if (permission == 1) {
                    commonFilterColumn.setDefaultValues(new Object[] {String.valueOf(RequestContext.get().getOrgId())});
                }
            }
        }
    }

    /**
     * treview树加载方法实现
     *
     * @param e
     */
    public void initializeTree(EventObject e) {
        // The node is fetched on every call, even when the existing root is kept below.
        TreeNode Node = getCloudData("944841720602823680");
        ITreeModel treeModel = this.getTreeModel();
        // 刷新树
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        // The node for the fixed standard id becomes the root only if the tree has no root or its
        // root still carries the localized "all" label, so a root that is already loaded is not
        // replaced.
        if (null == treeModel.getRoot() || treeModel.getRoot().getText().equals(ResManager.loadKDString("全部", "PmmProdSpuList_0", "scm-pmm-formplugin", new Object[0]))) {
            treeModel.setRoot(Node);
            treeView.addNode(Node);
        }
        hideTreeButton();
    }

    private void hideTreeButton() {
        IFormView treeview = this.getView();
        treeview.setVisible(Boolean.FALSE, "btnnew");
        treeview.setVisible(Boolean.FALSE, "btnedit");
        treeview.setVisible(Boolean.FALSE, "btndel");
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        List<QFilter> filter = getTreeModel().getTreeFilter();
        // Clearing first drops any filter the parent added, so the tree shows only enabled nodes
        // of the fixed standard.
        filter.clear();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter sourceFilter = new QFilter("standard", "=", Long.parseLong("944841720602823680"));
        filter.add(sourceFilter);
        filter.add(enableFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // The match is case-insensitive, so "New" also triggers the check.
        if (key.equalsIgnoreCase("new")) {
            TreeView treeView = (TreeView) this.getView().getControl("treeview");
            String nodeId = treeView.getTreeState().getFocusNodeId();
            // If no node is focused, or the FINALROOTID node is focused, creation is cancelled
            // with a tip before any query runs.
            if (null == nodeId || nodeId.equals(FINALROOTID)) {
                this.getView().showTipNotification(ResManager.loadKDString("SPU只能在三级分类下创建。请先选择第3级分类，再新增SPU。", "PmmProdSpuList_1",
                    "scm-pmm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else {
                // The focused node must be an mdr_goodsclass row at level 3. A focused class at
                // level 1 or 2 finds no row and also cancels. nodeId must parse as a long.
                QFilter filters = new QFilter("level", "=", Integer.parseInt("3")).and(new QFilter("id", "=", Long.valueOf(Long.parseLong(nodeId))));
                DynamicObjectCollection goodsDyoCol =
                    QueryServiceHelper.query("mdr_goodsclass", "id", new QFilter[] {filters});
                if (CollectionUtils.isEmpty(goodsDyoCol)) {
                    this.getView().showTipNotification(ResManager.loadKDString("SPU只能在三级分类下创建。请先选择第3级分类，再新增SPU。", "PmmProdSpuList_1",
                        "scm-pmm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String itemKey = args.getOperateKey();
        switch (itemKey) {
            case "confirm":
                // The audit dialog opens directly only when every selected row passes. Otherwise
                // checkBeforeAudit has already shown a message or a confirm box, and
                // confirmCallBack continues from there.
                if (this.checkBeforeAudit()) {
                    this.auditResult();
                }
                break;

            default:
                break;
        }
    }

    /**
     * spu列表的审核
     */
    private void auditResult() {
        // Reads the comma-joined ids that checkBeforeAudit wrote. If that check has not run for
        // this selection, the cache holds older values or none.
        List<String> idList = StringConversionUtil.conversion(this.getPageCache().get("selectspu"));
        List<String> entryIds = StringConversionUtil.conversion(this.getPageCache().get("entryIds"));
        // 通过动态表单插件打开新增页面自定义参数设置值
        Map<String, Object> paramMap = new HashMap<>();
        // Both id lists are passed comma-joined, and closing the dialog returns to closedCallBack
        // through "confirmActionId".
        paramMap.put("ids", String.join(",", idList));
        paramMap.put("entryIds", String.join(",", entryIds));
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_spuauditcfm", paramMap, new CloseCallBack(getPluginName(), "confirmActionId"), ShowType.Modal));
    }

    /**
     * 列表点击审核前校验
     * 
     * @return
     */
    private boolean checkBeforeAudit() {
        IListView listview = (IListView) this.getView();
        StringBuilder sb = new StringBuilder();
        // 后台校验提示
        // 选中行
        ListSelectedRowCollection selectCols = listview.getSelectedRows();
        // An empty selection returns false silently, with no message and no cache update.
        if (selectCols.size() == 0) {
            return false;
        }
        Set<String> idList = new HashSet<String>(selectCols.size());
        // 主键ID
        for (Object id : selectCols.getPrimaryKeyValues()) {
            idList.add(id.toString());
        }
        // 分录id
        Object[] entryPrimaryKeyValues = selectCols.getEntryPrimaryKeyValues();
        // 用来记录选择的分录行id与行索引的关系，下面提示用
        Map<Long, Integer> selectEntryIdAndRowIndexs = new HashMap<>(entryPrimaryKeyValues.length);
        for (ListSelectedRow listSelectedRow : selectCols) {
            selectEntryIdAndRowIndexs.put((Long) listSelectedRow.getEntryPrimaryKeyValue(), listSelectedRow.getRowKey());
        }
        Set<String> entryIds = Arrays.stream(entryPrimaryKeyValues).map(String::valueOf).collect(Collectors.toSet());
        // 记录可以通过的分录行
        List<String> validEntryIds = new ArrayList<>(entryIds.size());
        // 有需要删除的单据
        Set<String> removeList = new HashSet<>();
        // The query returns one row per selected entry, carrying its SPU's id, number, enable and
        // status fields plus the entry's confirm status.
        QFilter filter = new QFilter("spuskumapentry.id", "in", entryPrimaryKeyValues);
        QFilter[] filters = new QFilter[] {filter};
        DynamicObjectCollection objs = QueryServiceHelper.query("pmm_spu",
            "id,number,enable,status,spuskumapentry.id entryid,spuskumapentry.confirmstatus confirmstatus", filters);
        // 遍历分录行
        for (DynamicObject obj : objs) {
            String status = obj.getString("status");
            // 此单据已被剔除，跳过
            if (removeList.contains(obj.getString("id"))) {
                continue;
            }
            // 状态不是已提交从请求的集合中删除，跳过走下一行
            if (!"B".equals(status)) {
                sb.append(String.format(ResManager.loadKDString("%s：单据不是已提交的状态，不能审批。", "PmmProdSpuList_9", "scm-pmm-formplugin",
                                new Object[0]), obj.getString("number")))
                        .append("\n");
                removeList.add(obj.getString("id"));
                continue;
            }

            // 中文提示：不是可用的状态，不能审批
            if ("0".equals(obj.getString("enable"))) {
                sb.append(ResManager.loadKDString("{0}：单据不是可用的状态，不能审批。", "PmmProdSpuList_7", "scm-pmm-formplugin", new Object[] {obj.getString("number")})).append("\n");
                removeList.add(obj.getString("id"));
                continue;
            }
            // Only entries with confirm status "A" are kept. Other entries add a line to the
            // message but do not remove their SPU, so an SPU whose entries all fail this check
            // stays in the id list.
            if ("A".equals(obj.getString("confirmstatus"))) {
                validEntryIds.add(obj.getString("entryid"));
            } else {
                // 中文提示：分录状态不是待确认，不能审批
                sb.append(ResManager.loadKDString("{0}：第{1}行分录确认状态不是待确认，不能审批。", "PmmProdSpuList_5",
                                "scm-pmm-formplugin", new Object[] {obj.getString("number"),
                                        selectEntryIdAndRowIndexs.get(obj.getLong("entryid")) + 1}))
                        .append("\n");
            }
        }
        // Example: SPU 1 is submitted with entries 10 (status A) and 11 (another status), and SPU
        // 2 is not submitted. idList becomes {1} and validEntryIds becomes [10]. The messages name
        // SPU 2 and entry 11, so the confirm box below is shown.
        idList.removeAll(removeList);
        IPageCache cache = this.getPageCache();
        cache.put("selectspu", String.join(",", idList));
        cache.put("entryIds", String.join(",", validEntryIds));
        // If there are messages and no valid entry at all, the result is a plain failure message
        // and the dialog is not opened.
        if (sb.length() > 0 && validEntryIds.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("审核失败", "PmmProdSpuList_2", "scm-pmm-formplugin", new Object[0]), String.valueOf(sb), MessageTypes.Default);
            return false;
        }
        // If some valid entries remain, the user must accept the "auditCfm" box before auditResult
        // runs.
        if (sb.length() > 0) {
            this.getView().showConfirm(ResManager.loadKDString("以下单据不满足审核条件，请确认是否继续？", "PmmProdSpuList_3", "scm-pmm-formplugin", new Object[0]), String.valueOf(sb),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("auditCfm"));
            return false;
        }
        return true;
    }

    /**
     * 弹出确认框回调
     * 
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("auditCfm".equals(callBackId)) {
            // compareTo returns 0 only when the result is Yes, so any other button leaves the
            // audit dialog unopened.
            int value = messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes);
            if (value == 0) {
                auditResult();
            }
        }
    }

    /**
     * 打开审单窗口的回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list refreshes after the audit dialog closes, whatever the dialog returned.
        if (closedCallBackEvent.getActionId().equals("confirmActionId")) {
            this.getView().invokeOperation("refresh");
        }
    }
}
