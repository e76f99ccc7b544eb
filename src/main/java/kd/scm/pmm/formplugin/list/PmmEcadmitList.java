/*
 * Handles the open, shut and view-result operations on one selected e-commerce admission record,
 * plus an updateshop toolbar item that upgrades JD shopping cart data. beforeDoOperation checks
 * the selection and the licence first, and afterDoOperation acts only once the operation has
 * succeeded. When a yes/no dialog is needed, the row id is put in the page cache under open_id or
 * shut_id and read back in confirmCallBack. Opening shows a modal pmm_ecopen page whose close
 * refreshes the list. Shutting runs in a transaction that marks the record closed, runs download
 * on the platform's mall goods statuses and invalidates its API set entries.
 */
package kd.scm.pmm.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.MalStatusEnum;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;

/**
 * Implements IConfirmCallBack so that answers to the open_continue and shut_confirm dialogs arrive
 * in confirmCallBack.
 */
public class PmmEcadmitList extends AbstractListPlugin implements IConfirmCallBack {



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When the default mall version flag is false, the tblopen and viewresult items are hidden
        // again after each data bind.
        if(!MalOrderUtil.getDefaultMalVersion()){
           getView().setVisible(false,new String[]{"tblopen"});
           getView().setVisible(false,new String[]{"viewresult"});
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch(evt.getItemKey()){
            // Repoints JD cart lines at mall goods: each cart remark is treated as a goods number
            // and matched in pbd_mallgoods. Any missing product copies are created, and then the
            // cart's goods reference is rewritten.
            case "updateshop":
                QFilter qFilter = new QFilter("goodsource", "=",EcPlatformEnum.ECPLATFORM_JD.getVal());
                DynamicObjectCollection queryMal = QueryServiceHelper.query("mal_shopcartbill", "remark", new QFilter[]{qFilter});
                // No JD cart lines means there is nothing to upgrade, so the method returns
                // without the success notice.
                if(queryMal.size() == 0){
                    return;
                }
                List<Object> listMal = new ArrayList<>(queryMal.size());
                for (DynamicObject dyn : queryMal) {
                    listMal.add(dyn.get("remark"));
                }
                DynamicObjectCollection queryMalId = QueryServiceHelper.query("pbd_mallgoods", "id,number",
                        new QFilter[]{new QFilter("number", "in", listMal)});
                List<Long> listMalId = new ArrayList<>(queryMalId.size());
                // Maps goods number to goods id, used later to set goods_id; e.g. a remark 100012
                // found as number 100012 with id 55 gives the entry 100012 -> 55.
                Map<Object,Object> map = new HashMap<>(queryMalId.size());
                for (DynamicObject dyn : queryMalId) {
                    listMalId.add(dyn.getLong("id"));
                    map.put(dyn.get("number"),dyn.get("id"));
                }
                // One query per goods id. Only ids with no pmm_prodmanage row of the same id get a
                // copy, which works because saveEcProdToSelfProd reuses the mall goods id as the
                // product id.
                for (int i = 0; i < listMalId.size(); i++) {
                    DynamicObjectCollection query = QueryServiceHelper.query("pmm_prodmanage", "id",
                            new QFilter[]{new QFilter("id", "=",listMalId.get(i))});
                    if(query.size() <= 0){
                        saveEcProdToSelfProd(listMalId.get(i));
                    }
                }
                // Loads by remark rather than by goodsource, so any cart bill whose remark equals
                // one of the JD remarks is included. Bills whose remark matched no goods number
                // are saved unchanged.
                DynamicObject[] cartBills = BusinessDataServiceHelper.load("mal_shopcartbill", "goods.id,remark", new QFilter[]{new QFilter("remark", "in", listMal)});
                for (DynamicObject dyn : cartBills) {
                    Object sku = dyn.get("remark");
                    if(map.containsKey(sku)){
                        dyn.set("goods_id",map.get(sku));
                    }
                }
                SaveServiceHelper.save(cartBills);
                getView().showSuccessNotification(ResManager.loadKDString("数据已完成升级", "PmmEcadmitList_0", "scm-pmm-formplugin", new Object[0]));
                break;
        }
    }

