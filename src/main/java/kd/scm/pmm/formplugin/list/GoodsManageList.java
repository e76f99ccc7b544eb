/*
 * Runs a product list whose left-hand tree can show either product categories of one fixed
 * standard or suppliers whose mallstatus is B, and filters the list by the node the user picks.
 * The active tree dimension is kept in the page cache under TREEDIMENSION and CHANGETREE. It is
 * switched by the changetree field in propertyChanged or by the switchtree operation in
 * afterDoOperation. refreshNode and buildTreeListFilter read it back to build the root's children
 * and the list filter. Toolbar and operation handlers check the selection first, then open other
 * forms: preview, picture import, adjust tool, ladder prices, info change and material mapping.
 * Flows that go through a confirm box put ids in the page cache (toMaterialMappingId, infoChangId,
 * select), and confirmCallBack reads them back, so the cache write must come before the box is
 * shown.
 */
package kd.scm.pmm.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.malcore.domain.LadderPriceInfo;

/**
 * 商品管理列表插件
 */
public class GoodsManageList extends TreeListBuildTreePlugin implements ListRowClickListener {

    private static Log log = LogFactory.getLog(GoodsManageList.class);
    /**
     * Key of the tree control. initializeTree reads the same control through the literal
     * "treeview".
     */
    private static final String KEY_TREEVIEW = "treeview";
    /**
     * Panel of tree buttons. initializeTree hides it every time the tree is initialised.
     */
    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";
    // 所有商品
    private static final String ALLPROD = "allProd";
    private static final String MAL_PRODUCTDETAIL = "mal_productdetail";
    // 树维度缓存键
    private static final String TREEDIMENSION = "treedimension";
    // 变更树
    private static final String CHANGETREE = "CHANGETREE";
    // 商品分类树根节点
    private static final String FINALROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Callback id that confirmCallBack answers, on Yes, by opening a new ent_prodrequest bill with
     * the ids cached under "select".
     */
    private static final String CONFIRMUP = "confirmup";

    /**
     * Entity of the product-to-material mapping. It is queried by goods or by category and opened
     * as a modal bill, new or in edit.
     */
    public static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    /**
     * Callback id of the OK-only box from prodInfoChangeValid. confirmCallBack answers it by
     * opening the info change page with hasOrder set.
     */
    private static final String INFO_CHANGE_CONFIRM = "infoChangeConfirm";

