/*
 * Drives the product-management tree list: it trims filter fields and list columns by the mall
 * version flag from MalOrderUtil.getDefaultMalVersion(), and limits organisation filters to the
 * user's permitted purchasing orgs. Before the "upload" and "download" operations run, it checks
 * the selected products and their protocol entries. It then either opens a pmm_prodaudit form or
 * runs the pmm_prodpool "download" operation directly. After the "setorgscope" and
 * "relateprotocol" operations it checks again and opens modal forms. Multi-step flows keep state
 * in the page cache (supplierId, the product id set, protocol ids to exclude) and resume through
 * confirmCallBack and closedCallBack.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.pmm.business.model.prodpool.ProdPool;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

/**
 * 商品管理列表插件
 */
public class GoodsManageProdPoolList extends TreeListBuildTreePlugin {
    /**
     * Close-callback action id given to the pmm_orgscopesetting form in jumpToOrgScopeSetting.
     * When closedCallBack sees it, it only refreshes the bill list.
     */
    private static final String ACTION_ORGSCPOESETTINE = "action_orgscpoesettine";
    /**
     * Confirm id for the prompt shown when some selected products have no protocol. On Yes,
     * confirmCallBack continues to openProtocolF7.
     */
    private static final String RELATE_PROTOCOL_CONFIRM = "relateProtocolConfirm";
    /**
     * Close-callback action id of the protocol F7 list. closedCallBack routes it to
     * protocolF7CallBack, which performs the actual relation.
     */
    private static final String OPEN_PROTOCOL_F7_CALL_BACK = "openProtocolF7CallBack";
    /**
     * Page-cache key for the JSON set of product ids that relateProtocolOp collects.
     * protocolF7CallBack reads it back after the F7 closes, so relateProtocolOp must run first in
     * the same page.
     */
    private static final String RELATE_PROTOCOL_OP_PROD_ID_SET = "relateProtocolOpProdIDSet";
    /**
     * Confirm id used by downloadValid when a selected entry's protocol has status "B". On Yes,
     * confirmCallBack re-queries the selection and performs the download itself.
     */
    private static final String DOWNLOAD_CONFIRM = "downloadConfirm";
    /**
     *商品管理树左上面的工具栏面板
     */
    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";