    /**
     * Copies one audited, enabled mall goods record into pmm_prodmanage under the same id.
     * Supplier, standard, unit and currency are derived from the goods' source via MalOrderUtil;
     * origin, status, enable, mall status and a zero tax price are fixed values.
     */
    private void saveEcProdToSelfProd(Long pkId) {
        List<QFilter> filters = new ArrayList(3);
        filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getVal()));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("id","=",pkId));
        String selectFields = "id,number,name,mainpic,source,model,group,unitid,brandid";
        DynamicObject ecGoods = QueryServiceHelper.queryOne("pbd_mallgoods", selectFields, filters.toArray(new QFilter[0]));
        // goods that are not audited or not enabled are not copied
        if (ecGoods == null) {
            return;
        }
        String source = ecGoods.getString("source");
        DynamicObject prod = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
        // Reusing the mall goods id is what lets the existence check in the updateshop loop skip
        // this goods on later runs.
        prod.set("id",ecGoods.get("id"));
        prod.set("number", ecGoods.getString("number"));
        prod.set("name", ecGoods.getString("name"));
        prod.set("thumbnail", ecGoods.getString("mainpic"));
        prod.set("supplier", MalOrderUtil.getEcSupplierId(source)
                );
        prod.set("standard_id", MalOrderUtil.getDefualtStandard(source));
        prod.set("unit_id", MalOrderUtil.getEcUnitId(source));
        prod.set("curr_id", MalOrderUtil.getEcCurrencyId(source));
        prod.set("category_id", ecGoods.getLong("group"));
        prod.set("origin", "1");
        prod.set("status", "C");
        prod.set("enable", "1");
        prod.set("source", source);
        prod.set("mallStatus", MalStatusEnum.B.getVal());
        prod.set("taxprice", BigDecimal.ZERO);
        prod.set("brand_id", ecGoods.getLong("brandid"));
        SaveServiceHelper.save(new DynamicObject[]{prod});
    }


    /**
     * Cancels open, shut and viewresult unless exactly one row is selected: an empty selection
     * cancels silently, while more than one row also shows a tip.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String key = ((AbstractOperate) args.getSource()).getOperateKey();
        final ListSelectedRowCollection slCollection = ((IListView) this.getView()).getSelectedRows();
        if ("open".equals(key) || "shut".equals(key) || "viewresult".equals(key)) {
            if (slCollection.size() == 0) {
                args.setCancel(true);
                return;
            }
            if (slCollection.getPrimaryKeyValues().length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一行数据", "PmmEcadmitList_1", "scm-pmm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if ("open".equals(key)) {
                Map<String, Object> checkResult = FeatureCheckUtil.checkMalJdFeature();
                // Open is blocked only when the JD feature check returns a non-empty map whose
                // hasLicense is false; its licenseMsg is then shown. An empty result lets open
                // proceed.
                if (!CollectionUtils.isEmpty(checkResult) && !(Boolean)checkResult.get("hasLicense")) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(String.valueOf(checkResult.get("licenseMsg")));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String key = args.getOperateKey();
        // Acts only when a result exists and reports success; the first selected row is used
        // because beforeDoOperation already required exactly one.
        if (null != args.getOperationResult() && args.getOperationResult().isSuccess()) {
            final ListSelectedRowCollection slCollection = ((IListView) this.getView()).getSelectedRows();
            if ("open".equals(key) || "shut".equals(key) || "viewresult".equals(key)) {
                final Long id = (Long) slCollection.get(0).getPrimaryKeyValue();
                switch (key) {
                    case "open":
                        // An openstatus of 4 on this record, which the confirm text describes as
                        // still initializing, leads to a yes/no prompt before handleOpen.
                        // Otherwise the open page is shown directly.
                        final QFilter filter = new QFilter("id", "=", id).and(new QFilter("openstatus", "=", "4"));
                        if (QueryServiceHelper.exists("pmm_ecadmit", new QFilter[]{filter})) {
                            final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("open_continue");
                            final String confirmTip = ResManager.loadKDString("该电商正在初始化中，是否继续开通？", "PmmEcadmitList_6", "scm-pmm-formplugin", new Object[0]);
                            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                            // The dialog does not carry the id, so it is cached for
                            // confirmCallBack to open the same record after a Yes.
                            this.getPageCache().put("open_id", Parser.toString(id));
                            break;
                        }
                        else {
                            this.handleOpen(id);
                            break;
                        }
                    case "shut":
                        // ec_product_op is parsed with Boolean.parseBoolean, so only a
                        // case-insensitive "true" leads to the confirm dialog. Any other value,
                        // including null, shuts at once.
                        final String ecProductOpStr = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "ec_product_op");
                        final boolean ecProductOp = Boolean.parseBoolean(ecProductOpStr);
                        if (!ecProductOp) {
                            this.shut(id);
                            break;
                        }
                        else {
                            final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("shut_confirm");
                            final String confirmTip = ResManager.loadKDString("启用电商商品运营情况下，停用电商会同时将企业端商品也全部下架。再次开通时，按照商品的最新一次上下架状态自动更新企业端商品状态。确定要停用吗？", "PmmEcadmitList_7", "scm-pmm-formplugin", new Object[0]);
                            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                            // Cached so that confirmCallBack can shut this same record after a
                            // Yes.
                            this.getPageCache().put("shut_id", Parser.toString(id));
                            break;
                        }
                    case "viewresult":
                        this.showResult(id);
                        break;
                }
            }
        }
    }

    /**
     * Runs shutImpower inside a required transaction, and refreshes the list in finally whether
     * the shut succeeds or not.
     */
    private void shut(final Long id) {
        try (final TXHandle handle = TX.required()) {
            this.shutImpower(id, handle);
        }
        finally {
            this.getView().invokeOperation("refresh");
        }
    }

    private void showResult(final Long id) {
        // Ordered by modifytime descending, so row 0 is the most recently modified initialization
        // result for this admission record.
        final DynamicObjectCollection dyoCol = QueryServiceHelper.query("pmm_initresult", "id,emalauth", new QFilter[] { new QFilter("emalauth", "=", id) }, "modifytime desc");
        if (CollectionUtils.isEmpty(dyoCol)) {
            this.getView().showTipNotification(ResManager.loadKDString("未查询到初始化结果信息", "PmmEcadmitList_5", "scm-pmm-formplugin", new Object[0]));
            return;
        }
        final BillShowParameter param = BillFormUtil.assembleShowBillFormParam("pmm_initresult", ShowType.MainNewTabPage, OperationStatus.VIEW, dyoCol.get(0).getLong("id"), null, null);
        this.getView().showForm(param);
    }

    /**
     * When the modify item is clicked, the selected record's status is set to A and saved at
     * before-click time.
     */
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        if ("modify".equals(evt.getOperationKey())) {
            this.modifyJd();
        }
    }

    private void modifyJd() {
        final ListSelectedRowCollection slCollection = ((IListView) this.getView()).getSelectedRows();
        // Does nothing unless exactly one row is selected.
        if (slCollection.size() > 1 || slCollection.size() == 0) {
            return;
        }
        final Long id = (Long)slCollection.get(0).getPrimaryKeyValue();
        final DynamicObject dyn = BusinessDataServiceHelper.loadSingle("pmm_ecadmit", "status", new QFilter[] { new QFilter("id", "=", id) });
        if (null != dyn) {
            dyn.set("status", "A");
            SaveServiceHelper.save(new DynamicObject[] { dyn });
        }
    }


    /**
     * Copies the record's platform credentials, invoicing, currency, unit, supplier and mall
     * account fields into a parameter map and opens pmm_ecopen modally with it. The close callback
     * id "open" makes closedCallBack refresh the list; if the record is not found, nothing is
     * shown.
     */
    private void handleOpen(final Long id) {
        final DynamicObject dyo = QueryServiceHelper.queryOne("pmm_ecadmit", "platform, openstatus,client_id,client_secret,invoiceorgcode,currency,mesureunits,malsupplier,emalemail,invoicetype,paytype,entryentity.companyorg,entryentity.mallaccount,entryentity.mallpwd,skunum,initconfig", new QFilter[] { new QFilter("id", "=", id) });
        if (dyo == null) {
            return;
        }
        final Map<String, Object> params = new HashMap<String, Object>(8);
        params.put("platform", dyo.getString("platform"));
        params.put("clientid", dyo.getString("client_id"));
        params.put("clientsecret", dyo.getString("client_secret"));
        params.put("invoiceorgcode", dyo.getString("invoiceorgcode"));
        params.put("id", id);
        params.put("currency", dyo.getString("currency"));
        params.put("mesureunits", dyo.getString("mesureunits"));
        params.put("malsupplier", dyo.getString("malsupplier"));
        params.put("emalemail", dyo.getString("emalemail"));
        params.put("invoicetype", dyo.getString("invoicetype"));
        params.put("paytype", dyo.getString("paytype"));
        params.put("companyorg", dyo.getString("entryentity.companyorg"));
        params.put("mallaccount", dyo.getString("entryentity.mallaccount"));
        params.put("mallpwd", dyo.getString("entryentity.mallpwd"));
        params.put("skunum", dyo.getString("skunum"));
        params.put("config", dyo.getLong("initconfig"));
        // ignoreExcetions is forwarded from this list's own custom show parameters only when it is
        // non-blank.
        final String ignoreExceptions = Parser.toString(this.getView().getFormShowParameter().getCustomParams().get("ignoreExcetions"));
        if (StringUtils.isNotBlank(ignoreExceptions)) {
            params.put("ignoreExcetions", ignoreExceptions);
        }
        OpenFormUtil.openDynamicPage(this.getView(), "pmm_ecopen", ShowType.Modal, params, new CloseCallBack(this, "open"));
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        final String actionId = event.getActionId();
        // Closing either the open page or a runningtask page refreshes the list; other action ids
        // are ignored.
        if (actionId.equals("open") || actionId.equals("runningtask")) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer acts; the id is the one written to the page cache in afterDoOperation.
        if (StringUtils.equals("open_continue", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.handleOpen(Parser.toLong(this.getView().getPageCache().get("open_id")));
        }
        if (StringUtils.equals("shut_confirm", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.shut(Parser.toLong(this.getView().getPageCache().get("shut_id")));
        }
    }

    /**
     * Sets the record's openstatus to 3. It then runs download, with isStrict false and ishasright
     * true, on every pbd_mallgoods_status row whose goods source equals the platform, and sets
     * valid to 0 on each API set entry of that platform. Any exception marks the transaction for
     * rollback and shows a failure notice instead of propagating.
     */
    private void shutImpower(final Long id, final TXHandle handle) {
        try {
            final DynamicObject[] load = BusinessDataServiceHelper.load("pmm_ecadmit", "id,name,platform,openstatus,enable", new QFilter[] { new QFilter("id", "=", id) });
            String source = null;
            // source keeps the platform of the last loaded record; with the id filter at most one
            // record is loaded.
            for (final DynamicObject dyn : load) {
                source = dyn.getString("platform");
                dyn.set("openstatus", "3");
            }
            SaveServiceHelper.save(load);
            final DynamicObjectCollection queryMal = QueryServiceHelper.query("pbd_mallgoods_status", "id", new QFilter[] { new QFilter("mallgoods.source", "=", source) });
            final List<Long> idList = new ArrayList<Long>(queryMal.size());
            // The download operation runs only when at least one status row matches the platform.
            if (queryMal.size() > 0) {
                for (final DynamicObject dyn2 : queryMal) {
                    idList.add(dyn2.getLong("id"));
                }
                final OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("isStrict", "false");
                operateOption.setVariableValue("ishasright", String.valueOf(true));
                CommonUtil.check(OperationServiceHelper.executeOperate("download", "pbd_mallgoods_status", idList.toArray(), operateOption));
            }
            final DynamicObject[] loadApiset = BusinessDataServiceHelper.load("pbd_extsys_apiset", "id,entryentity,entryentity.valid,entryentity.systype", new QFilter[] { new QFilter("entryentity.systype", "=", source) });
            if (loadApiset.length > 0) {
                for (final DynamicObject dyn2 : loadApiset) {
                    final DynamicObjectCollection entryentity = (DynamicObjectCollection)dyn2.get("entryentity");
                    for (final DynamicObject obj : entryentity) {
                        // The query returns bills having any entry of this systype, so entries are
                        // filtered again here and other platforms' entries stay valid.
                        if (StringUtils.equals(obj.getString("systype"), source)) {
                            obj.set("valid", Integer.valueOf(0));
                        }
                    }
                }
                SaveServiceHelper.save(loadApiset);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("商城外部接口关闭成功", "PmmEcadmitList_3", "scm-pmm-formplugin", new Object[0]));
        }
        catch (Exception e) {
            // Rollback undoes the saves made within this transaction; the caller's finally still
            // refreshes the list.
            handle.markRollback();
            this.getView().showErrorNotification(ResManager.loadKDString("商城外部接口关闭失败", "PmmEcadmitList_4", "scm-pmm-formplugin", new Object[0]));
        }
    }
}