    /**
     * Cancels opening the list when the license check for the PRO_PMAL perform group fails, and
     * shows the message that came with the check result.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMAL");
        if (!checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
        }
    }

    /**
     * Adds this plugin as row-click listener on billlistap, so listRowClick can record which entry
     * row was clicked last.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl("billlistap");
        billList.addListRowClickListener(this);
    }

    /**
     * Caches the entry key of the clicked row as "entryid". showLadDerPriceForm uses it instead of
     * the first selected row and then removes it, so one click feeds at most one ladder-price
     * view.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        if (null != evt.getCurrentListSelectedRow()) {
            Object entryPrimaryKeyValue = evt.getCurrentListSelectedRow().getEntryPrimaryKeyValue();
            this.getPageCache().put("entryid", String.valueOf(entryPrimaryKeyValue));
        }
    }

    /**
     * Reacts only to the changetree field. The tree may switch dimension only while the root or no
     * node is focused; otherwise the old value is written back and a message is shown.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(property, CHANGETREE)) {
            TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
            IFormView view = this.getView();
            TreeView.TreeState ts = treeView.getTreeState();
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            IPageCache cache = this.getPageCache();
            // Also returns when the user picks the dimension that is already active, so no refresh
            // runs for a value that did not change.
            if (String.valueOf(newValue).equals(cache.get(CHANGETREE))) {
                return;
            }
            // 判断当前是否选中根节点，不是则取消切换
            if (null != ts.getFocusNodeId() && !ts.getFocusNodeId().equals(this.getTreeModel().getRoot().getId())) {
                // Writing the old value back fires propertyChanged again; the old value is put in
                // the cache first so the check above stops that second pass.
                cache.put(CHANGETREE, String.valueOf(oldValue));
                this.getModel().setValue("changetree", oldValue);
                view.showMessage(ResManager.loadKDString("请先选择根节点再进行切换", "GoodsManageList_0", "scm-pmm-formplugin"));
                return;
            }
            // The root is focused before the refresh so the tree shows the root and not a node
            // from the old dimension.
            TreeNode RootNode = this.getTreeModel().getRoot();
            treeView.focusNode(RootNode);
            // "2" means the supplier dimension and anything else the class dimension;
            // TREEDIMENSION and CHANGETREE are written together here so refreshNode and the
            // guard above agree.
            if ("2".equals(newValue)) {
                cache.put(TREEDIMENSION, "sup");
                cache.put(CHANGETREE, "2");
            } else {
                cache.put(TREEDIMENSION, "class");
                cache.put(CHANGETREE, "1");
            }
            // Refreshes the list so it loads again under the dimension just written to the cache.
            view.invokeOperation("refresh");
        }
    }

    /**
     * 创建新实体时 判断当前是否有相关功能授权
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Uses the same license check as preOpenForm, but here a failure only shows the message
        // and the new data stays open.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMAL");
        if (!checkResult.getHasLicense()) {
            this.getView().showMessage(checkResult.getMsg());
            return;
        }
    }

    /**
     * Sets the root only when the tree has none yet or still shows the default "全部" root, so a
     * root built earlier is kept. The root is the node returned for the fixed standard id.
     */
    @Override
    public void initializeTree(EventObject e) {
        TreeNode Node = getCloudData("944841720602823680");
        ITreeModel treeModel = getTreeModel();
        TreeView treeView = this.getView().getControl("treeview");
        if (null == treeModel.getRoot() || treeModel.getRoot().getText().equals(ResManager.loadKDString("全部", "GoodsManageList_1", "scm-pmm-formplugin"))) {
            treeModel.setRoot(Node);
            treeView.addNode(Node);
        }
        this.getView().setVisible(Boolean.FALSE, KEY_TREEBUTTONPANEL);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // Only the root gets children built here. Expanding any other node keeps its children, and
        // an empty list is set when it has none.
        TreeNode rootnode = getTreeModel().getRoot();
        // 若展开的节点不为根节点，没有子节点时设置为空集合
        if (!e.getNodeId().toString().equals(rootnode.getId())) {
            // Looks up the expanded node among the root's descendants by its id, passing 20 as the
            // search depth.
            TreeNode currentNode = getTreeModel().getRoot().getTreeNode(e.getNodeId().toString(), 20);
            if (null == currentNode.getChildren()) {
                // 子节点为空的必须设置为空的集合，不可为Null
                e.setChildNodes(new ArrayList());
            }
            return;
        }
        IPageCache cache = this.getPageCache();
        // A null value counts as the category dimension, so the first expand after opening builds
        // categories until the dimension is switched.
        String treedim = cache.get(TREEDIMENSION);
        // 按供应商展开根节点
        if (null != treedim && !treedim.equals("class")) {
            buildSupplierTree(e);
        } else {//按分类展开
            // Caches the standard id under "standard" and renames the root before the category
            // filter is rebuilt.
            cache.put("standard", "944841720602823680");
            rootnode.setText(ResManager.loadKDString("商品分类", "GoodsManageList_2", "scm-pmm-formplugin"));
            // 重设树节点过滤条件
            List<QFilter> filter = getTreeModel().getTreeFilter();
            filter.clear();
            QFilter sourceFilter = new QFilter("standard", "=", Long.valueOf("944841720602823680"));
            sourceFilter.and(new QFilter("enable", "=", "1"));
            filter.add(sourceFilter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        QFilter qfilter = new QFilter("standard", "=", Long.valueOf("944841720602823680"));
        // 仅保留状态为C或来源为2的商品
        QFilter qFilter = new QFilter("origin", "=", "2").and(new QFilter("status", "!=", "C"));
        QFilter cfmStatus = new QFilter("status", "=", "C").or(qFilter);
        qfilter.and(cfmStatus);
        qFilters.add(qfilter);
    }

    /**
     * 构建供应商树（只允许展开根节点）
     */
    private void buildSupplierTree(RefreshNodeEvent e) {
        // Builds one flat level under the root, one node per supplier with mallstatus B. Each
        // node's id is the supplier pk as text and its text is the supplier name. With no such
        // supplier the root gets an empty child list.
        ArrayList<TreeNode> treenodes = new ArrayList<>();// 定义集合存放树节点
        TreeNode RootNode = getTreeModel().getRoot();// 获取根节点
        RootNode.setText(ResManager.loadKDString("供应商", "GoodsManageList_3", "scm-pmm-formplugin"));
        QFilter enterFilter = new QFilter("mallstatus", "=", "B");// 供应商数据过滤条件
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,name,number,longnumber", new QFilter[]{enterFilter});
        for (DynamicObject sup : suppliers) {
            // The node id is the supplier pk as a string. buildTreeListFilter turns it back into a
            // Long to filter the supplier field.
            TreeNode node = new TreeNode(RootNode.getId(), sup.getPkValue().toString(), sup.getString("name"));
            treenodes.add(node);
        }
        e.setChildNodes(treenodes);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        List<QFilter> filters = e.getFilters();
        IPageCache cache = this.getPageCache();
        String treedim = cache.get(TREEDIMENSION);
        // 供应商为叶子节点时
        if (null != treedim && treedim.equals("sup") && !e.getNodeId().toString().equals(getTreeModel().getRoot().getId())) {
            // 列表进行过滤供应商
            QFilter supfilter = new QFilter("supplier", "=", Long.valueOf(e.getNodeId().toString()));
            e.addQFilter(supfilter);
            // 把过滤条件中的category字段改为supplier
            for (QFilter filter : filters) {
                // Filters the base plugin put on category would compare a supplier id with a
                // category field, so their property is renamed to supplier.
                if (filter.getProperty().equals("category")) {
                    filter.__setProperty("supplier");
                }
            }
            e.setCancel(true);// 使用自定义过滤
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = evt.getItemKey();
        switch (clickKey) {
            // Lets only a single selected product start an info change.
            case "tblinfochange":
                infoChangeClick(evt);
                break;
            case "tblmapping":
                TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
                IFormView view = this.getView();
                TreeView.TreeState ts = treeView.getTreeState();
                //选择商品分类，再点物料对应，需保证是叶子分类
                Map<String, Object> goodclassMap = new HashMap<>(1);
                Map<String, Map<String, Object>> FilterClassMap = new HashMap<>();
                // With no node or the root focused the leaf check is skipped; the operation
                // itself checks the selection.
                if (null == ts.getFocusNodeId() || ts.getFocusNodeId().equals(getTreeModel().getRoot().getId())) {
                    break;
                }
                goodclassMap.put("=", Long.valueOf(ts.getFocusNodeId()));
                FilterClassMap.put("id", goodclassMap);
                String selectFields = "number,isleaf";
                // The map asks ORMUtil.load for mdr_goodsclass rows whose id equals the focused
                // node.
                DynamicObject[] goodsclass = ORMUtil.load("mdr_goodsclass", selectFields, FilterClassMap);
                // The click is cancelled both when no class row matches the node and when the row
                // is not a leaf.
                if (goodsclass.length == 0 || !goodsclass[0].getBoolean("isleaf")) { // 不是叶子节点
                    view.showTipNotification(ResManager.loadKDString("请选择叶子节点", "GoodsManageList_4", "scm-pmm-formplugin"));
                    evt.setCancel(true);// 选择的不是叶子节点，取消后续操作
                    break;
                }
                break;
            // The switch stays blocked while any node other than the root is focused. With no node
            // or the root focused it goes ahead.
            case "tblswitchtree":
                // 控制跳转到根节点去执行按钮
                treeView = this.getView().getControl(KEY_TREEVIEW);
                view = this.getView();
                ts = treeView.getTreeState();
                if (null != ts.getFocusNodeId() && !ts.getFocusNodeId().equals(getTreeModel().getRoot().getId())) {
                    view.showMessage(ResManager.loadKDString("请先选择根节点再进行切换", "GoodsManageList_0", "scm-pmm-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                break;
        }
    }

    /**
     * No selection returns without cancelling, so the operation still runs; prodInfoChangeOp then
     * also returns on an empty selection. Two or more rows cancel with a tip.
     */
    private void infoChangeClick(BeforeItemClickEvent evt) {
        IListView listview = (IListView) this.getView();
        Object[] primaryKeyValues = listview.getSelectedRows().getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            return;
        }
        if (primaryKeyValues.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持同时对一个商品进行信息变更。", "GoodsManageList_35", "scm-pmm-formplugin"));
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String billStatus = e.getParameter().getBillStatus().toString();
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Object iscopy = customParams.get("iscopy");
        // 新增时当前树节点自动带入
        ControlFilter controlFilter = ((IListView) this.getView()).getControlFilters().getFilters().get("createorg.id");
        if ("ADDNEW".equalsIgnoreCase(billStatus)) {
            String nodeId = this.getPageCache().get("nodeId");
            // A copy carries its own values, so the cached node is passed only when iscopy is
            // absent.
            if (null != nodeId && iscopy == null) {
                e.getParameter().setCustomParam("node", nodeId);
            }
            if (controlFilter != null) {
                e.getParameter().setCustomParam("createOrgFilterValueList", controlFilter.getValue());
            }
        }
    }

    /**
     * 操作后逻辑处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs only after a successful operation. switchtree just flips the cached dimension.
        // Other keys first check and collect the selected ids, then act by key.
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if (null != result && result.isSuccess()) {
            IPageCache cache = this.getPageCache();
            IListView listview = (IListView) this.getView();
            ArrayList<String> selectList = new ArrayList<>();
            List<Long> idList = new ArrayList<>(selectList.size());
            String key = ((AbstractOperate) args.getSource()).getOperateKey();
            // Flips TREEDIMENSION: null or "class" becomes "sup", anything else becomes "class".
            // The root is focused and the list refreshed, as in propertyChanged.
            if ("switchtree".equals(key)) {
                TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
                TreeNode RootNode = getTreeModel().getRoot();
                treeView.focusNode(RootNode);
                String treedim = cache.get(TREEDIMENSION);
                if (null != treedim && !treedim.equals("class")) {
                    cache.put(TREEDIMENSION, "class");
                } else {
                    cache.put(TREEDIMENSION, "sup");
                }
                this.getView().invokeOperation("refresh");
                return;
            }
            //不需要获取选中行的操作
            if (!Arrays.asList("setmaterialmapping", "importdata", "exportlist_expt", "exportlistbyselectfields", "exportlist").contains(key)) {
                //预览单选
                if ("preview".equals(key)) {
                    // Preview needs exactly one row and the others at least one. selectCheck also
                    // caches the ids under "select" for the CONFIRMUP callback.
                    selectList = selectCheck(false);
                } else {
                    selectList = selectCheck(true);
                }
                // A failed check returns an empty list, or null when the selection gave no key
                // array, and nothing below runs.
                if (null == selectList || selectList.size() < 1) {
                    return;
                }
                for (String selectedId : selectList) {
                    idList.add(Long.parseLong(selectedId));
                }
            }
            switch (key) {
                case "setcentral":
                    // Mode 0 runs the checks and may ask for confirmation first; see setCentral.
                    setCentral(true, 0);
                    break;
                case "setuncentral":
                    setCentral(false, 0);
                    break;
                case "preview":
                    Long productId = getProductId();
                    if (null == productId) {
                        return;
                    }
                    // 显示商品详情页面
                    showDetailPage(productId);
                    break;
                case "batchimportimage": {
                    // 按照供应商进行批量上传
                    // 判断树维度是否是按照供应商 是才执行批量上传
                    Object changetree = this.getModel().getValue("changetree");
                    if (!"2".equals(changetree)) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅支持对同一个供应商的商品批量上传图片，请切换到供应商查询维度。", "GoodsManageList_36", "scm-pmm-formplugin"));
                        return;
                    }
                    // 批量上传图片只支持同一供应商的商品
                    DynamicObjectCollection dynList = QueryServiceHelper.query("pmm_prodmanage", "id,supplier", new QFilter[]{new QFilter("id", "in", idList)});
                    Set<Long> goodIds = new HashSet<>(dynList.size());
                    dynList.forEach(t -> goodIds.add(t.getLong("supplier")));
                    if (goodIds.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择同一个供应商的商品。", "GoodsManageList_29", "scm-pmm-formplugin"));
                        return;
                    }
                    if (idList.size() > 100) {
                        this.getView().showTipNotification(ResManager.loadKDString("选择的商品数量超过100个，请重新选择。", "GoodsManageList_30", "scm-pmm-formplugin"));
                        return;
                    }
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("pmm_importpicture");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    Map<String, Object> detailParamMap = new HashMap<>();
                    detailParamMap.put("goodsIds", idList);
                    detailParamMap.put("origin", "pmm");
                    showParameter.setCustomParams(detailParamMap);
                    this.getView().showForm(showParameter);
                    break;
                }
                case "adjust": {
                    // Passes each selected row's toString() value under ALLPROD to the adjust
                    // tool, opened as a modal form.
                    Map<String, Object> param = new HashMap<>();
                    ArrayList<String> allProdId = new ArrayList<>();
                    ListSelectedRowCollection selectCol = listview.getSelectedRows();
                    for (int i = 0; i < selectCol.size(); i++) {
                        allProdId.add(selectCol.get(i).toString());
                    }
                    param.put(ALLPROD, allProdId);
                    this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_prodadjusttool", param, null, ShowType.Modal));
                    break;
                }
                case "setmaterialmapping":
                    setmaterialmapping();
                    break;
                case "infochange":
                    prodInfoChangeOp();
                    break;
            }
        }
    }

    /**
     * 操作前校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs checks and side work before an operation. Setting cancel stops the operation.
        // Branches act on delete, new, viewladdderprice and infochange.
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();
        if (key.equalsIgnoreCase("delete")) {
            // An empty selection leaves delete to the operation itself.
            if (selectCol.size() == 0) {
                return;
            }
            List<Long> idList = new ArrayList<>(selectCol.size());
            for (ListSelectedRow row : selectCol) {
                idList.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
            }
            // 查询选中商品中状态为A的商品
            DynamicObjectCollection dyn = QueryServiceHelper.query("pmm_prodmanage", "id,number,status", new QFilter[]{new QFilter("id", "in", idList).and(new QFilter("status", "=", "A"))});
            // If any selected product has status A, only those ids stay for the index sync;
            // otherwise all selected ids stay. For example, selected 1, 2 and 3 with only 2 in
            // status A syncs only 2; none in status A syncs all three.
            if (dyn.size() > 0) {
                idList.clear();
                for (DynamicObject dynamicObject : dyn) {
                    idList.add(dynamicObject.getLong("id"));
                }
            }
            if (idList.size() > 0) {
                for (int i = 0; i < idList.size(); i++) {
                    // 同步商品搜索索引
                    PbdMalElasticSearchUtils.MalGoodsIncrSyn("pmm_prodmanage", idList.get(i));
                }
            }
        }
        if (key.equalsIgnoreCase("new")) {
            TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
            // New products must belong to a level-3 class. A missing focus and the fixed root id
            // are rejected before the database lookup.
            String nodeId = treeView.getTreeState().getFocusNodeId();
            // 判断选中的分类是否为第3级分类，只有第3级分类可以进行商品新增
            // 过滤为根节点
            if (null == nodeId || nodeId.equals(FINALROOTID)) {
                this.getView().showTipNotification(ResManager.loadKDString("商品只能在三级分类下创建。请先选择第3级分类，再新增商品。", "GoodsManageList_5", "scm-pmm-formplugin"));
                args.setCancel(true);
                return;
            }
            QFilter filters = new QFilter("level", "=", Integer.parseInt("3")).and(new QFilter("id", "=", Long.parseLong(nodeId)));
            // No matching row means the node is not a level-3 mdr_goodsclass, which also covers
            // supplier nodes.
            DynamicObject[] goodses = BusinessDataServiceHelper.load("mdr_goodsclass", "id", new QFilter[]{filters});
            // 过滤为0 说明不是第3级分类 取消后续操作
            if (goodses.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("商品只能在三级分类下创建。请先选择第3级分类，再新增商品。", "GoodsManageList_5", "scm-pmm-formplugin"));
                args.setCancel(true);
            } else {
                // Cached for beforeShowBill, which passes it to the new bill as "node".
                this.getPageCache().put("nodeId", nodeId);
            }
        }
        if (key.equalsIgnoreCase("viewladdderprice")) {
            // Runs before the operation so a missing ladder price can cancel it.
            showLadDerPriceForm(args);
        }
        if (key.equalsIgnoreCase("infochange")) {
            //检查是否具有商品变更管理权限
            boolean hasPermResult = PermissionServiceHelper.checkPermission(
                    Long.valueOf(UserServiceHelper.getCurrentUserId()), AppMetadataCache.getAppInfo("pmm").getId(), "pmm_prodchange_manage", "47156aff000000ac");
            if (!hasPermResult) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“商品变更管理”的“新增”权限，请联系管理员。", "GoodsManageList_32", "scm-pmm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ListOperationColumnDesc) {
            // 获取实体字段及名称
            DataEntityPropertyCollection dataModelProperties = e.getRowData().getDataEntityType().getProperties();
            // 是否包含子单据
            boolean isContain = false;
            for (IDataEntityProperty iDataEntityProperty : dataModelProperties) {
                if (iDataEntityProperty.getName().contains("protocolentry")) {
                    isContain = true;
                }
            }
            if (!isContain) {
                return;
            }
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            // Rows with no price pool keep "A", so their ladder-price item stays hidden.
            String pricetype = "A";
            if (null != e.getRowData().get("protocolentry.prodpool")) {
                pricetype = ((DynamicObject) e.getRowData().get("protocolentry.prodpool")).getString("pricetype");
            }
            for (OperationColItem operationColItem : operationColItems) {
                if ("viewladdderprice".equalsIgnoreCase(operationColItem.getOperationKey()) && "B".equals(pricetype)) {
                    operationColItem.setVisible(true);
                } else {
                    operationColItem.setVisible(false);
                }
            }
        }
        // The inherited packaging runs after the visibility flags are set.
        super.packageData(e);
    }

    /**
     * Finds the price pool of the chosen protocol entry, reads its ladder rows and opens
     * pbd_ladderprice as a modal read view. A query that returns one row counts as no ladder price
     * and cancels the operation.
     */
    private void showLadDerPriceForm(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();
        Object entryPrimaryKeyValue = selectCol.get(0).getEntryPrimaryKeyValue();
        // An entry key cached by the last row click takes precedence over the first selected row
        // and is removed once used.
        if (null != this.getPageCache().get("entryid")) {
            entryPrimaryKeyValue = this.getPageCache().get("entryid");
            this.getPageCache().remove("entryid");
        }
        QFilter qFilter = new QFilter("protocolentry.id", "=", Long.parseLong(String.valueOf(entryPrimaryKeyValue)));
        DynamicObjectCollection pools = QueryServiceHelper.query("pmm_prodmanage", "protocolentry.prodpool,protocolentry.prodpool.priceentry", qFilter.toArray());
        if (pools.size() == 1) {
            String msg = ResManager.loadKDString("商品未录阶梯价。", "GoodsManageList_33", "scm-pmm-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        // 协议池中阶梯价信息
        qFilter = new QFilter("id", "=", pools.get(0).getLong("protocolentry.prodpool"));
        DynamicObjectCollection pmm_prodpools = QueryServiceHelper.query("pmm_prodpool", "goods.curr,priceentry.qtyto,priceentry.qtyfrom,priceentry.ladprice", qFilter.toArray());
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
        for (DynamicObject info : pmm_prodpools) {
            BigDecimal qtyto = info.getBigDecimal("priceentry.qtyto");
            BigDecimal qtyfrom = info.getBigDecimal("priceentry.qtyfrom");
            BigDecimal ladprice = info.getBigDecimal("priceentry.ladprice");
            ladderPriceInfos.add(new LadderPriceInfo(qtyfrom, qtyto, ladprice, info.getLong("goods.curr")));
        }
        // Ladder rows are sorted by start quantity before display. For example, qtyfrom 10, 1 and
        // 50 are shown as 1, 10, 50.
        ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
        // The ladder list goes to the form as a JSON string, and status "1" is passed with it.
        detailParamMap.put("status", "1");
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the info change page in edit mode for the first selected product when no order uses
     * it. When an order does use it, the page is opened from confirmCallBack instead.
     */
    private void prodInfoChangeOp() {
        IListView listview = (IListView) this.getView();
        Object[] primaryKeyValues = listview.getSelectedRows().getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            return;
        }
        // Cached before the check because confirmCallBack needs this id after the OK box closes.
        getPageCache().put("infoChangId", primaryKeyValues[0].toString());
        if (!prodInfoChangeValid(primaryKeyValues)) {
            return;
        }
        OpenFormUtil.openBasePage(this.getView(), "pmm_prodinfochange", primaryKeyValues[0], BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
    }

    /**
     * Returns false when any mal_order entry references the product. Before returning it shows an
     * OK-only box naming the fields that cannot change.
     */
    private boolean prodInfoChangeValid(Object[] primaryKeyValues) {
        QFilter qFilter = new QFilter("entryentity.goods", "=", primaryKeyValues[0]);
        boolean exists = QueryServiceHelper.exists("mal_order", qFilter.toArray());
        if (exists) {
            this.getView().showConfirm(ResManager.loadKDString("商品已关联订单，商品名称、规格型号、税率编码、商品详情、商品参数、包装清单、售后保障字段无法修改。",
                    "GoodsManageList_37", "scm-pmm-formplugin"), MessageBoxOptions.OK, new ConfirmCallBackListener(INFO_CHANGE_CONFIRM, this));
            return false;
        }
        return true;
    }

    /**
     * 校验选中商品并缓存选中的主键
     */
    private ArrayList<String> selectCheck(boolean ismulti) {
        // Checks the selected keys and caches them joined by commas under "select", an empty
        // string when none pass. For keys 5 and 7, multi mode returns both; single mode shows a
        // tip and returns an empty list. A null key array returns null and writes nothing.
        IListView listview = (IListView) this.getView();
        Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        if (null != selectCol) {
            // 多选校验
            if (ismulti && selectCol.length < 1) {
                listview.showTipNotification(ResManager.loadKDString("请至少选择一件商品", "GoodsManageList_12", "scm-pmm-formplugin"));
            }
            // 单选校验
            if (!ismulti && selectCol.length != 1) {
                listview.showTipNotification(ResManager.loadKDString("有且只能选择一件商品预览", "GoodsManageList_13", "scm-pmm-formplugin"));
                selectCol = null;
            }
            ArrayList<String> list = new ArrayList<>();
            if (null != selectCol) {
                for (Object item : selectCol) {
                    list.add(item.toString());
                }
            }
            IPageCache cache = this.getPageCache();
            cache.put("select", String.join(",", list));
            return list;
        }
        return null;
    }

    /**
     * 设置或取消签约商品
     *
     * @param central
     * @param mode    0表示为默认执行设置签约，1标识为点击确认按钮。后续不用再发确定提示，直接执行。
     */
    private void setCentral(boolean central, int mode) {
        // The byte argument selects the other selectCheck overload, and 2 is not 1, so the rows
        // come back unchecked. In mode 0, products that already have the target state are reported
        // and dropped from ids. For example, if one of three is already signed, a confirm is
        // shown, and on Yes mode 1 reloads all three and sets the field with no checks.
        ListSelectedRowCollection selectCol = this.selectCheck((byte) 2);
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : selectCol) {
            String id = row.getPrimaryKeyValue().toString();
            ids.add(Long.parseLong(id));
        }
        QFilter idfilter = new QFilter("id", "in", ids);
        DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage", "id,centralpurtype", new QFilter[]{idfilter});
        StringBuilder sb = new StringBuilder();
        for (DynamicObject prod : prods) {
            Long pk = Long.parseLong(prod.getPkValue().toString());
            String centralpurtype = (String) prod.get("centralpurtype");
            if (mode == 0) {
                if (central) {
                    if ("1".equals(centralpurtype)) {
                        String msg = ResManager.loadKDString("商品编码等于{0}的商品已经是签约商品。", "GoodsManageList_15", "scm-pmm-formplugin",
                                new Object[]{prod.getString("number")});
                        sb.append(msg).append('\n');
                        // ids holds Long values and pk is a Long, so this is remove(Object): it
                        // removes by value, not by index.
                        ids.remove(pk);
                    } else {
                        prod.set("centralpurtype", "1");
                    }
                } else {
                    if ("".equals(centralpurtype)) {
                        String msg = ResManager.loadKDString("商品编码等于{0}的商品不是签约商品。", "GoodsManageList_14", "scm-pmm-formplugin",
                                new Object[]{prod.getString("number")});
                        sb.append(msg).append('\n');
                        ids.remove(pk);
                    } else {
                        prod.set("centralpurtype", " ");
                    }
                }
            } else {
                if (central) {
                    prod.set("centralpurtype", "1");
                } else {
                    prod.set("centralpurtype", " ");
                }
            }
        }
        // 不符合条件提示
        if (sb.length() > 0 && ids.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("所选商品均不符合规则", "GoodsManageList_10", "scm-pmm-formplugin"), String.valueOf(sb),
                    MessageTypes.Default);
            return;
        }
        // When only some were dropped, mode 0 asks first. The callback id is "true" or "false",
        // matching confirmCallBack.
        if (sb.length() > 0 && mode == 0) {
            // 部分商品符合 提示是否更改
            this.getView().showConfirm(ResManager.loadKDString("以下商品不符合条件，请确认是否继续？", "GoodsManageList_17", "scm-pmm-formplugin"),
                    String.valueOf(sb), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(String.valueOf(central)));
            return;
        }
        // Saves every loaded product, then syncs the search index for each id left in ids and
        // refreshes the list.
        SaveServiceHelper.save(prods);
        String centralInfo = central ? ResManager.loadKDString("设置", "GoodsManageList_18", "scm-pmm-formplugin") : ResManager.loadKDString("取消", "GoodsManageList_19", "scm-pmm-formplugin");
        String msg = ResManager.loadKDString("签约商品成功", "GoodsManageList_20", "scm-pmm-formplugin");
        this.getView().showSuccessNotification(centralInfo + msg);
        if (ids.size() > 0) {
            for (int j = 0; j < ids.size(); j++) {
                // 同步商品搜索索引
                PbdMalElasticSearchUtils.MalGoodsIncrSyn("pmm_prodmanage", ids.get(j));
            }
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * Dispatches on the callback id. Signing, CONFIRMUP and the two material-mapping ids act only
     * on Yes. The info change box is OK-only, so its branch does not check the result.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("true".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            // 设置签约
            setCentral(true, 1);
        }
        if ("false".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            // 取消签约
            setCentral(false, 1);
        }
        // 打开商品申请单
        if (CONFIRMUP.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            Map<String, Object> malParam = new HashMap<>();
            ArrayList<String> selectCol = StringConversionUtil.conversion(this.getPageCache().get("select"));
            String selectcols = String.join(",", selectCol);
            malParam.put(ALLPROD, selectcols);
            malParam.put("new", "new");
            this.getView().showForm(
                    BillFormUtil.assembleShowBillFormParam("ent_prodrequest", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, malParam, null));
        }
        // Read before the branches so the id is removed after any callback. A later confirm then
        // cannot reuse an old mapping id.
        String toMaterialMappingId = this.getPageCache().get("toMaterialMappingId");
        // 商品维度，仅支持对同一商品设置
        if ("setMaterialMappingDynConfirm".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            HashMap<String, Object> customParams = new HashMap<>();
            customParams.put("openStyle", "setmaterialmapping");
            IListView listview = (IListView) this.getView();
            ListSelectedRowCollection selectCol = listview.getSelectedRows();
            customParams.put("selectType", "dynamicObject");
            // Uses the first row selected now, so the selection must still be the one that was
            // confirmed.
            customParams.put("id", selectCol.get(0).getPrimaryKeyValue().toString());
            // 直接到编辑态
            toSetMaterialMappingEdit(customParams, Long.valueOf(toMaterialMappingId));
        }
        // 树维度
        if ("setMaterialMappingTreeConfirm".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            HashMap<String, Object> customParams = new HashMap<>();
            TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
            String nodeId = treeView.getTreeState().getFocusNodeId();
            customParams.put("openStyle", "setmaterialmapping");
            customParams.put("selectType", "treeNode");
            customParams.put("id", nodeId);
            // 直接跳转到编辑态
            toSetMaterialMappingEdit(customParams, Long.valueOf(toMaterialMappingId));
        }
        // 清除缓存信息
        if (toMaterialMappingId != null) {
            this.getPageCache().remove("toMaterialMappingId");
        }

        if (INFO_CHANGE_CONFIRM.equals(callBackId)) {
            Map<String, Object> customParams = new HashMap<>(8);
            String infoChangId = this.getPageCache().get("infoChangId");
            customParams.put("hasOrder", "true");
            // Opens the info change page in edit mode with hasOrder "true", for the id that
            // prodInfoChangeOp cached.
            OpenFormUtil.openBasePage(this.getView(), "pmm_prodinfochange", Long.valueOf(infoChangId), BillOperationStatus.EDIT, ShowType.MainNewTabPage, customParams, null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, "setmaterialmapping")) {
            BillList bill = this.getControl("billlistap");
            bill.refresh();
        }
    }

    /**
     * 选择单个商品
     *
     * @param mode 1为单选校验 其他为无校验
     */
    private ListSelectedRowCollection selectCheck(byte mode) {
        // Mode 1 with more than one row returns null after a tip. Any other mode returns the
        // selection unchanged.
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        if (mode == 1 && selectCol.size() > 1) {
            listview.showTipNotification(ResManager.loadKDString("只能选择一件商品预览", "GoodsManageList_21", "scm-pmm-formplugin"));
            selectCol = null;
        }
        return selectCol;
    }

    /**
     * Opens the product detail in a new main tab. The form is mal_newproductdetail when
     * MalOrderUtil.getDefaultMalVersion() is true, otherwise mal_productdetail. The id goes in as
     * a string under productSelfId, with origin "pur".
     */
    private void showDetailPage(Long productId) {
        FormShowParameter showParameter = new FormShowParameter();
        if (MalOrderUtil.getDefaultMalVersion()) {
            showParameter.setFormId("mal_newproductdetail");
        } else {
            showParameter.setFormId("mal_productdetail");
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 页面在主Tab页打开
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("productSelfId", String.valueOf(productId));
        detailParamMap.put("origin", "pur");
        showParameter.setCaption(ResManager.loadKDString("商品预览", "GoodsManageList_22", "scm-pmm-formplugin"));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 校验当前选中ID
     */
    private Long getProductId() {
        // Returns null with a message when nothing is selected and silently when more than one is.
        // Otherwise it returns the first key cast to Long.
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        if (selectCol.size() < 1) {
            listview.showMessage(ResManager.loadKDString("请至少选择一件商品", "GoodsManageList_12", "scm-pmm-formplugin"));
            return null;
        }
        Object[] productIds = listview.getSelectedRows().getPrimaryKeyValues();
        if (productIds.length > 1) {
            return null;
        }
        return (Long) productIds[0];
    }

    /**
     * One selected product maps that product, or confirms updating its existing mapping. No
     * selection falls back to the focused tree class. More than one row is refused.
     */
    private void setmaterialmapping() {
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("openStyle", "setmaterialmapping");
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        if (selectCol.getPrimaryKeyValues().length > 1) {
            listview.showTipNotification(ResManager.loadKDString("仅支持对单个商品设置物料对应关系", "GoodsManageList_23", "scm-pmm-formplugin"));
            return;
        }
        if (selectCol.getPrimaryKeyValues().length == 1) {
            // An existing mapping is edited through the confirm; its id is cached for
            // confirmCallBack, which opens the bill in edit mode.
            DynamicObject mapping = QueryServiceHelper.queryOne(PMM_PRODMATMAPPING, "id", new QFilter[]{new QFilter("goods", "in", selectCol.get(0).getPrimaryKeyValue())});
            if (mapping != null) {
                // 打开对应关系编辑页面
                this.getPageCache().put("toMaterialMappingId", mapping.getString("id"));
                String confirmTip = ResManager.loadKDString("已存在物料对应关系，确认要更新吗？", "GoodsManageList_27", "scm-pmm-formplugin");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("setMaterialMappingDynConfirm", this));
                return;
            } else {
                // 单选动态表单
                customParams.put("selectType", "dynamicObject");
                customParams.put("id", selectCol.get(0).getPrimaryKeyValue().toString());
            }
        } else {
            // A false result means a tip or confirm was already shown, so nothing more is opened
            // here.
            boolean isEndTree = this.selectTreeCheck(customParams);
            if (!isEndTree) {
                return;
            }
        }
        this.toSetMaterialMapping(customParams);
    }

    /**
     * Accepts only a focused level-3 class that has no mapping yet, and then puts selectType
     * treeNode and the node id into customParams. It returns false after a tip for a missing
     * focus, the root, or another level. It also returns false after the update confirm when a
     * mapping exists.
     */
    private boolean selectTreeCheck(HashMap<String, Object> customParams) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        // 过滤为根节点
        if (null != nodeId) {
            if (nodeId.equals(FINALROOTID)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对末级分类设置物料对应关系。", "GoodsManageList_38", "scm-pmm-formplugin"));
                return false;
            }
            QFilter filters = new QFilter("level", "=", Integer.parseInt("3")).and(new QFilter("id", "=", Long.parseLong(nodeId)));
            DynamicObject[] goodses = BusinessDataServiceHelper.load("mdr_goodsclass", "id", new QFilter[]{filters});
            // 过滤为0 说明不是第3级分类 取消后续操作
            if (goodses.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对末级分类设置物料对应关系", "GoodsManageList_24", "scm-pmm-formplugin"));
                return false;
            } else {
                // 根据商品分类判断是否已录入对应关系
                boolean hasMapping = this.checkTreeNodeMapping(nodeId);
                if (hasMapping) {
                    // 强制终止动作
                    return false;
                }
                customParams.put("selectType", "treeNode");
                customParams.put("id", nodeId);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个商品或商品分类", "GoodsManageList_25", "scm-pmm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Returns true after caching the existing mapping id and showing the Yes/No confirm.
     * confirmCallBack then continues on setMaterialMappingTreeConfirm.
     */
    private boolean checkTreeNodeMapping(String nodeId) {
        IFormView listview = this.getView();
        DynamicObject mapping = QueryServiceHelper.queryOne(PMM_PRODMATMAPPING, "id", new QFilter[]{new QFilter("category", "=", Long.valueOf(nodeId))});
        if (mapping != null) {
            this.getPageCache().put("toMaterialMappingId", mapping.getString("id"));
            String confirmTip = ResManager.loadKDString("已存在物料对应关系，确认要更新吗？", "GoodsManageList_27", "scm-pmm-formplugin");
            listview.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("setMaterialMappingTreeConfirm", this));
            return true;
        }
        return false;
    }

    private void toSetMaterialMapping(HashMap<String, Object> customParams) {
        // Asks MutexUtil for the tblquickset mutex on this id in pmm_prodmanage. When the request
        // fails, a KDBizException with the "other user is editing" message stops the opening.
        boolean request = MutexUtil.request(customParams.get("id").toString(), "pmm_prodmanage", "tblquickset");
        if (!request) {
            throw new KDBizException(
                    ResManager.loadKDString("打开商品对应表失败，其他用户正在编辑", "GoodsManageList_26", "scm-pmm-formplugin"));
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(PMM_PRODMATMAPPING);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.ADDNEW);
        param.setCustomParams(customParams);
        // The callback lets closedCallBack refresh the list when the new mapping form closes.
        param.setCloseCallBack(new CloseCallBack(this, "setmaterialmapping"));
        this.getView().showForm(param);
    }

    private void toSetMaterialMappingEdit(HashMap<String, Object> customParams, Long id) {
        // Takes the same mutex as toSetMaterialMapping, but opens the existing mapping bill by its
        // id in edit mode.
        boolean request = MutexUtil.request(customParams.get("id").toString(), "pmm_prodmanage", "tblquickset");
        if (!request) {
            throw new KDBizException(
                    ResManager.loadKDString("打开商品对应表失败，其他用户正在编辑", "GoodsManageList_26", "scm-pmm-formplugin"));
        }
        BillShowParameter formShowParameter = BillFormUtil.assembleShowBillFormParam(PMM_PRODMATMAPPING, ShowType.Modal, OperationStatus.EDIT, id,
                customParams, new CloseCallBack(this, "setmaterialmapping"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * The empty body replaces the inherited handler, so search-enter events run no code in this
     * plugin.
     */
    @Override
    public void search(SearchEnterEvent evt) {
    }
}