    /**
     * Lets the base plugin build the filter container first, then strips version-specific fields
     * from both the common and the scheme filter lists held by the args.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        hideFilterColumn(args.getCommonFilterColumns(), getHideCommonColumn());
        hideFilterColumn(args.getSchemeFilterColumns(), getHideSchemeColumn());
    }

    /**
     * The flag false hides only isprotocolprod. The flag true hides centralpurtype and mallstatus
     * instead, so the two versions never hide the same common field.
     */
    private Set<String> getHideCommonColumn(){
        Set<String> hideColumnsKey = new HashSet<>(8);
        if(!MalOrderUtil.getDefaultMalVersion()){
            hideColumnsKey.add("isprotocolprod");
        }else{
            hideColumnsKey.add("centralpurtype");
            hideColumnsKey.add("mallstatus");
        }
        return hideColumnsKey;
    }
    /**
     * Scheme filters use prefixed keys in the false branch (prodpool.mallstatus,
     * prodpool.centralpurtype) plus isprotocolprod and barcode. The true branch hides the
     * unprefixed centralpurtype and mallstatus.
     */
    private Set<String> getHideSchemeColumn(){
        Set<String> hideColumnsKey = new HashSet<>(8);
        if(!MalOrderUtil.getDefaultMalVersion()){
            hideColumnsKey.add("prodpool.mallstatus");
            hideColumnsKey.add("prodpool.centralpurtype");
            hideColumnsKey.add("isprotocolprod");
            hideColumnsKey.add("barcode");
        }else{
            hideColumnsKey.add("centralpurtype");
            hideColumnsKey.add("mallstatus");
        }
        return hideColumnsKey;
    }
    /**
     * Matches on exact field name, so a key must be spelled as FilterColumn.getFieldName() returns
     * it. Removal goes through the iterator so the list can shrink while being walked without a
     * ConcurrentModificationException. An empty hide set leaves the list unchanged.
     */
    private void hideFilterColumn(List<FilterColumn> filterColumns, Set<String>  hideCommonColumn) {
        Iterator<FilterColumn> iterator = filterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            String fieldName = filterColumn.getFieldName();
            if (hideCommonColumn.contains(fieldName)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Only the createorg.name column gets the extra condition: its ids must be among the orgs
        // OrgUtil returns for purchase-view permission on pmm_prodmanage.
        if ("createorg.name".equals(args.getFieldName())) {
            args.addCustomQFilter(new QFilter("id", "in", OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage")));
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Shows the tree's top-left button panel and hides the new, edit and delete buttons. This
        // runs after the base toolbar setup, so these settings win.
        getView().setVisible(Boolean.TRUE,new String[]{KEY_TREEBUTTONPANEL});
        getView().setVisible(Boolean.FALSE,new String[]{"btnnew","btnedit","btndel"});
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Every organisation F7 (bos_org) opened from the filter container gets the same
        // permitted-org restriction as filterColumnSetFilter, so both ways of picking an org offer
        // the same set.
        if ("bos_org".equals(args.getRefEntityId())) {
            args.getQfilters().add(new QFilter("id", "in", OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage")));
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Column layout is decided only by the mall version and the form's custom parameters.
        malVersionView(args);
    }

    /**
     * 根据获取的商城1.0/2.0隐藏展示不同的字段列
     * @param args
     */
    private void malVersionView(BeforeCreateListColumnsArgs args) {
        // Reads the version flag once, so all four derived collections agree with each other for
        // this build of the columns.
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        Set<String> hideColumns = malVersionHideColumns(defaultMalVersion);
        Set<String> showColumns = malVersionShowColumns(defaultMalVersion);
        Set<String> fixedColumns = malVersionFixedColumns(defaultMalVersion);
        Map<String,String> columnsCaption = malVersionColumnsCaption(defaultMalVersion);
        List<IListColumn> listColumns =  args.getListColumns();
        // Only ListColumn instances are changed. Steps run in the order fix, hide, show, caption.
        // A key present in both the hide and show sets therefore ends visible, because
        // setVisible(1) runs last.
        for (IListColumn listColumn : listColumns) {
            if(listColumn instanceof ListColumn){
                String listFieldKey = listColumn.getListFieldKey();
                if(fixedColumns.contains(listFieldKey)){
                    ListColumn listOperationColumn =(ListColumn) listColumn;
                    listOperationColumn.setFixed(true);
                }
                if(hideColumns.contains(listFieldKey)){
                    // Visibility is set as an int flag here: 0 hides the column and 1 shows it.
                    listColumn.setVisible(0);
                }
                if(showColumns.contains(listFieldKey)){
                    listColumn.setVisible(1);
                }
                // A caption override edits the column's existing LocaleString in place for the
                // current locale. Keys with no entry in the map keep their metadata caption.
                if(columnsCaption.get(listFieldKey) !=null){
                    LocaleString caption = listColumn.getCaption();
                    caption.setLocaleValue(columnsCaption.get(listFieldKey));
                }
            }
        }
    }
    /**
     * Pins number, name and thumbnail only when the flag is true. In the false branch the set is
     * empty and no column is fixed.
     */
    private Set<String> malVersionFixedColumns(boolean isNewMalVersion) {
        Set<String> fixedColumns = new HashSet<>(16);
        if(isNewMalVersion){
            fixedColumns.add("number");
            fixedColumns.add("name");
            fixedColumns.add("thumbnail");
        }
        return fixedColumns;
    }

    /**
     * 获取需要隐藏的字段
     *
     * @param isNewMalVersion
     * @return
     */
    private Set<String> malVersionHideColumns(boolean isNewMalVersion) {
        // The false branch hides a fixed list of protocol, price, brand and prod-pool columns. The
        // true branch takes the set entirely from the "hideFields" custom parameter.
        Set<String> hideColumns = new HashSet<>(16);
        if (!isNewMalVersion) {
            hideColumns.add("isprotocolprod");
            hideColumns.add("prodpool.mallstatus");
            hideColumns.add("prodpool.salestatus");

            hideColumns.add("prodpool.taxprice");
            hideColumns.add("prodpool.priceeffectdate");
            hideColumns.add("prodpool.priceinvaliddate");
            hideColumns.add("prodpool.effectstatus");

            hideColumns.add("protocol.protocolname");
            hideColumns.add("protocol.protocolstatus");
            hideColumns.add("prodpool.centralpurtype");
            hideColumns.add("brand.name");

            hideColumns.add("prodpool.minorderqty");
            hideColumns.add("prodpool.leadtime");
            hideColumns.add("barcode");
            hideColumns.add("prodpool.purplan.name");
        }else{
            // When the show parameter carries no "hideFields" value, the set stays empty and this
            // step hides nothing.
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object hideFieldJson = customParams.get("hideFields");
            if(hideFieldJson !=null){
                //获取设置中隐藏的字段
                hideColumns = SerializationUtils.fromJsonString((String) hideFieldJson, Set.class);
            }
        }
        return hideColumns;
    }
    private Set<String> malVersionShowColumns(boolean isNewMalVersion) {
        // Only the false branch forces columns visible, for example taxprice, mallstatus,
        // centralpurtype, the material mapping number and name, tax rate and surcharge columns.
        // The true branch returns an empty set.
        Set<String> showColumns = new HashSet<>(16);
        if (!isNewMalVersion) {
            showColumns.add("taxprice");
            showColumns.add("mallstatus");
            showColumns.add("centralpurtype");
            showColumns.add("prodmatmapping.materielfield.number");
            showColumns.add("prodmatmapping.materielfield.name");
            showColumns.add("taxrate");
            showColumns.add("surchargename");
            showColumns.add("surchargeamount");
        }
        return showColumns;
    }
    /**
     * 获取需要修改title的字段列
     *
     * @param isNewMalVersion
     * @return
     */
    private Map<String, String> malVersionColumnsCaption(boolean isNewMalVersion) {
        // Only the false branch renames a column: supplier.name gets the localized text loaded
        // under resource key GoodsManageProdPoolList_37.
        Map<String,String> columnsCation = new HashMap<>(16);
        if(!isNewMalVersion){
            columnsCation.put("supplier.name",ResManager.loadKDString("所属商家","GoodsManageProdPoolList_37",
                    "scm-pmm-formplugin",new Object[0]));
        }
        return columnsCation;
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Toolbar items differ by version. The false branch hides protocol relation, org scope,
        // image import, info change and material mapping. The true branch hides the adjust and
        // quick-set buttons.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            getView().setVisible(Boolean.FALSE, new String[]{"tblrelateprotocol", "tblsetorgscope", "tblimportimage", "tblinfochange", "materialmapping1"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"tbladjust", "tblquickset"});
        }
        // Boolean.parseBoolean treats null or any value other than "true" (case-insensitive) as
        // false, so the ladderprice control is hidden unless the system parameter
        // latestladderprice is exactly true.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        if(Boolean.parseBoolean(param)){
            getView().setVisible(Boolean.TRUE,new String[]{"ladderprice"});
        }else{
            getView().setVisible(Boolean.FALSE,new String[]{"ladderprice"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
            // Source is cast to AbstractOperate to read the operate key. The two checks are
            // independent ifs, but since the keys differ at most one branch runs.
            String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
            //上架
            if ("upload".equals(operateKey)) {
                uploadOp(args);
            }
            //下架
            if ("download".equals(operateKey)) {
                downloadOp(args);
            }

    }

    /**
     * 上架事件
     *
     * @param args
     */
    private void uploadOp(BeforeDoOperationEventArgs args) {
        // Checks run in a fixed order: non-empty selection, consistency across products, supplier
        // state, per-entry status, pending bills. Each failure cancels the operation and stops. On
        // success the operation is not cancelled, and a new pmm_prodaudit tab opens with the
        // chosen prod pools.
        IListView listview = (IListView) this.getView();
        // 获取已选中的主键
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Nothing selected: shows a tip and cancels, before any query runs.
        if (primaryKeyValues.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一件商品", "GoodsManageProdPoolList_38", "scm-pmm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The query selects protocol-entry fields, so each product comes back once per protocol
        // entry. Rows are therefore grouped by product id below.
        DynamicObjectCollection prodDynArray = QueryServiceHelper.query("pmm_prodmanage",
                "id,status,supplier,protocolentry.prodpool,protocolentry.protocol,protocolentry.id,protocolentry.prodpool.mallstatus,protocolentry.protocol.protocolstatus",
                 new QFilter[]{new QFilter("id", QCP.in, primaryKeyValues)});
        Object[] entryPrimaryKeyValues = selectedRows.getEntryPrimaryKeyValues();
        Set<Long> entryIdSet = new HashSet<>(entryPrimaryKeyValues.length);
        // Maps product id to all of its entry rows. For example, rows (product 1, entry 10), (1,
        // 11), (2, 20) become {1: [10, 11], 2: [20]}.
        Map<Long, List<DynamicObject>> goodsId_EntryMap = new HashMap<>(1024);
        for (DynamicObject row : prodDynArray) {
            Long goodsId = row.getLong("id");
            List<DynamicObject> entrys = new ArrayList<>(1024);
            if (null != goodsId_EntryMap.get(goodsId)) {
                entrys = goodsId_EntryMap.get(goodsId);
            }
            entrys.add(row);
            goodsId_EntryMap.put(goodsId, entrys);
        }
        //protocolentry entryid
        if (entryPrimaryKeyValues[0] != null) {
            for (Object entryPrimaryKeyValue : entryPrimaryKeyValues) {
                // Entry keys are cast straight to Long, so the list must deliver them as Long
                // values.
                entryIdSet.add((Long) entryPrimaryKeyValue);
            }
        }
        //全选行节点
        else {
            for (DynamicObject dynamicObject : prodDynArray) {
                entryIdSet.add(dynamicObject.getLong("protocolentry.id"));
            }
        }

        if (!uploadConsistencyValid(goodsId_EntryMap, entryIdSet)) {
            args.setCancel(true);
            return;
        }
        // The supplier is read from the first row only. This relies on uploadConsistencyValid
        // having already rejected selections with more than one supplier.
        Long supplierId = prodDynArray.get(0).getLong("supplier");
        if (!supplierEffectValid(supplierId)) {
            args.setCancel(true);
            return;
        }
        // "-1" is the sentinel for "no protocol". uploadStatusValid and uploadProdAuditValid both
        // test for this exact string.
        String protocolId = "-1"; // 无协议
        for (DynamicObject prod : prodDynArray) {
            // 取第一个选中的有协议分录的协议
            if (entryIdSet.contains(prod.getLong("protocolentry.id")) && 0 != prod.getLong("protocolentry.protocol")) {
                protocolId = prod.getString("protocolentry.protocol");
                break;
            }
        }
        // Starts empty. uploadStatusValid fills it with the prod-pool id of every entry it
        // accepts.
        List<String> prodPoolIdList = new ArrayList<>(primaryKeyValues.length);
        if (!uploadStatusValid(goodsId_EntryMap, entryIdSet, protocolId, prodPoolIdList)) {
            args.setCancel(true);
            return;
        }
        if (!uploadProdAuditValid(primaryKeyValues, protocolId)) {
            args.setCancel(true);
            return;
        }
        // The audit form receives "allProd" as comma-joined prod-pool ids (for example "101,102")
        // and "supplier" as the shared supplier id.
        Map<String, Object> param = new HashMap<>(8);
        String selectCols = String.join(",", prodPoolIdList);
        param.put("allProd", selectCols);
        param.put("supplier", supplierId);
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_prodaudit", ShowType.MainNewTabPage,
                OperationStatus.ADDNEW, 0L, param, null));
    }

    /**
     * 上架时，商品间一致性校验
     *
     * @param goodsId_EntryMap
     * @param entryIdSet
     * @return
     */
    private boolean uploadConsistencyValid(Map<Long, List<DynamicObject>> goodsId_EntryMap, Set<Long> entryIdSet) {
        //供应商/商城协议一致性检验
        Long supplierId = null;
        // An empty string means no selected entry has been seen yet. The first one sets it to "-1"
        // or to its protocol id as a string.
        String protocolId = "";
        for (Entry<Long, List<DynamicObject>> map : goodsId_EntryMap.entrySet()) {
            // The supplier is read from each product's first row, since every row of a product
            // carries the same header supplier.
            DynamicObject prodDyn = map.getValue().get(0);
            long prodSupplierId = prodDyn.getLong("supplier");
            if (supplierId == null) {
                supplierId = prodSupplierId;
            } else if (supplierId != prodSupplierId) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("仅支持对同一个供应商的商品进行上架。",
                                "GoodsManageProdPoolList_8", "scm-pmm-formplugin", new Object[0]));
                return false;
            }
            for (DynamicObject entry : map.getValue()) {  //遍历该商品的所有分录
                if (entryIdSet.contains(entry.getLong("protocolentry.id"))) {    //遍历选中的分录
                    Long protocolDynId = entry.getLong("protocolentry.protocol");
                    if (StringUtils.isBlank(protocolId)) {
                        // The first selected entry fixes the mode: protocol id 0 becomes "-1",
                        // anything else becomes the id string.
                        protocolId = protocolDynId == 0 ? "-1" : entry.getString("protocolentry.protocol");
                    } else if ((protocolDynId == 0 && !"-1".equals(protocolId)) || (protocolDynId != 0 && "-1".equals(protocolId))) {  //有协议与无协议商品不可混选
                        this.getView().showTipNotification(
                                ResManager.loadKDString("选中数据中存在无协议的商品及有协议的商品，请分开走上架流程。",
                                        "GoodsManageProdPoolList_10", "scm-pmm-formplugin", new Object[0]));
                        return false;
                    } else if (protocolDynId != 0 && !protocolId.equals(entry.getString("protocolentry.protocol"))) { //有协议必须协议相同
                        this.getView().showTipNotification(
                                ResManager.loadKDString("批量选择的商品中协议不同，仅支持对同一个协议下的商品批量上架。",
                                        "GoodsManageProdPoolList_11", "scm-pmm-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 校验供应商是否生效
     *
     * @param supplierId
     * @return
     */
    private boolean supplierEffectValid(Long supplierId) {
        // Looks up the supplier's enable flag and mall status by id. A disabled supplier (enable
        // "0") is reported before a frozen one (mallstatus "C").
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id,enable,mallstatus",
                new QFilter[]{new QFilter("id", QCP.equals, supplierId)});
        String enable = supplier.getString("enable");
        String mallStatus = supplier.getString("mallstatus");
        if ("0".equals(enable)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("商品所属商家已禁用，商品无法上架。",
                            "GoodsManageProdPoolList_17", "scm-pmm-formplugin", new Object[0]));
            return false;
        } else if ("C".equals(mallStatus)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("商品所属商家已冻结，商品无法上架。",
                            "GoodsManageProdPoolList_18", "scm-pmm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验是否存在未审批的上架申请单或待确认的变更单
     *
     * @param primaryKeyValues
     * @param protocolId
     * @return
     */
    private boolean uploadProdAuditValid(Object[] primaryKeyValues, String protocolId) {
        //当前存在待审核的上架流程，不让上架
        QFilter qFilter = new QFilter("entryentity.goods", "in", primaryKeyValues);
        // Without a protocol the pending-request check covers the selected goods under any
        // protocol. With a protocol it is narrowed to that protocol id, parsed from the string
        // form.
        if (!"-1".equals(protocolId)) {
            qFilter.and(new QFilter("protocolid", "=", Long.valueOf(protocolId)));
        }
        // A request counts as pending unless its cfmstatus is B, D or C. Only requests with
        // biztype "1" are considered.
        qFilter.and(new QFilter("cfmstatus", "!=", "B")).
                and(new QFilter("cfmstatus", "!=", "D")).
                and(new QFilter("cfmstatus", "!=", "C"));
        qFilter.and("biztype", "=", "1");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("ent_prodrequest",
                "id,billno,entryentity.goods.id goods,entryentity.goods.number goodsnumber", new QFilter[]{qFilter});
        // Every matching request row adds one line (goods number and bill number) to the message
        // detail, and any match blocks the upload.
        if (dynamicObjects.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dynamicObject : dynamicObjects) {
                String msg = ResManager.loadKDString("商品编码：%1$s，上架申请单：%2$s",
                        "GoodsManageProdPoolList_39", "scm-pmm-formplugin", new Object[0]);
                sb.append(String.format(msg, dynamicObject.getString("goodsnumber"), dynamicObject.getString("billno"))).append('\n');
            }
            this.getView().showMessage(ResManager.loadKDString("选中的部分商品存在未审批的上架审批单，请先审批通过。",
                    "GoodsManageProdPoolList_12", "scm-pmm-formplugin", new Object[0]),
                    sb.toString(), MessageTypes.Default);
            return false;
        }
        //存在待确认的商品变更单
        QFilter qFilter1 = new QFilter("prod", "in", primaryKeyValues);
        qFilter1.and("cfmstatus", QCP.equals, "A");
        DynamicObjectCollection prodChangeManages = QueryServiceHelper.query("pmm_prodchange_manage",
                "billno,prod.number", qFilter1.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject prodChangeManage : prodChangeManages) {
            String msg = ResManager.loadKDString("商品%1$s存在待确认的变更单：%2$s，不允许上架。",
                    "GoodsManageProdPoolList_24", "scm-pmm-formplugin", new Object[0]);
            sb.append(String.format(msg,
                    prodChangeManage.getString("prod.number"), prodChangeManage.getString("billno"))).append('\n');
        }
        if (sb.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("上架失败",
                    "GoodsManageProdPoolList_32", "scm-pmm-formplugin", new Object[0]),
                    sb.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * 校验商品审核状态及选中分录的商城状态是否允许上架
     *
     * @param goodsId_EntryMap
     * @param entryIdSet
     * @param protocolId
     * @param prodPoolIdList
     * @return
     */
    private boolean uploadStatusValid(Map<Long, List<DynamicObject>> goodsId_EntryMap, Set<Long> entryIdSet, String protocolId, List<String> prodPoolIdList) {
        // The product header status must equal BillStatusEnum.AUDIT. Only the first row is checked
        // because the status is a header field shared by all rows of a product.
        for (Entry<Long, List<DynamicObject>> map : goodsId_EntryMap.entrySet()) {
            DynamicObject prodDyn = map.getValue().get(0);
            if (!BillStatusEnum.AUDIT.getVal().equals(prodDyn.getString("status"))) {
                this.getView().showTipNotification(ResManager.loadKDString("商品还未审核，不允许上架。",
                        "GoodsManageProdPoolList_19", "scm-pmm-formplugin", new Object[0]));
                return false;
            }

            for (DynamicObject entry : map.getValue()) {  //遍历该商品的所有分录
                if (entryIdSet.contains(entry.getLong("protocolentry.id"))) {    //遍历选中的分录
                    String mallStatus = entry.getString("protocolentry.prodpool.mallstatus");
                    // Statuses SOLDOUT, BACKMODIFY and TEMPSTATUS may proceed, subject to the
                    // protocol check below. UNSOLD and SOLD are rejected. Any other status is
                    // neither rejected nor protocol-checked here, and its prod-pool id is still
                    // added.
                    if (!MallStatusEnum.SOLDOUT.getVal().equals(mallStatus)
                            && !MallStatusEnum.BACKMODIFY.getVal().equals(mallStatus)
                            && !MallStatusEnum.TEMPSTATUS.getVal().equals(mallStatus)) {
                        if (MallStatusEnum.UNSOLD.getVal().equals(mallStatus)) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("商品未生效，待生效后自动上架，无需人工处理。",
                                            "GoodsManageProdPoolList_21", "scm-pmm-formplugin", new Object[0]));
                            return false;
                        } else if (MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("部分商品已上架，无需重复上架，请重新勾选。",
                                            "GoodsManageProdPoolList_22", "scm-pmm-formplugin", new Object[0]));
                            return false;
                        }
                    } else if (!"-1".equals(protocolId)) {
                        // With a protocol chosen, each allowed entry's protocol must have status
                        // "B". Entries with no protocol skip this test.
                        if (!"B".equals(entry.getString("protocolentry.protocol.protocolstatus"))) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("仅支持生效中的协议或无协议的商品上架。",
                                            "GoodsManageProdPoolList_40", "scm-pmm-formplugin", new Object[0]));
                            return false;
                        }
                    }
                    // Collects the prod-pool id of every accepted selected entry. The list becomes
                    // the "allProd" parameter of the audit form.
                    prodPoolIdList.add(entry.getString("protocolentry.prodpool"));
                }
            }
        }
        return true;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // A null operation result means there is nothing to react to, so none of the
        // post-operation steps run.
        if (null == result) {
            return;
        }
        String key = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        switch (key) {
            // Org scope setting and protocol relation do their real work here, after the framework
            // operation has finished, using the list's current selection.
            case "setorgscope"://采购组织设置
                setOrgScopeOp();
                break;
            case "relateprotocol"://关联协议
                relateProtocolOp();
                break;
            case "download"://下架后不显示操作消息
                // For "download", the operation's own option gets isshowmessage set to false.
                OperateOption option = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOption();
                option.setVariableValue("isshowmessage", String.valueOf(false));
                break;
            default:
                break;
        }
    }

    /**
     * 下架事件
     */
    private void downloadOp(BeforeDoOperationEventArgs args) {
        // Works on entry-level rows from querySelectedProdDynColl. When downloadValid shows a
        // confirmation it returns false, so the operation is cancelled here and confirmCallBack
        // finishes later.
        DynamicObjectCollection prodDynColl = querySelectedProdDynColl();
        if (prodDynColl.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一件商品", "GoodsManageProdPoolList_38", "scm-pmm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (!downloadValid(prodDynColl)) {
            args.setCancel(true);
            return;
        }
        // The true branch never runs the download directly: it opens a pmm_prodaudit request and
        // always cancels the list operation. The false branch runs the pmm_prodpool download at
        // once and cancels only on failure.
        if (MalOrderUtil.getDefaultMalVersion()) {
            downloadToProdRequest(prodDynColl);
            args.setCancel(true);
        } else {
            if (downloadProdPool(prodDynColl)) {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("下架成功", "GoodsManageProdPoolList_16", "scm-pmm-formplugin", new Object[0]));
            } else {
                args.setCancel(true);
            }
        }
    }

    private void downloadToProdRequest(DynamicObjectCollection prodDynColl) {

        Map<String, Object> params = new HashMap<>(8);
        // biztype "download" tells the audit form this is a take-down request. It is the same form
        // and parameter layout that uploadOp uses for listing.
        params.put("biztype", "download");
        List<String> prodPoolIds = prodDynColl.stream().map(prodDyn -> prodDyn.getString("prodpool")).collect(Collectors.toList());
        params.put("allProd", String.join(",", prodPoolIds));
        // The supplier comes from the first row. downloadValid requires all selected rows to share
        // one supplier.
        params.put("supplier", prodDynColl.get(0).getLong("supplier"));
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_prodaudit",
                ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, params, null));
    }

    /**
     * 下架流程
     *
     * @param prodDynColl
     * @return
     */
    private boolean downloadProdPool(DynamicObjectCollection prodDynColl) {
        // Runs the pmm_prodpool "download" operation with rights checking bypassed (ishasright
        // true), isStrict false and messages suppressed. The result is reported here instead.
        List<Long> prodPoolIdList = new ArrayList<>(prodDynColl.size());
        for (DynamicObject dynamicObject : prodDynColl) {
            prodPoolIdList.add(dynamicObject.getLong("prodpool"));
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("isshowmessage", String.valueOf(false));
        OperationResult operationResult = OperationServiceHelper.executeOperate("download", "pmm_prodpool", prodPoolIdList.toArray(new Object[0]), option);
        // Any failure returns false even if some prod pools succeeded. Only the title differs:
        // "partial failure" when success ids exist, otherwise plain failure. Each error message is
        // followed by "\n\t".
        if (!operationResult.isSuccess()) {
            StringBuilder messageError = new StringBuilder();
            operationResult.getAllErrorOrValidateInfo().forEach(row -> {
                messageError.append(row.getMessage()).append("\n\t");
            });
            if (operationResult.getSuccessPkIds().size() > 0) {
                this.getView().showMessage(ResManager.loadKDString("部分商品下架失败", "GoodsManageProdPoolList_41", "scm-pmm-formplugin", new Object[0]),
                        messageError.toString(), MessageTypes.Default);
            } else {
                this.getView().showMessage(ResManager.loadKDString("下架失败", "GoodsManageProdPoolList_6", "scm-pmm-formplugin", new Object[0]),
                        messageError.toString(), MessageTypes.Default);
            }
            return false;
        }

        // The list refreshes only after a fully successful run.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
        return true;
    }


    /**
     * 校验下架是否允许
     *
     * @param prodDynColl
     * @return
     */
    private boolean downloadValid(DynamicObjectCollection prodDynColl) {
        // Checks each selected row against the previous one: mall status must be SOLD or UNSOLD,
        // and protocol, audit org and supplier must all match. An effective protocol (status "B")
        // asks for confirmation instead of failing.
        boolean haveEffectProtocol = false;
        Long protocolId = null;
        Long auditOrg = null;
        Long supplierId = null;
        Set<Long> prodIds = new HashSet<>(prodDynColl.size());
        for (DynamicObject prodDyn : prodDynColl) {
            //待上架或已上架方可下架
            if (!MallStatusEnum.SOLD.getVal().equals(prodDyn.getString("mallstatus")) &&
                    !MallStatusEnum.UNSOLD.getVal().equals(prodDyn.getString("mallstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对待上架/已上架的商品下架。",
                        "GoodsManageProdPoolList_42", "scm-pmm-formplugin", new Object[0]));
                return false;
            }
            //协议生效中，需要弹框确认要不要下架
            if ("B".equals(prodDyn.getString("protocolstatus"))) {
                haveEffectProtocol = true;
            }
            //商品校验分录上的协议，要一样
            if (protocolId != null && protocolId != prodDyn.getLong("protocol")) {
                //两条记录都有协议则为协议不同，否则为有协议与无协议混选
                if (protocolId != 0 && prodDyn.getLong("protocol") != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("批量选择的商品中协议不同，仅支持对同一个协议下的商品批量下架。",
                            "GoodsManageProdPoolList_27", "scm-pmm-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("选中数据中存在无协议的商品及有协议的商品，请分开走下架流程。", "GoodsManageProdPoolList_28", "scm-pmm-formplugin", new Object[0]));
                }
                return false;
            }
            // After the loop this holds the last row's protocol. Since every row had to match, it
            // equals the protocol of all rows, with 0 when there is none.
            protocolId = prodDyn.getLong("protocol");
            if (auditOrg != null && auditOrg != prodDyn.getLong("auditorg")) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持商品分录中审批组织相同的商品分录一起下架。",
                        "GoodsManageProdPoolList_30", "scm-pmm-formplugin", new Object[0]));
                return false;
            }
            auditOrg = prodDyn.getLong("auditorg");
            if (supplierId != null && supplierId != prodDyn.getLong("supplier")) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持批量选择同一个供应商的商品分录一起下架。",
                        "GoodsManageProdPoolList_31", "scm-pmm-formplugin", new Object[0]));
                return false;
            }
            supplierId = prodDyn.getLong("supplier");
            prodIds.add(prodDyn.getLong("id"));
        }
        //校验流程
        if (!checkProdOtherBill(protocolId, prodIds)) {
            return false;
        }
        // Returns false after showing the prompt so the caller cancels the operation. The download
        // then happens only through the DOWNLOAD_CONFIRM branch of confirmCallBack.
        if (haveEffectProtocol) {
            this.getView().showConfirm(ResManager.loadKDString("部分商品关联的协议生效中，确定要下架商品吗？下架后无法搜到商品",
                    "GoodsManageProdPoolList_15", "scm-pmm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DOWNLOAD_CONFIRM));
            return false;
        }
        return true;
    }

    /**
     * 校验商品是否存在待确认的变更单或待审批的下架申请单
     *
     * @param protocolId
     * @param prodIds
     * @return
     */
    private boolean checkProdOtherBill(Long protocolId, Set<Long> prodIds) {
        //存在待确认的商品变更单
        QFilter qFilter = new QFilter("prod", QCP.in, prodIds);
        // Any pmm_prodchange_manage bill in status "A" for these products is listed as a blocker.
        // The messages build up in one buffer with the request checks below.
        qFilter.and("cfmstatus", QCP.equals, "A");
        DynamicObjectCollection prodChangeManages = QueryServiceHelper.query("pmm_prodchange_manage",
                "billno,prod.number", qFilter.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject prodChangeManage : prodChangeManages) {
            String msg = ResManager.loadKDString("商品%1$s存在待确认的变更单：%2$s，不允许下架。",
                    "GoodsManageProdPoolList_25", "scm-pmm-formplugin", new Object[0]);
            sb.append(String.format(msg,
                    prodChangeManage.getString("prod.number"), prodChangeManage.getString("billno"))).append('\n');
        }

        //存在待审批的下架申请单
        QFilter qFilterRequest = new QFilter("entryentity.goods", QCP.in, prodIds);
        // Pending take-down requests are pmm_prodaudit bills with cfmstatus "A", biztype "2" and
        // the same protocol id. Protocol 0 therefore matches only requests stored with protocol id
        // 0.
        qFilterRequest.and("cfmstatus", QCP.equals, "A");
        qFilterRequest.and("biztype", "=", "2");
        qFilterRequest.and("protocolid", QCP.equals, protocolId);
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("pmm_prodaudit",
                "billno,entryentity.goods.id goods,entryentity.goods.number goodsnumber", qFilterRequest.toArray());
        for (DynamicObject prodRequest : prodRequests) {
            String msg = ResManager.loadKDString("商品%1$s存在待审批的下架申请单：%2$s，不允许下架。",
                    "GoodsManageProdPoolList_29", "scm-pmm-formplugin", new Object[0]);
            sb.append(String.format(msg,
                    prodRequest.getString("goodsnumber"), prodRequest.getString("billno"))).append('\n');
        }
        // All blockers from both queries are shown in one message, and the method fails if either
        // query found anything.
        if (sb.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("下架失败",
                    "GoodsManageProdPoolList_6", "scm-pmm-formplugin", new Object[0]),
                    sb.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }


    /**
     * "采购组织设置"事件
     */
    private void setOrgScopeOp() {
        // Runs after the "setorgscope" operation. The form opens only when the selection passes
        // checkRelateProtocolOpValid.
        DynamicObjectCollection prodDynColl = querySelectedProdDynColl();
        if (checkRelateProtocolOpValid(prodDynColl)) {    //校验可以打开采购组织设置页才继续
            jumpToOrgScopeSetting(prodDynColl);
        }
    }

    /**
     * 校验"采购组织设置"是否允许打开采购组织设置页
     *
     * @param prodDynColl
     * @return
     */
    private boolean checkRelateProtocolOpValid(DynamicObjectCollection prodDynColl) {
        // onlyOne becomes true when the first row is not SALE. With a single row, any status
        // except HIDE passes. With several rows, every row must be SALE: a non-SALE first row
        // fails on the second row, and a non-SALE later row fails at once.
        String protocolID = null;
        boolean onlyOne = false;
        for (DynamicObject prodDyn : prodDynColl) {
            String saleStatus = prodDyn.getString("salestatus");
            String protocol = prodDyn.getString("protocol");
            String prodPool = prodDyn.getString("prodpool");
            // 可售状态为隐藏的不允许操作
            if (SaleStatusEnum.HIDE.getVal().equals(saleStatus)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("仅支持对待上架/已上架的商品设置采购组织范围。",
                                "GoodsManageProdPoolList_14", "scm-pmm-formplugin", new Object[0]));
                return false;
            }
            if (!onlyOne) {
                if (!SaleStatusEnum.SALE.getVal().equals(saleStatus)) {
                    onlyOne = true;
                }
                // The first row's protocol string, or "-1" when it is null, becomes the reference
                // for the rows after it.
                if (protocolID == null) {
                    if (protocol == null) {
                        protocolID = "-1";
                    } else {
                        protocolID = protocol;
                    }
                } else {
                    if (onlyOne) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("仅支持对可售状态为可售的商品，进行批量组织范围及可售设置。",
                                        "GoodsManageProdPoolList_0", "scm-pmm-formplugin", new Object[0]));
                        return false;
                    } else if (StringUtils.isBlank(prodPool) && !"-1".equals(protocolID)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("仅支持对无协议商品或协议号相同的商品，进行组织范围及可售设置。",
                                        "GoodsManageProdPoolList_7", "scm-pmm-formplugin", new Object[0]));
                        return false;
                    } else if (StringUtils.isNotBlank(prodPool) && !protocolID.equals(protocol)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("仅支持对无协议商品或协议号相同的商品，进行组织范围及可售设置。",
                                        "GoodsManageProdPoolList_7", "scm-pmm-formplugin", new Object[0]));
                        return false;
                    }
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("仅支持对可售状态为可售的商品，进行批量组织范围及可售设置。",
                                "GoodsManageProdPoolList_0", "scm-pmm-formplugin", new Object[0]));
                return false;
            }
        }
        // Second pass over the rows. It rejects the same product appearing twice under one
        // protocol, and it rejects selections spanning more than one protocol/purchase-plan pair.
        List<String> goodsIdProtocols = new ArrayList<>(1024);
        List<String> protocolsPurPlanIds = new ArrayList<>(1024);
        for (DynamicObject prodDyn : prodDynColl) {
            String goodsId = prodDyn.getString("id");
            String protocol = prodDyn.getString("protocol");
            String purplanid = prodDyn.getString("purplanid");
            // Keys are plain string concatenations. For example, product "9" with protocol "55"
            // gives "955", and protocol "55" with plan "7" gives "557".
            String key = goodsId + protocol;
            String entryKey = protocol + purplanid;
            if (goodsIdProtocols.contains(key)) {
                this.getView().showTipNotification(ResManager.loadKDString("同一商品仅支持对不同协议进行采购组织设置。",
                        "GoodsManageProdPoolList_35", "scm-pmm-formplugin", new Object[0]));
                return false;
            }
            goodsIdProtocols.add(key);
            if (!protocolsPurPlanIds.contains(entryKey)) {
                protocolsPurPlanIds.add(entryKey);
            }
        }
        // More than one distinct protocol+plan key means the rows have different purchasing
        // scopes. For example "557" and "558" fail here.
        if (protocolsPurPlanIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选商品的采购组织范围不同，不允许批量设置。",
                    "GoodsManageProdPoolList_36", "scm-pmm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 跳转至采购组织范围选择页
     *
     * @param prodDynColl
     */
    private void jumpToOrgScopeSetting(DynamicObjectCollection prodDynColl) {
        // Sends every selected prod pool and goods id. The protocol entry, protocol and
        // differentarea values come from the first row only, which the earlier validation made
        // representative.
        List<Long> prodPoolIds = new ArrayList<>(prodDynColl.size());
        List<Long> goodsIds = new ArrayList<>(1024);
        for (DynamicObject dynamicObject : prodDynColl) {
            prodPoolIds.add(dynamicObject.getLong("prodpool"));
            goodsIds.add(dynamicObject.getLong("id"));
        }
        DynamicObject dynamicObject = prodDynColl.get(0);
        Map<String, Object> detailParamMap = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        detailParamMap.put("protocolentryid", dynamicObject.getLong("protocolentry"));
        detailParamMap.put("protocolid", dynamicObject.getLong("protocol"));
        detailParamMap.put("goodsid", goodsIds);
        detailParamMap.put("prodPoolIds", prodPoolIds);
        detailParamMap.put("status", "1");
        detailParamMap.put("differentarea", dynamicObject.getBoolean("differentarea"));
        showParameter.setFormId("pmm_orgscopesetting");
        showParameter.setCustomParams(detailParamMap);
        // The close callback names this class with ACTION_ORGSCPOESETTINE. When the modal closes,
        // closedCallBack refreshes the list.
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), ACTION_ORGSCPOESETTINE));
        showParameter.setCaption(ResManager.loadKDString("采购组织设置", "GoodsManageProdPoolList_34", "scm-pmm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * "关联协议"事件
     */
    private void relateProtocolOp() {
        // Queries by product id, so every entry of each selected product is included even if only
        // some entries were picked. Returns early on a failed consistency or permission check,
        // without touching the page cache.
        DynamicObjectCollection prodDynColl = queryProdDynCollByPKId();
        if (!relateProtocolConsistencyValid(prodDynColl)) {
            return;
        }
        if (!checkHasProtocolViewPermission()) {
            return;
        }
        Set<Long> prodIDSet = new HashSet<>(prodDynColl.size());
        List<Long> protocolIdList = new ArrayList<>(prodDynColl.size());
        boolean containNoProtocol = false;
        for (DynamicObject prodDyn : prodDynColl) {
            prodIDSet.add(prodDyn.getLong("id"));
            Long protocol = prodDyn.getLong("protocol");
            // Protocol id 0 marks an entry without a protocol. Such an entry triggers the
            // confirmation and is not added to the exclusion list.
            if (protocol == null || protocol == 0) {
                containNoProtocol = true;
            } else {
                protocolIdList.add(protocol);
            }
        }
        // 获取审批单中的协议id
        getProtocolQFilter(prodIDSet, protocolIdList);

        // 需要关联协议的商品id集合
        getPageCache().put(RELATE_PROTOCOL_OP_PROD_ID_SET, SerializationUtils.toJsonString(prodIDSet));
        // 需从协议F7中排除的协议id集合
        getPageCache().put("protocolIdList", SerializationUtils.toJsonString(protocolIdList));

        // With any no-protocol entry the user must confirm first, and the F7 opens from
        // confirmCallBack. Otherwise it opens at once. Both paths read the cache entries written
        // just above.
        if (containNoProtocol) {
            this.getView().showConfirm(
                    ResManager.loadKDString("该商品已设置为非协议商品，关联协议则更新价格及适用组织范围，确认要关联吗？",
                            "GoodsManageProdPoolList_43", "scm-pmm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(RELATE_PROTOCOL_CONFIRM));
        } else {
            openProtocolF7();
        }
    }

    /**
     * "关联协议"一致性校验
     *
     * @param prodDynArray
     * @return
     */
    private boolean relateProtocolConsistencyValid(DynamicObjectCollection prodDynArray) {
        //供应商一致性检验
        Long supplierId = null;
        // Every selected product must be audited and share one supplier. The supplier id is cached
        // as a string because openProtocolF7 filters the F7 by it later.
        for (DynamicObject prodDyn : prodDynArray) {
            if (!BillStatusEnum.AUDIT.getVal().equals(prodDyn.getString("status"))) {
                this.getView().showTipNotification(ResManager.loadKDString("商品还未审核，不允许关联商城协议。",
                        "GoodsManageProdPoolList_44", "scm-pmm-formplugin", new Object[0]));
                return false;
            }
            long prodSupplierId = prodDyn.getLong("supplier");
            if (supplierId == null) {
                supplierId = prodSupplierId;
            } else if (supplierId != prodSupplierId) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("仅支持对同一个供应商的商品进行关联商城协议。",
                                "GoodsManageProdPoolList_13", "scm-pmm-formplugin", new Object[0]));
                return false;
            }
        }
        getPageCache().put("supplierId", String.valueOf(supplierId));

        return true;
    }

    /**
     * 商品所在审批单(cfmstatus为E或A)关联的协议id，不出现在协议F7页面上
     *
     * @param prodIDSet
     * @param protocolIdList
     */
    private void getProtocolQFilter(Set<Long> prodIDSet, List<Long> protocolIdList) {
        // Appends the protocolid of every pmm_prodaudit bill for these goods whose cfmstatus is E
        // or A. Duplicates may be added, which does not change the later not_in filter.
        QFilter qFilter = new QFilter("entryentity.goods", QCP.in, prodIDSet);
        qFilter.and(new QFilter("cfmstatus", QCP.equals, "E").or(new QFilter("cfmstatus", QCP.equals, "A")));
        DynamicObjectCollection prodAudits = QueryServiceHelper.query("pmm_prodaudit", "protocolid", qFilter.toArray());
        prodAudits.forEach(prodAudit -> protocolIdList.add(prodAudit.getLong("protocolid")));
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Both callbacks act only on a Yes result. Cancel or close leaves nothing changed and
        // nothing opened.
        if (RELATE_PROTOCOL_CONFIRM.equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            openProtocolF7();
        }
        if (DOWNLOAD_CONFIRM.equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            // Re-queries the current list selection and runs the same version branch as
            // downloadOp, since the rows checked earlier are not kept.
            DynamicObjectCollection prodDynColl = querySelectedProdDynColl();
            if (MalOrderUtil.getDefaultMalVersion()) {
                downloadToProdRequest(prodDynColl);
            } else {
                if (downloadProdPool(prodDynColl)) {
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("下架成功", "GoodsManageProdPoolList_16", "scm-pmm-formplugin", new Object[0]));
                }
            }
        }
    }

    private void openProtocolF7() {
        // Depends on relateProtocolConsistencyValid having cached "supplierId" earlier in this
        // page.
        String supplierId = getPageCache().get("supplierId");
        // Offers only this supplier's protocols (partyb) with protocolstatus A or B, confirmstatus
        // C or A, and entryentity1 null.
        QFilter protocolQFilter = new QFilter("partyb", QCP.equals, Long.valueOf(supplierId));
        protocolQFilter.and(new QFilter("protocolstatus", QCP.equals, "A").or("protocolstatus", QCP.equals, "B"));
        protocolQFilter.and(new QFilter("confirmstatus", QCP.equals, "C")
                .or(new QFilter("confirmstatus", QCP.equals, "A")));
        protocolQFilter.and(new QFilter("entryentity1", QCP.equals, null));
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, null, "pmm_protocol", "47150e89000000ac");
        // Users without all-org permission on pmm_protocol see only protocols of their permitted
        // orgs. The permission item is the same one checkHasProtocolViewPermission tests.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            protocolQFilter.and(new QFilter("org", QCP.in, permOrgs));
        }
        String protocolIdListJson = getPageCache().get("protocolIdList");
        // Excludes the protocols collected by relateProtocolOp. A blank cache entry adds no
        // exclusion.
        if (StringUtils.isNotBlank(protocolIdListJson)) {
            List<Long> protocolIdList = SerializationUtils.fromJsonString(protocolIdListJson, List.class);
            protocolQFilter.and(new QFilter("id", QCP.not_in, protocolIdList));
        }

        ListShowParameter listShowParameter = new ListShowParameter();
        // Opens as a single-select lookup on bos_listf7 over pmm_protocol_bd, modal at 960x580 px.
        // On close, this plugin receives OPEN_PROTOCOL_F7_CALL_BACK.
        listShowParameter.setLookUp(true);
        listShowParameter.getListFilterParameter().setFilter(protocolQFilter);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("pmm_protocol_bd");
        listShowParameter.setCaption(ResManager.loadKDString("商城协议", "GoodsManageProdPoolList_2", "scm-pmm-formplugin",
                new Object[0]));
        // 设置弹窗宽高
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this,
                OPEN_PROTOCOL_F7_CALL_BACK));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The two action ids are tested separately. Protocol selection goes through
        // protocolF7CallBack, which refreshes the list itself, and org scope setting only
        // refreshes.
        if (StringUtils.equals(actionId, OPEN_PROTOCOL_F7_CALL_BACK)) {
            protocolF7CallBack(closedCallBackEvent);
        }
        if (StringUtils.equals(actionId, ACTION_ORGSCPOESETTINE)) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * 弹出的商城协议列表关闭处理事件
     *
     * @param closedCallBackEvent
     */
    private void protocolF7CallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the F7 closed without a choice. Nothing is related, but the list
        // still refreshes.
        if (returnData != null) {
            Set<Long> relateProtocolOpProdIdSet = SerializationUtils.fromJsonString(getPageCache().get(RELATE_PROTOCOL_OP_PROD_ID_SET), Set.class);
            Object primaryKeyValue = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            // Uses the first selected protocol. The query returns one row per protocol entry org,
            // so the header fields are read from row 0 and the org ids are gathered from all rows.
            DynamicObjectCollection pmmProtocolDynColl = QueryServiceHelper.query("pmm_protocol",
                    "id,org,purmode,protocolstatus,isgoodvisible,effectdate,invaliddate,entryentity.orgname.id orgname",
                    new QFilter[]{new QFilter("id", QCP.equals, primaryKeyValue)});

            Set<Long> protocolOrgSet = new HashSet<>(pmmProtocolDynColl.size());
            for (DynamicObject dynamicObject : pmmProtocolDynColl) {
                protocolOrgSet.add(dynamicObject.getLong("orgname"));
            }
            // Loads every existing prod pool of the cached products. The overlap check must
            // consider each protocol they already belong to.
            DynamicObject[] prodPoolDynArray = BusinessDataServiceHelper.load("pmm_prodpool",
                    "id,protocol,goods,isgoodvisible,entryentity.orgname",
                    new QFilter[]{new QFilter("goods", QCP.in, relateProtocolOpProdIdSet)});
            // On overlap the tip has already been shown, and the method returns without refreshing
            // the list.
            if (!checkOrgIntersection(prodPoolDynArray, pmmProtocolDynColl.get(0), protocolOrgSet)) {
                return;
            }
            addNewProdPool(pmmProtocolDynColl);
        }
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 校验与原协议是否重叠
     *
     * @param prodPoolDynArray
     * @param pmmProtocolDyn
     * @param protocolOrgSet
     * @return
     */
    private boolean checkOrgIntersection(DynamicObject[] prodPoolDynArray, DynamicObject pmmProtocolDyn, Set<Long> protocolOrgSet) {
        // Only existing pools whose protocol status is not C or D are compared. Overlapping dates
        // alone are not enough: either side must be visible to all orgs, or the two org sets must
        // share an id.
        for (DynamicObject prodPoolDyn : prodPoolDynArray) {
            //有协议,协议状态不为C/D,且有可能产生交叉
            DynamicObject protocol = prodPoolDyn.getDynamicObject("protocol");
            if (protocol != null && !"C".equals(protocol.getString("protocolstatus"))
                    && !"D".equals(protocol.getString("protocolstatus"))) {
                if (checkProtocolDateIntersection(protocol, pmmProtocolDyn)) {
                    if (prodPoolDyn.getBoolean("isgoodvisible") || pmmProtocolDyn.getBoolean("isgoodvisible")) {    //全组织可见
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "关联新协议的适用组织范围与原协议有交叉，无法关联，请查明原因后重试。",
                                "GoodsManageProdPoolList_3", "scm-pmm-formplugin", new Object[0]));
                        return false;
                    } else {
                        DynamicObjectCollection entryEntity = prodPoolDyn.getDynamicObjectCollection("entryentity");
                        Set<Long> poolOrgSet = new HashSet<>(entryEntity.size());
                        for (DynamicObject dynamicObject : entryEntity) {
                            // Builds the pool's org id set from its entry rows so that each
                            // protocol org is tested with contains.
                            poolOrgSet.add(dynamicObject.getDynamicObject("orgname").getLong("id"));
                        }
                        for (Long protocolOrgId : protocolOrgSet) {
                            if (poolOrgSet.contains(protocolOrgId)) {
                                this.getView().showTipNotification(ResManager.loadKDString(
                                        "关联新协议的适用组织范围与原协议有交叉，无法关联，请查明原因后重试。",
                                        "GoodsManageProdPoolList_3", "scm-pmm-formplugin", new Object[0]));
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 校验协议时间是否有交叉
     *
     * @param protocol       -- 商品池中的原协议
     * @param pmmProtocolDyn -- 新关联的协议
     * @return
     */
    private boolean checkProtocolDateIntersection(DynamicObject protocol, DynamicObject pmmProtocolDyn) {
        // Each protocol's range runs from effectdate to invaliddate, and a null invaliddate means
        // the protocol has no end.
        Date oldEffectDate = protocol.getDate("effectdate");
        Date oldInvalidDate = protocol.getDate("invaliddate");
        Date newEffectDate = pmmProtocolDyn.getDate("effectdate");
        Date newInvalidDate = pmmProtocolDyn.getDate("invaliddate");

        // 两个协议都是长期协议
        if (oldInvalidDate == null && newInvalidDate == null) {
            // Two open-ended protocols always overlap, whatever their start dates.
            return true;
        }
        // 原协议是长期协议
        if (oldInvalidDate == null && newInvalidDate.after(oldEffectDate)) {
            return true;
        }
        // 新关联的协议是长期协议
        if (newInvalidDate == null && oldInvalidDate.after(newEffectDate)) {
            return true;
        }
        // 两个协议都不是长期协议，判断生效时间和失效时间的交叉情况
        if (oldInvalidDate != null && newInvalidDate != null) {
            // Both bounded, with inclusive ends: the new start inside the old range, the new end
            // inside it, or the new range covering it. For example, old days 10–20 and new days
            // 15–30 overlap through the first test, and new days 21–30 match none.
            return (newEffectDate.compareTo(oldEffectDate) >= 0 && newEffectDate.compareTo(oldInvalidDate) <= 0)
                    || (newInvalidDate.compareTo(oldEffectDate) >= 0 && newInvalidDate.compareTo(oldInvalidDate) <= 0)
                    || (newEffectDate.compareTo(oldEffectDate) <= 0 && newInvalidDate.compareTo(oldInvalidDate) >= 0);
        }
        // Reached when exactly one protocol is open-ended and its start does not come before the
        // other's end.
        return false;
    }

    /**
     * 添加新的协议商品池
     *
     * @param pmmProtocolDynColl
     */
    private void addNewProdPool(DynamicObjectCollection pmmProtocolDynColl) {
        // Reads the list's current selection again, at header level, when the F7 closes. It does
        // not use the cached product id set.
        DynamicObjectCollection prodDynArray = querySelectedProdDynCollWithNoEntry();
        long userMainOrgId = UserServiceHelper.getUserMainOrgId(UserServiceHelper.getCurrentUserId());
        List<Long> orgIdList = new ArrayList<>(pmmProtocolDynColl.size());
        // Every new pool gets the full org list of the chosen protocol, one org per protocol entry
        // row.
        pmmProtocolDynColl.forEach(pmmProtocolDyn -> orgIdList.add(pmmProtocolDyn.getLong("orgname")));
        Set<ProdPool> prodPools = new HashSet<>(prodDynArray.size());
        for (DynamicObject prodDyn : prodDynArray) {
            ProdPool prodPool = new ProdPool();
            prodPool.setTaxPrice(prodDyn.getBigDecimal("taxprice"));
            prodPool.setTaxRateID(prodDyn.getLong("taxrateid"));
            prodPool.setTaxRate(prodDyn.getBigDecimal("taxrate"));
            prodPool.setPrice(prodDyn.getBigDecimal("price"));
            // Price and tax values come from the product. The creating org is the current user's
            // main org. The audit org, dates, purchase mode, visibility, protocol id and status
            // come from the chosen protocol's header.
            prodPool.setCreateOrgID(userMainOrgId);
            prodPool.setAuditOrgID(pmmProtocolDynColl.get(0).getLong("org"));
            prodPool.setPlatform("1");
            prodPool.setUnit(prodDyn.getLong("unit"));
            prodPool.setName(prodDyn.getString("name"));
            prodPool.setProductId(prodDyn.getLong("id"));
            prodPool.setEffectDate(pmmProtocolDynColl.get(0).getDate("effectdate"));
            prodPool.setInvalidDate(pmmProtocolDynColl.get(0).getDate("invaliddate"));
            prodPool.setCentralPurType(pmmProtocolDynColl.get(0).getString("purmode"));
            prodPool.setIsGoodVisible(pmmProtocolDynColl.get(0).getBoolean("isgoodvisible"));
            prodPool.setProtocolId(pmmProtocolDynColl.get(0).getLong("id"));
            prodPool.setProtocolStatus(pmmProtocolDynColl.get(0).getString("protocolstatus"));
            prodPool.setOrgIdList(orgIdList);
            prodPools.add(prodPool);
        }
        ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
        // New pools are created first and the returned objects are then passed to auditProdPool,
        // so creation must succeed before anything is audited.
        List<DynamicObject> prodPoolDynList = prodPoolCommandService.addNewProdPoolByProtocol(prodPools);
        prodPoolCommandService.auditProdPool(prodPoolDynList);
    }

    /**
     * 获取已选商品的选单列表
     *
     * @return
     */
    private DynamicObjectCollection querySelectedProdDynColl() {
        IListView listview = (IListView) this.getView();
        // 获取已选中的商品
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        // An empty selection returns an empty collection, which callers such as downloadOp treat
        // as "nothing selected".
        if (selectCol.isEmpty()) {
            return new DynamicObjectCollection();
        }
        Object[] entryPrimaryKeyValues = selectCol.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
        // When entry keys are present and the first is non-null, only those protocol entries are
        // queried. Otherwise all entries of the selected products are used.
        if (selectCol.getEntryPrimaryKeyValues().length > 0 && selectCol.getEntryPrimaryKeyValues()[0] != null) {
            entryPrimaryKeyValues = selectCol.getEntryPrimaryKeyValues();
            qFilter = new QFilter("protocolentry.id", "in", entryPrimaryKeyValues);
        }
        // Aliases such as protocol, prodpool, salestatus, mallstatus, auditorg, protocolentry,
        // purplanid and differentarea are the names the download and org-scope checks read.
        DynamicObjectCollection prodDynColl = QueryServiceHelper.query("pmm_prodmanage",
                "id,unit,status,taxprice,taxrateid,taxrate,price,supplier,protocolentry.protocol.id protocol," +
                        "protocolentry.protocol.differentarea differentarea,"
                        + "protocolentry.protocol.protocolstatus protocolstatus,"
                        + "protocolentry.prodpool.id prodpool,"
                        + "protocolentry.prodpool.salestatus salestatus,"
                        + "protocolentry.prodpool.mallstatus mallstatus,"
                        + "protocolentry.prodpool.auditorg auditorg,protocolentry.prodpool.protocolentry protocolentry,"
                        + "protocolentry.prodpool.protocolentry.purplanid purplanid",
                qFilter.toArray());
        return prodDynColl;
    }

    private DynamicObjectCollection queryProdDynCollByPKId() {
        IListView listview = (IListView) this.getView();
        // 获取已选中的商品
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
        // Filters by product id only, so it returns every protocol entry of each selected product
        // even when specific entries were selected in the list.
        DynamicObjectCollection prodDynColl = QueryServiceHelper.query("pmm_prodmanage",
                "id,unit,status,taxprice,taxrateid,taxrate,price,supplier,protocolentry.protocol.id protocol,"
                        + "protocolentry.protocol.protocolstatus protocolstatus,"
                        + "protocolentry.prodpool.id prodpool,"
                        + "protocolentry.prodpool.salestatus salestatus,"
                        + "protocolentry.prodpool.mallstatus mallstatus",
                new QFilter[]{new QFilter("id", QCP.in, primaryKeyValues)});
        return prodDynColl;
    }

    private DynamicObjectCollection querySelectedProdDynCollWithNoEntry() {
        IListView listview = (IListView) this.getView();
        // 获取已选中的商品
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
        // No entry fields are selected, so each selected product yields a single header row.
        // addNewProdPool builds one prod pool per row.
        DynamicObjectCollection prodDynColl = QueryServiceHelper.query("pmm_prodmanage",
                "id,name,unit,isprotocolprod,status,taxprice,taxrateid,taxrate,price",
                new QFilter[]{new QFilter("id", QCP.in, primaryKeyValues)});
        return prodDynColl;
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList list = (BillList) this.getView().getControl("billlistap");
        // Reads the entry key of the currently selected row. The protocol is looked up through
        // that protocol entry.
        Object entryPrimaryKeyValue = list.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();

        // 协议名称
        if ("protocol_protocolname".equals(fieldName)) {
            args.setCancel(true);
            DynamicObject prodDynColl = QueryServiceHelper.queryOne("pmm_prodmanage", "protocolentry.id,protocolentry.protocol protocol",
                    new QFilter[]{new QFilter("protocolentry.id", QCP.equals, entryPrimaryKeyValue)});
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pmm_protocol");
            showParameter.setPkId(prodDynColl.getLong("protocol"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(showParameter);
        }
    }


    /**
     * 校验执行"关联协议"操作的用户是否有商城协议列表查看的权限
     *
     * @return
     */
    private boolean checkHasProtocolViewPermission() {
        // Checks the current user against pmm_protocol in the "pmm" app with the same permission
        // item used to filter the protocol F7. Without it an error is shown and relateProtocolOp
        // stops before caching anything.
        String appId = AppMetadataCache.getAppInfo("pmm").getId();
        boolean hasPermResult = PermissionServiceHelper.checkPermission(
                Long.valueOf(UserServiceHelper.getCurrentUserId()), appId, "pmm_protocol", "47150e89000000ac");
        if (!hasPermResult) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“协议签订”的“查询”权限，请联系管理员。",
                    "GoodsManageProdPoolList_23", "scm-pmm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
