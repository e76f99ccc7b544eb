/*
 * Drives the edit form of a product listing/delisting audit bill whose entry rows each hold a
 * goods item, its class, prices and the protocol entry it came from. Field changes and imports
 * fill each row from the product pool and the product record. F7 pickers narrow the selectable
 * goods, orgs and protocols by supplier, protocol, pending bills and org overlap between
 * protocols, and quick-create builds new goods from the protocol materials on selected rows.
 * Entering results passes beforeItemClick only at status "A", then runs in afterDoOperation when
 * no workflow holds the bill. The page cache key "index" carries row indexes from showGoodClass to
 * quickCreateGoods, so the first must run before the second.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BaseDataViewDetailUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.util.MalFuzzySearchUtil;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

/**
 * Registered in registerListener for hyperlink clicks on the entry grid, F7 selection on goods,
 * org and protocol, and fuzzy search on goods; the other events arrive through AbstractBillPlugIn
 * overrides. It keeps no instance state, so everything it needs lives in the model, the view or
 * the page cache.
 */
public class PmmProdAuditEdit extends AbstractBillPlugIn
    implements RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

    /**
     * Used only to log a failed goods save in quickCreateGoods just before the exception is
     * thrown.
     */
    private static Log log = LogFactory.getLog(PmmProdAuditEdit.class);

    /**
     * Serves both as the operation key checked in beforeItemClick and afterDoOperation and as the
     * toolbar item whose visibility resetStatus toggles.
     */
    private static final String KEY_CONFIRM = "confirm";

    private static final String MODE = "mode";

    private static final String BILLIDLIST = "billidlist";

    /**
     * Form id of the modal result form that auditResult opens when no row has result "0"; its
     * close comes back under RESULTCALLBACKID.
     */
    private static final String PMM_PRODAUDIT_CFM = "pmm_prodauditcfm";

    /**
     * Callback id for that modal form; closedCallBack reloads the bill from the database on it, so
     * results written by the form become visible.
     */
    private static final String RESULTCALLBACKID = "confirmActionId";

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * GOODS and PROD_NUMBER name the same field key "goods", and GOOD_CLASS and PROD_CLASS both
     * name "class", so either constant of a pair reaches the same field.
     */
    private static final String GOODS = "goods";

    private static final String GOOD_CLASS = "class";

    // 单据状态
    private static final String BIZSTATUS = "cfmstatus";

    /**
     * BIZPARTER and SUPPLIER are separate header fields: propertyChanged copies the chosen
     * supplier's bizpartner into BIZPARTER, and goods creation reads the id from there.
     */
    private static final String BIZPARTER = "bizpartner";// 供应商

    private static final String SUPPLIER = "supplier";// 供应商

    // 报价明细
    private static final String PROD_NUMBER = "goods";// 商品

    // 商品分类
    private static final String PROD_CLASS = "class";

    private static final String PROD_UNIT = "unit";

    private static final String PROD_PRICE = "price";// 不含税价格

    private static final String PROD_TAXPRICE = "taxprice";// 含税价格

    /**
     * Mall price; calTaxprice keeps it equal to the entered tax-inclusive price, and
     * setProdPriceData fills it from the pool's taxprice.
     */
    private static final String PROD_SHOPPRICE = "shopprice";// 商城价格

    // 税率
    private static final String PROD_TAXRATE = "taxrate";

    // 价格生效日期
    private static final String PRICEEFFECTDATE = "priceeffectdate";

    /**
     * Price invalid date; beforeImportData checks it against the protocol's invalid date and
     * against the row's own effective date.
     */
    private static final String PRICEINVALIDDATE = "priceinvaliddate";

    // 业务类型
    private static final String BIZTYPE_UPLOAD = "1";

    /**
     * Value "2" switches on delisting behaviour: the result form gets a different caption,
     * submitandaudit is shown, and goods selection writes protocol entry, material and auxpty back
     * to the row. Many checks below compare with the literals "1" and "2" rather than these
     * constants.
     */
    private static final String BIZTYPE_DOWNLOAD = "2";

    /**
     * 窗口打开前事件
     *
     * @param e 窗口打开前事件参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // When getDefaultMalVersion() returns false, the caption is replaced with the 上架管理 text
        // before the form opens; otherwise the configured caption stays.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            e.getFormShowParameter().setCaption(
                ResManager.loadKDString("上架管理", "PmmProdAuditEdit_18", "scm-pmm-formplugin", new Object[0]));
        }
    }

    /**
     * Gate for the confirm operation: it is cancelled when the bill entity is missing or its
     * cfmstatus is not "A", with a tip in the second case. Items with an empty key return at once,
     * and other operations pass unchecked. Passing here is what lets afterDoOperation reach
     * auditResult.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        String opkey = evt.getOperationKey();

        if (StringUtils.isEmpty(key)) {
            return;
        }
        if (KEY_CONFIRM.equals(opkey)) {
            DynamicObject tempObj = this.getModel().getDataEntity();
            if (tempObj == null) {
                evt.setCancel(true);
                return;
            }
            String bizStatus = tempObj.getString(BIZSTATUS);
            if (!"A".equals(bizStatus)) {
                getView()
                    .showTipNotification(
                        ResManager.loadKDString("只有审批状态等于待审批的单据才能录入审批结果", "PmmProdAuditEdit_0",
                            "scm-pmm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Records the audit outcome for the whole bill. Rows with entryresult "0" are counted. When at
     * least one exists, the header status is decided and saved here and the follow-up steps run.
     * When none exists, the batch result form opens instead and the rest happens in that form and
     * its close callback.
     */
    private void auditResult() {
        IDataModel model = this.getModel();
        // 将参数设置到各个子单据
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, String> classMap = new HashMap<>();
        Map<String, String> entryNoteMap = new HashMap<>();
        DynamicObjectCollection entries = model.getEntryEntity(ENTRY_ENTITY);

        int unAudit = 0;
        for (DynamicObject entry : entries) {
            if ("0".equals(entry.getString("entryresult"))) {
                unAudit++;
            }
        }
        // Status choice, e.g. 4 rows with 1 at "0" gives "C"; 4 rows all at "0" gives "D".
        if (unAudit > 0) {
            if (unAudit != entries.size()) {
                getModel().setValue("cfmstatus", "C");
            } else {
                getModel().setValue("cfmstatus", "D");
            }
            // The bill is saved with the new status before goods are updated, so an exception from
            // updateProdInfo is raised after this save has already been called.
            SaveServiceHelper.save(new DynamicObject[] {getModel().getDataEntity(true)});
            // 上架审核，审核通过后起数据
            if (BIZTYPE_UPLOAD.equals(getModel().getValue("biztype"))) {
                updateProdInfo();
            }

            ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
            List<Long> prodAuditIdList = new ArrayList(8);
            prodAuditIdList.add(Long.valueOf(model.getDataEntity().getLong("id")));
            // prodAuditCfm receives a one-element list with this bill's id; what it does is inside
            // ProdPoolCommandServiceImpl.
            prodPoolCommandService.prodAuditCfm(prodAuditIdList);

            getView().showSuccessNotification(
                ResManager.loadKDString("审核成功", "PmmProdAuditEdit_4", "scm-pmm-formplugin", new Object[0]));
        } else {
            // classMap and entryNoteMap go to the form empty; the bill id is passed as a string
            // under BILLIDLIST together with mode "batch" and the biztype.
            paramMap.put(GOOD_CLASS, classMap);
            String billids = getModel().getDataEntity().getPkValue().toString();
            paramMap.put(BILLIDLIST, billids);
            paramMap.put(MODE, "batch");
            paramMap.put("entryNote", entryNoteMap);
            paramMap.put("biztype", getModel().getValue("biztype"));
            FormShowParameter formShowParameter = BillFormUtil.assembleShowDynamicFormParam(PMM_PRODAUDIT_CFM, paramMap,
                new CloseCallBack(this, RESULTCALLBACKID), ShowType.Modal);
            // Delisting bills get the 下架审批结果 caption; upload bills keep the result form's own
            // caption.
            if (BIZTYPE_DOWNLOAD.equals(getModel().getValue("biztype"))) {
                formShowParameter.setCaption(ResManager.loadKDString("下架审批结果", "PmmProdAuditEdit_21", "scm-pmm-formplugin", new Object[0]));
            }
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 上架跟新商品
     */
    private void updateProdInfo() {
        // Only rows with entryresult "1" and a goods value contribute. If one goods id sits on two
        // such rows, the class from the later row wins in the map, while the mapping set keeps
        // both pairs unless they are equal.
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity =
            dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        Map<Long, Long> prodIdAndCategoryIdMap = new HashMap<>(entryEntity.size());
        Set<ProdMatMapping> newProdMatMappingSet = new HashSet<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            if ("1".equals(entry.getString("entryresult"))) {
                DynamicObject goods = entry.getDynamicObject("goods");
                if (goods == null) {
                    continue;
                }
                // A row without a class adds no category mapping.
                if (entry.getDynamicObject(PROD_CLASS) != null) {
                    prodIdAndCategoryIdMap.put(goods.getLong("id"), entry.getDynamicObject(PROD_CLASS).getLong("id"));
                }
                if (entry.getDynamicObject("material") != null) {
                    newProdMatMappingSet
                        .add(new ProdMatMapping(goods.getLong("id"), entry.getDynamicObject("material").getLong("id")));
                }
            }
        }
        ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
        // Existing mappings are fetched by the goods ids in the class map, so goods whose rows had
        // no class are not looked up. newProdMatMappingSet then loses the entries equal to stored
        // ones, and only the remainder is saved.
        Set<ProdMatMapping> prodMatMappings = prodMatMappingService.queryProdsByMatId(prodIdAndCategoryIdMap.keySet());
        newProdMatMappingSet.removeAll(prodMatMappings);
        prodMatMappingService.saveProdMatMapping(newProdMatMappingSet);
        // Runs after the mapping save; with an empty map it returns without loading any product.
        updateProdCategory(prodIdAndCategoryIdMap);
    }

    /**
     * 上架跟新商品分类
     */
    private void updateProdCategory(Map<Long, Long> prodIdAndCategoryIdMap) {
        if (prodIdAndCategoryIdMap.isEmpty()) {
            return;
        }
        // Products are loaded with all pmm_prodmanage fields, given the row's class as category,
        // and saved through the save operation with validation skipped and rights granted via
        // option variables. A failed result becomes a KDBizException that carries every error and
        // validation message.
        String selectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
        DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage", selectFields,
            new QFilter[] {new QFilter("id", "in", prodIdAndCategoryIdMap.keySet())});
        for (DynamicObject prod : prods) {
            prod.set("category", prodIdAndCategoryIdMap.get(prod.getLong("id")));
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        OperationResult operationResult =
            OperationServiceHelper.executeOperate("save", "pmm_prodmanage", prods, option);
        if (!operationResult.isSuccess()) {
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo());
            throw new KDBizException(errorInfoDetails);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // model.load re-reads the bill by primary key; setDataChanged(false) afterwards stops the
        // reload from counting as an unsaved edit.
        BillModel model = (BillModel)this.getModel();
        switch (actionId) {
            case RESULTCALLBACKID:
                model.load(model.getPKValue());
                getView().updateView();
                getModel().setDataChanged(false);
                break;
            // Close of the goods class picker opened by showGoodClass.
            case "quickcreategoods":
                doDealQuickcreategoods(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * A null return means the picker closed without a choice, so nothing is created. Otherwise the
     * first selected row's key is taken as the class id, because the picker is single-select.
     */
    private void doDealQuickcreategoods(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (null != returnData) {
            Object classId = ((ListSelectedRowCollection)e.getReturnData()).get(0).getPrimaryKeyValue();
            quickCreateGoods(classId);
            // 单据批量保存。
            doQuickCreateOp();
        }
    }

    /**
     * Saves the bill through the view's save operation with isshowmessage "false", which
     * suppresses the framework message so this method can show its own success tip. A failed
     * result is handed to CommonUtil.check. It runs after quickCreateGoods has put the new goods
     * on rows.
     */
    private void doQuickCreateOp() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage", "false");
        OperationResult operationResult = getView().invokeOperation("save", operateOption);
        // 保存成功
        if (operationResult.isSuccess()) {
            getView().showSuccessNotification(
                ResManager.loadKDString("商品创建成功。", "PmmProdAuditEdit_20", "scm-pmm-formplugin", new Object[0]));
        } else {
            CommonUtil.check(operationResult);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When a default currency is configured, it overwrites curr on every bind, not only on new
        // bills.
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());

        }
        this.resetStatus();
        DynamicObject dataEntity = getModel().getDataEntity();
        String cfmstatus = dataEntity.getString("cfmstatus");
        // The result and note columns show only once the bill has a non-empty cfmstatus; a bill
        // with a null or empty status hides them.
        if (cfmstatus != null && !String.valueOf(cfmstatus).isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, "entryresult");
            this.getView().setVisible(Boolean.TRUE, "note");
        } else {
            this.getView().setVisible(Boolean.FALSE, "entryresult");
            this.getView().setVisible(Boolean.FALSE, "note");
        }

        // 设置默认组织
        if (this.getModel().getValue("org") == null) {
            // The current org becomes the default only when it is among the orgs the user may view
            // purchases for under this entity; otherwise org stays empty for the user to pick.
            List<Long> allPurViewPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs(this.getView().getEntityId());
            if (allPurViewPermissionOrgs.contains(RequestContext.get().getOrgId())) {
                this.getModel().setValue("org", RequestContext.get().getOrgId());
            }
        }

        // 初始化一些字段值
        setEntryValueByGoods();
        // 提交并审批按钮处理
        submitAndAuditButtonView();
        setBtnStatusByProtocolDiff();
    }

    /**
     * Toggles entry toolbar items by protocol type. With a differentarea protocol, proentryseq is
     * hidden; biztype "2" then shows newentry and deleteentry and hides purplan, and other
     * biztypes do the reverse. With no protocol, or one without differentarea, purplan is hidden
     * and proentryseq, newentry and deleteentry are shown.
     */
    private void setBtnStatusByProtocolDiff() {
        String biztype = (String)getModel().getValue("biztype");
        DynamicObject protocolid = this.getModel().getDataEntity(true).getDynamicObject("protocolid");
        if (null != protocolid && protocolid.getBoolean("differentarea")) {
            this.getView().setVisible(Boolean.FALSE, "proentryseq");
            if ("2".equals(biztype) && protocolid.getBoolean("differentarea")) {
                this.getView().setVisible(Boolean.TRUE, "newentry", "deleteentry");
                this.getView().setVisible(Boolean.FALSE, "purplan");
            } else {
                this.getView().setVisible(Boolean.FALSE, "newentry", "deleteentry");
                this.getView().setVisible(Boolean.TRUE, "purplan");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "purplan");
            this.getView().setVisible(Boolean.TRUE, "proentryseq", "newentry", "deleteentry");
        }
    }

    /**
     * Clears the model's changed flag, then shows the confirm item only while cfmstatus equals
     * ConfirmStatusEnum.UNCONFIRM's value. A null status returns early and leaves visibility as it
     * was.
     */
    public void resetStatus() {
        getModel().setDataChanged(false);
        DynamicObject recruitObject = this.getModel().getDataEntity();
        String bizStatus = recruitObject.getString(BIZSTATUS);
        if (bizStatus == null) {
            return;
        }
        if (bizStatus.equals(ConfirmStatusEnum.UNCONFIRM.getVal())) {
            this.getView().setVisible(Boolean.TRUE, KEY_CONFIRM);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_CONFIRM);
        }

    }

    /**
     * For rows without goods, clears price, tax price, mall price, class, unit and barcode. Dates
     * are cleared only when the row also has no protocol entry, so a protocol-backed row keeps
     * them. Rows that have goods are left as loaded.
     */
    private void setEntryValueByGoods() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entrys =
            model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        for (int rowIndex = 0; rowIndex < entrys.size(); rowIndex++) {
            DynamicObject entry = entrys.get(rowIndex);
            if (entry.get(PROD_NUMBER) == null) {
                model.setValue(PROD_PRICE, null, rowIndex);
                model.setValue(PROD_TAXPRICE, null, rowIndex);
                model.setValue(PROD_SHOPPRICE, null, rowIndex);
                model.setValue(PROD_CLASS, null, rowIndex);
                model.setValue(PROD_UNIT, null, rowIndex);
                model.setValue("barcode", null, rowIndex);
                // 协议单明细其他字段一起清空
                if (null == model.getValue("protocolentry", rowIndex)) {
                    model.setValue(PRICEEFFECTDATE, null, rowIndex);
                    model.setValue(PRICEINVALIDDATE, null, rowIndex);

                }
            }
        }
    }

    /**
     * submitandaudit is disabled whenever an enabled workflow definition exists for pmm_prodaudit,
     * and hidden unless biztype is "2"; the two checks apply independently.
     */
    private void submitAndAuditButtonView() {
        // 验证实体是否配置了工作流场景
        if (!WorkflowServiceHelper.getEnabledProcDefByEntityNumber("pmm_prodaudit").isEmpty()) {
            getView().setEnable(Boolean.FALSE, "submitandaudit");
        }
        if (!"2".equals(getModel().getValue("biztype"))) {
            getView().setVisible(Boolean.FALSE, "submitandaudit");
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks on the entry grid go to hyperLinkClick; goods gets both F7 filtering
        // and fuzzy-search post-processing.
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);

        BasedataEdit goods = this.getView().getControl(PROD_NUMBER);
        goods.addBeforeF7SelectListener(this);
        goods.addBasedataFuzzySearchListener(this);

        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit protocolid = this.getView().getControl("protocolid");
        protocolid.addBeforeF7SelectListener(this);
        // The protocol field's view-detail action is cancelled and replaced by a pmm_protocol
        // detail form that BaseDataViewDetailUtil builds for the same primary key.
        protocolid.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(
                BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(), "pmm_protocol", "pmm_protocol"));
        });

    }

    /**
     * 超链接单击事件，以查看状态打开商品详情界面
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取当前操作行的商品，定位到对应商品的详情界面
        DynamicObjectCollection rows = null;
        // The clicked row index is used directly as the entry collection index, and the row's
        // goods record opens read-only in a new main tab.
        rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        DynamicObject dynamicObject = rows.get(hyperLinkClickEvent.getRowIndex());
        DynamicObject o = (DynamicObject)dynamicObject.get(GOODS);
        Long productId = o.getLong("id");
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_prodmanage", ShowType.MainNewTabPage,
            OperationStatus.VIEW, productId, null, null));
    }

    /**
     * 执行操作前，校验快速创建商品和批量导入图片
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Each check can cancel the operation through args; an operation that passes both
        // continues as usual.
        FormOperate operate = (FormOperate)args.getSource();

        if (StringUtils.equals(operate.getOperateKey(), "quickcreategoods")) {
            checkQuickCreateGoods(args);
        }
        if (StringUtils.equals(operate.getOperateKey(), "batchimportimage")) {
            checkBatchImportImage(args);
        }

    }

    /**
     * Validates the selected rows and, if they pass, opens ent_importpicture in a new main tab
     * with the goods ids and origin "ent". Rows without goods are skipped, so the id list can be
     * shorter than the selection.
     */
    private void checkBatchImportImage(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) { // 提示一下先选择数据。
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PmmProdAuditEdit_11", "scm-pmm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        List<Long> idList = new ArrayList<>(1024);
        DynamicObjectCollection entryCol =
            getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject row;
        for (int seq : selectRows) {
            row = entryCol.get(seq);
            DynamicObject goods = row.getDynamicObject(PROD_NUMBER);
            if (null != goods) {
                idList.add(goods.getLong("id"));
            }
        }
        // 验证是否有多个供应商，只能有一个供应商存在。
        DynamicObjectCollection dynList =
            QueryServiceHelper.query("ent_prodmanage", "id,supplier", new QFilter("id", "in", idList).toArray());
        // Suppliers are read from ent_prodmanage by goods id and collected into a set; e.g. goods
        // from suppliers 10, 10 and 20 give {10, 20}, size 2, and the operation is cancelled.
        Set<Long> goodIds = new HashSet<>(dynList.size());
        dynList.forEach(t -> {
            goodIds.add(t.getLong("supplier"));
        });
        if (goodIds.size() > 1) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择同一个供应商的商品。", "PmmProdAuditEdit_12", "scm-pmm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 判断是否有多余100个的数据
        if (idList.size() > 100) {
            // The limit counts goods ids, not selected rows: 120 selected rows of which 30 have no
            // goods pass with 90 ids.
            getView().showTipNotification(
                ResManager.loadKDString("选择的商品数量超过100个，请重新选择。", "PmmProdAuditEdit_13", "scm-pmm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // On this path the picture-import form opens, and the batchimportimage operation itself is
        // not cancelled.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ent_importpicture");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("goodsIds", idList);
        detailParamMap.put("origin", "ent");
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * Only selected rows whose protocol entry has a non-empty materialname count. If none does,
     * the operation is cancelled with a tip. If any counted row already has goods, the user is
     * asked whether to overwrite and confirmCallBack continues; otherwise showGoodClass(false)
     * opens the class picker directly.
     */
    private void checkQuickCreateGoods(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) { // 提示一下先选择数据。
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PmmProdAuditEdit_11", "scm-pmm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        DynamicObject row;
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryCol =
            dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        boolean isExistGoods = false;// 是否包含有商品
        boolean isEmptyGoods = true; // 是否没有料料
        for (int seq : selectRows) { // 选中的row
            row = entryCol.get(seq);
            DynamicObject protocolentry = row.getDynamicObject("protocolentry");
            if (null != protocolentry && !protocolentry.getString("materialname").isEmpty()) { // 物料存在。
                // 协议中已经选中的物料
                isEmptyGoods = false;
                if (null != row.getDynamicObject(PROD_NUMBER)) { // 已经存在了商品。
                    isExistGoods = true;
                }
            }
        }
        if (isEmptyGoods) { // 不存在物料
            getView().showTipNotification(
                ResManager.loadKDString("没有找到物料，无法自动创建商品。", "PmmProdAuditEdit_14", "scm-pmm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 生成的商品是否要覆盖之前的。
        if (isExistGoods) {// 需要提示调用方
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("quickcreategoods", this);
            String confirmTip = "";
            // The message depends on how many rows are selected, not on how many hold goods: two
            // selected rows with only one filled still get the 部分行 text.
            if (selectRows.length == 1) {
                confirmTip = ResManager.loadKDString("该行已存在商品，是否覆盖？", "PmmProdAuditEdit_16", "scm-pmm-formplugin", new Object[0]);
            } else {
                confirmTip =
                    ResManager.loadKDString("部分行中已存在商品，是否覆盖？", "PmmProdAuditEdit_17", "scm-pmm-formplugin", new Object[0]);
            }
            getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            // 唤起商品分类。
            showGoodClass(false);
        }
    }

    /**
     * 唤起商品分类
     */
    private void showGoodClass(boolean overwrite) {
        // Picks the target rows and checks the code rule. It then either creates goods straight
        // away, when the material mapping leaves exactly one class, or opens a single-select
        // picker of enabled level-3 classes under standard number 00000801. overwrite true takes
        // every selected row; false takes rows with a material name and no goods.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryCol =
            dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        // Requires a bizpartner on the header, because getLong is called on it directly.
        long bizpartner = dataEntity.getDynamicObject(BIZPARTER).getLong("id");
        DynamicObject supplier = getSupplier(bizpartner);
        List<Integer> indexs = new ArrayList<>(1024);
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        for (int index : selectRows) {
            DynamicObject row = entryCol.get(index);
            // With overwrite, rows are added here even without a material name; quickCreateGoods
            // later skips them because it checks the material name again. The second condition
            // excludes overwrite, so no index is added twice.
            if (overwrite) {// 需要覆盖原来的数据
                indexs.add(index);
            }
            // 判断是不是存在商品，目前列表只允许选择物料
            DynamicObject protocolentry = row.getDynamicObject("protocolentry");
            if (null != protocolentry && !protocolentry.getString("materialname").isEmpty() && !overwrite
                && null == row.getDynamicObject(PROD_NUMBER)) { // 需要进行商品创建
                indexs.add(index);
            }
        }
        if (indexs.size() == 0) {
            return;
        }
        // This goods object is built from the first row to create only to look up the code rule; it is never saved.
        DynamicObject goods = createEntProdmanage(entryCol.get(indexs.get(0)), bizpartner, 0L, supplier); // 创建商品
        // 将行的index全部存储到缓存中
        getPageCache().put("index", SerializationUtils.toJsonString(indexs));
        String orgId = null;
        // The rule is looked up for ent_prodmanage with a null org, using the draft goods only to
        // evaluate it; without an enabled rule, nothing is created.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("ent_prodmanage", goods, orgId);
        if (null == codeRule) {
            getView().showTipNotification(
                ResManager.loadKDString("请先启用商品编码规则。", "PmmProdAuditEdit_15", "scm-pmm-formplugin", new Object[0]));
            return;
        }

        // 存在多个物料的时候。
        Set<Long> materialGroupIds = getMaterialGroupIdsByMaterialIds(indexs);
        Map<Long, List<Long>> categoryMatMapping = getCategoryMatMappingByMaterialGroupIds(materialGroupIds);
        // 物料组只有一个 && 映射关系也只有一个
        if (materialGroupIds.size() == 1 && !categoryMatMapping.isEmpty()
            && categoryMatMapping.entrySet().iterator().next().getValue().size() == 1) {
            quickCreateGoods(categoryMatMapping.get(materialGroupIds.iterator().next()).get(0));
            doQuickCreateOp();
            return;
        }

        // Mapped groups with no common class, e.g. {5:[77,78], 6:[79]}, stop with a tip. When no
        // group has a mapping at all, the intersection is empty and the picker opens without a
        // class restriction.
        List<Long> categoryMappingsIntersection = getCategoryMappingsIntersection(categoryMatMapping);
        if (categoryMappingsIntersection.isEmpty() && !categoryMatMapping.isEmpty()) {
            getView()
                .showTipNotification(
                    ResManager.loadKDString("物料可选商品分类无交集，请分开创建商品。", "PmmProdAuditEdit_19",
                        "scm-pmm-formplugin", new Object[0]));
            return;
        }
        QFilter classQfilter = new QFilter("number", "=", "00000801");
        // The standard's id goes to the picker as groupStandard only when a bd_goodsclassstandard
        // with that number is found.
        DynamicObjectCollection classStards = QueryServiceHelper.query("bd_goodsclassstandard", "id", classQfilter.toArray());
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        // 构建基础资料查询参数
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bd_item_classtreelistf7");
        parameter.setBillFormId("mdr_goodsclass");
        parameter.getOpenStyle().setShowType(ShowType.Default);
        // The callback names this class and the "quickcreategoods" action, which closedCallBack
        // routes to doDealQuickcreategoods.
        parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "quickcreategoods")); // 设置返回的值
        parameter.setShowTitle(false);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getOpenStyle().setInlineStyleCss(css); // 设置样式
        parameter.setMultiSelect(false); // 设置单选
        parameter.setHasRight(true);// 带权限
        QFilter qFilter = new QFilter("level", "=", 3); // 三级
        qFilter.and("enable", "=", "1"); // 是否启用 1 启用 0禁用
        qFilter.and("standard.number", "=", "00000801"); // 标准分类编码
        // 物料组映射关系商品分类与选择的交易内表识别的商品分类取交集
        if (!categoryMappingsIntersection.isEmpty()) {
            // Limits the choice to the classes that every mapped group shares.
            qFilter.and("id", "in", categoryMappingsIntersection);
        }
        parameter.getListFilterParameter().getQFilters().add(qFilter);
        Map<String, Object> paramMap = new HashMap<>(1024);
        if (classStards.size() > 0) {
            paramMap.put("groupStandard", classStards.get(0).getLong("id"));
        }
        parameter.getCustomParams().putAll(paramMap); // 将该查询参数添加到自定义参数
        this.getView().showForm(parameter);
    }

    /**
     * 根据所选行的物料获取物料组
     */
    private Set<Long> getMaterialGroupIdsByMaterialIds(List<Integer> indexs) {
        // 将物料集合获取出来
        List<Long> materialIds = new ArrayList<>(indexs.size());
        // Rows without material are skipped. Group ids come from bd_materialgroupdetail under
        // BillAssistConstant.MATERIAL_STANDARD_ID, and several materials in one group collapse to
        // one id in the set. The DataSet is closed by try-with-resources.
        for (Integer index : indexs) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", index);
            DynamicObject material = entryRowEntity.getDynamicObject("material");
            if (material != null) {
                materialIds.add(material.getLong("id"));
            }
        }
        QFilter qFilter = new QFilter("material.id", "in", materialIds);
        qFilter.and(new QFilter("standard.id", "=", BillAssistConstant.MATERIAL_STANDARD_ID));
        Set<Long> materialGroupIds = new HashSet<>(materialIds.size());
        try (
            DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail", "group.id group",
                    qFilter.toArray(), null)) {
            dataSet.forEach(row -> materialGroupIds.add(row.getLong("group")));
        }
        return materialGroupIds;
    }

    private Map<Long, List<Long>> getCategoryMatMappingByMaterialGroupIds(Set<Long> materialGroupIds) {
        // Builds a map of group id to its mapped class ids from pmm_categorymatmapping, keeping
        // only enabled classes of the fixed standard id. A group without mappings gets no key, so
        // the map can have fewer keys than there are groups.
        Map<Long, List<Long>> categoryMatMapping = new HashMap<>(materialGroupIds.size());
        // 物料组映射关系表里面根据物料组获取一定的关系，物料组存在多个映射。
        QFilter mappingQFilter = new QFilter("materialgroup.id", "in", materialGroupIds);
        // 国标分类： 944841720602823680
        mappingQFilter.and("goodscategory.standard.id", "=", 944841720602823680L);
        mappingQFilter.and("goodscategory.enable", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_categorymatmapping",
            "materialgroup,goodscategory", mappingQFilter.toArray(), null)) {
            dataSet.forEach(row -> {
                List<Long> materialGroup = categoryMatMapping.computeIfAbsent(row.getLong("materialgroup"), k -> new ArrayList<>());
                materialGroup.add(row.getLong("goodscategory"));
            });
        }
        return categoryMatMapping;
    }

    // 品类求交集
    private List<Long> getCategoryMappingsIntersection(Map<Long, List<Long>> categoryMatMapping) {
        // The first group's list becomes the running result and is narrowed in place by retainAll,
        // so that list inside the map changes too. Example: {5:[77,78,79], 6:[78,79,80]} gives
        // [78,79]. A single group returns its own list, and an empty map returns an empty list.
        List<Long> goodsCategoryIds = new ArrayList<>(categoryMatMapping.size());
        if (categoryMatMapping.isEmpty()) {
            return goodsCategoryIds;
        }
        int i = 0;
        for (Map.Entry<Long, List<Long>> entry : categoryMatMapping.entrySet()) {
            i++;
            List<Long> value = entry.getValue();
            if (i == 1) {
                goodsCategoryIds = value;
                continue;
            }
            goodsCategoryIds.retainAll(value);
        }
        return goodsCategoryIds;
    }

    /**
     * 快速创建商品时是否覆盖已有商品的确认回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes rebuilds goods for every selected row. Any other answer on the same callback id
        // still proceeds, but only for rows without goods. Callbacks with other ids pass through
        // untouched.
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("quickcreategoods", messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 需要对数据已经存在的商品重新生成
            showGoodClass(true);

        } else if (StringUtils.equals("quickcreategoods", messageBoxClosedEvent.getCallBackId())) {
            // 那么只需要创建那些没有生成的就可以了，如果都已经生成了，快速创建也没有意义。
            showGoodClass(false);
        }
    }

    /**
     * 快速创建商品
     */
    private void quickCreateGoods(Object classId) {
        // Creates one pmm_prodmanage record per cached row index whose protocol entry has a
        // material name and saves them together. It then puts each new goods on its row and clears
        // that row's ladder price entries. An empty cache entry returns without creating anything.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryCol =
            dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        long bizpartner = dataEntity.getDynamicObject(BIZPARTER).getLong("id");
        DynamicObject supplierDyn = getSupplier(bizpartner);
        List<DynamicObject> prods = new ArrayList<>(1024);
        Map<Integer, DynamicObject> seq_GoodsMap = new HashMap<>(1024);
        String indexstr = getPageCache().get("index");
        if (StringUtils.isEmpty(indexstr)) {
            getPageCache().remove("index");
            return;
        }
        // The indexes come back from JSON as a List; the cache key is removed after the loop,
        // before the save is attempted.
        List<Integer> indexs = (List<Integer>)SerializationUtils.fromJsonString(indexstr, List.class);
        for (Integer i : indexs) {
            int seq = i;
            DynamicObject row = entryCol.get(seq);
            DynamicObject protocolentry = row.getDynamicObject("protocolentry");
            if (null != protocolentry && !protocolentry.getString("materialname").isEmpty()) {
                DynamicObject goods = createEntProdmanage(row, bizpartner, classId, supplierDyn);
                prods.add(goods);
                // Goods are keyed by the row's seq, and the update loop looks them up at index +
                // 1. Example: indexes [0, 2] give rows with seq 1 and 3, found with keys 1 and 3.
                // This relies on seq being the 1-based row position.
                seq_GoodsMap.put(row.getInt("seq"), goods);
            }
        }
        getPageCache().remove("index");
        if (prods.size() > 0) {
            OperateOption saveOption = OperateOption.create();
            // All goods are saved in one call to the pmm_prodmanage save operation, with isStrict
            // "false" and ishasright "true".
            saveOption.setVariableValue("isStrict", "false");
            saveOption.setVariableValue("ishasright", "true");
            /**
             * OperationResult是操作执行后返回的结果数据，包含了执行操作的状态。
             * OperationServiceHelper.executeOperate是Operation操作引擎的程序入口.
             **/
            OperationResult saveResullt =
                OperationServiceHelper.executeOperate("save", "pmm_prodmanage", prods.toArray(new DynamicObject[0]), saveOption);
            // 保存失败时记录日志
            if (!saveResullt.isSuccess()) {
                // A failed save is logged and raised. Rows keep their previous goods and the bill
                // is not saved.
                log.info(ExceptionUtil.getErrorInfoDetails(saveResullt.getAllErrorOrValidateInfo()));
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(saveResullt.getAllErrorOrValidateInfo()));
            } else {
                IEntryOperate entryOperate = getModel();
                for (Integer seq : indexs) {
                    if (null != seq_GoodsMap.get(seq + 1)) {
                        DynamicObject googds = seq_GoodsMap.get(seq + 1);
                        getModel().setValue(PROD_NUMBER, googds, seq);
                        // 清空该行的阶梯价格分录
                        entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, seq);
                        entryOperate.deleteEntryData("subentryentity");
                    }
                }
            }
        }
    }

    /* 获取供应商 */
    private DynamicObject getSupplier(long bizpartner) {
        // Finds the supplier by bizpartner, narrowed to the header supplier's id when one is set.
        // The header value may be a DynamicObject or a raw id, and both forms are handled. It
        // returns the queryOne row with id and createorg.id.
        QFilter qFilter = new QFilter(BIZPARTER, "=", bizpartner);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        if (null != dataEntity.get(SUPPLIER)) {
            if (dataEntity.get(SUPPLIER) instanceof DynamicObject) {
                qFilter.and(new QFilter("id", "=", dataEntity.getDynamicObject(SUPPLIER).getLong("id")));
            } else {
                Long supplierId = Long.parseLong(String.valueOf(dataEntity.get(SUPPLIER)));
                qFilter.and(new QFilter("id", "=", supplierId));
            }
        }
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id,createorg.id", qFilter.toArray());
        return supplier;
    }

    /**
     * 创建商品
     *
     * @param row
     * @return
     */
    private DynamicObject createEntProdmanage(DynamicObject row, long bizpartner, Object classId,
        DynamicObject supplier) {
        // Builds an unsaved pmm_prodmanage object with a fresh primary key. Name, prices, tax and
        // unit come from the row's protocol entry. classId is parsed as a long from its string
        // form, so it must be numeric. Supplier and create org are set only when a supplier was
        // found, and currency only when the bill has a protocol.
        DynamicObject entGood = ORM.create().newDynamicObject("pmm_prodmanage");
        ORM.create().setPrimaryKey(entGood);
        // 物料
        DynamicObject protocolentry = row.getDynamicObject("protocolentry");
        // 商品名称使用物料的名称。
        entGood.set("name", protocolentry.getString("materialname"));
        entGood.set("price", protocolentry.getBigDecimal("price"));
        // taxrateid and taxrate are copied together, only when the entry has a taxrateid.
        if (null != protocolentry.getDynamicObject("taxrateid")) {
            entGood.set("taxrateid", protocolentry.getDynamicObject("taxrateid"));
            entGood.set("taxrate", protocolentry.getBigDecimal("taxrate"));
        }
        entGood.set("taxprice", protocolentry.getBigDecimal("taxprice"));
        entGood.set(PROD_UNIT, protocolentry.getDynamicObject(PROD_UNIT));
        entGood.set("category_id", Long.parseLong(String.valueOf(classId)));
        entGood.set("origin", "2");// 界面新建
        entGood.set("status", "A");// 新建
        entGood.set("enable", "1");
        entGood.set("mallstatus", "F");// A 投放中，B 投放失败，F 待投放" />
        entGood.set("taxtype", "1");// 征税
        entGood.set("source", "1");// 供区商
        entGood.set("standard", Long.parseLong("944841720602823680"));// 国标分类；
        entGood.set(BIZPARTER, bizpartner);
        if (null != supplier) {
            entGood.set("supplier_id", supplier.getLong("id"));
            entGood.set("createorg_id", supplier.getLong("createorg.id"));
        }
        entGood.set("creator_id", RequestContext.get().getCurrUserId());
        DynamicObject protocolid = getModel().getDataEntity(true).getDynamicObject("protocolid");
        if (null != protocolid) {
            entGood.set("curr", protocolid.getDynamicObject("curr"));
        }
        return entGood;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // For confirm, auditResult runs only when WorkflowServiceHelper reports the bill as not in
        // process; otherwise a tip is shown.
        String itemKey = args.getOperateKey();
        switch (itemKey) {
            case KEY_CONFIRM: // 审核
                DynamicObject dataEntity = getModel().getDataEntity();
                boolean inProcess = WorkflowServiceHelper.inProcess(dataEntity.getString("id"));
                if(!inProcess){
                    auditResult();
                }else{
                    getView()
                        .showTipNotification(ResManager.loadKDString("单据已在流程中流转，不能审批。","PmmProdAuditEdit_3", "scm-pmm-formplugin",new Object[0]));
                }
                break;
            case "submit":
            case "cancel":
                // After a successful submit or cancel, the form is refreshed so the new status and
                // buttons show.
                if (args.getOperationResult().isSuccess()) {
                    getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String property = event.getProperty().getName();
        switch (property) {
            // A new supplier copies its bizpartner onto the header, then wipes all entry rows and
            // leaves one blank row, so rows picked under the old supplier are discarded. Clearing
            // the supplier returns without changes.
            case SUPPLIER:
                DynamicObject supplierdy = this.getModel().getDataEntity().getDynamicObject(SUPPLIER);
                if (supplierdy == null) {
                    return;
                }
                QFilter enterFilter = new QFilter("id", "=", supplierdy.get("id"));
                DynamicObject[] suppliers =
                    BusinessDataServiceHelper.load("bd_supplier", "id,name,number,bizpartner", new QFilter[] {enterFilter});
                for (DynamicObject dyn : suppliers) {
                    DynamicObject bizpartnerdy = (DynamicObject)dyn.get(BIZPARTER);
                    if (null != bizpartnerdy) {
                        model.setValue(BIZPARTER, bizpartnerdy.get("id"));
                    }
                }
                getModel().deleteEntryData(ENTRY_ENTITY);
                getModel().createNewEntryRow(ENTRY_ENTITY);
                break;
            case GOODS:
                int rowIndex = event.getChangeSet()[0].getRowIndex(); // 界面上看是行0对应data中下标0的
                // Only the first change in the set is handled; updateView then refreshes the whole
                // form after the row fill.
                doProdChange(rowIndex, model, property);
                view.updateView();
                break;
            case (PROD_TAXPRICE):
                doTaxPriceChange(model, property, event, view);
                break;
            case "pricetype":
                doPriceTypeChange(event);
                break;
            default:
                break;
        }
    }

    /**
     * 计价字段发生变化时，如果新值是B阶梯计价，则需要将含税价格置为第一阶梯的价格
     *
     * @param event
     */
    private void doPriceTypeChange(PropertyChangedArgs event) {
        Object newValue = event.getChangeSet()[0].getNewValue();
        int rowIndex = event.getChangeSet()[0].getRowIndex();
        // Switching to "B" copies the first ladder price into taxprice; any other value leaves
        // prices alone.
        if ("B".equals(newValue)) {
            setTaxpriceByLadprice(rowIndex);
        }
    }

    /**
     * 设置含税价格取阶梯\区间的第一阶梯
     *
     * @param rowIndex
     */
    private void setTaxpriceByLadprice(int rowIndex) {
        DynamicObjectCollection entryCol =
            getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        // Only rows with two or more ladder rows change; with one ladder row the tax price stays.
        // The first ladder row in collection order supplies the price, e.g. ladders 1–10 at 5.00
        // and 11–50 at 4.50 set taxprice to 5.00.
        if (subentryentity.size() > 1) { // 大于1
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<LadderPriceInfo>(1024);
            for (DynamicObject subRow : subentryentity) {
                LadderPriceInfo info = new LadderPriceInfo(subRow.getBigDecimal("qtyfrom"), subRow.getBigDecimal("qtyto"),
                    subRow.getBigDecimal("ladprice"), 0L);
                ladderPriceInfos.add(info);
            }
            if (ladderPriceInfos.size() > 0) {
                getModel().setValue("taxprice", ladderPriceInfos.get(0).getLadprice(), rowIndex);
            }
        }
    }

    /**
     * 当含税价格变动时，重新计算售价（不含税价格）
     *
     * @param model
     * @param property
     * @param event
     * @param view
     */
    private void doTaxPriceChange(IDataModel model, String property, PropertyChangedArgs event, IFormView view) {
        int rowIndex = event.getChangeSet()[0].getRowIndex();
        // 获取该行单据
        IEntryOperate entryOperate = getModel();
        DynamicObject entry = entryOperate.getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        DynamicObject entryprod = entry.getDynamicObject("goods");
        // Without goods, the tax price is cleared on the row object directly, since there is no
        // goods tax rate to compute price from.
        if (null == entryprod) { // 商品为空
            entry.set("taxprice", null);
            return;
        }
        calTaxprice(model, rowIndex, property);
    }

    /**
     * 根据含税价格计算不含税价格
     */
    private void calTaxprice(IDataModel model, int rowIndex, String property) {
        // Tax rate and tax type are read from the goods record, not from the row. taxtype 0 uses
        // calPriceIsPriceInTax and any other value uses calPrice, both at scale 2. The result
        // becomes price, and the entered tax price is also copied to shopprice.
        BigDecimal taxPrice = (BigDecimal)model.getValue(property, rowIndex);
        IEntryOperate entryOperate = getModel();
        DynamicObject entry = entryOperate.getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        DynamicObject entryprod = entry.getDynamicObject("goods");
        BigDecimal taxRate = entryprod.getBigDecimal("taxrate");
        BigDecimal price = BigDecimal.ZERO;
        int taxtype = entryprod.getInt("taxtype");// 0 价内，1 价外
        if (0 == taxtype) {// 价内
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, 2);

        } else {// 价外
            price = CalculateUtils.calPrice(taxPrice, taxRate, 2);
        }
        model.setValue(PROD_PRICE, price, rowIndex);
        model.setValue(PROD_SHOPPRICE, taxPrice, rowIndex);
    }

    /**
     * 商品变化的时候，重新查询报价单池，给分录上赋值
     *
     * @param rowIndex
     * @param model
     * @param property
     */

    private void doProdChange(int rowIndex, IDataModel model, String property) {
        // Refills a row after its goods changes. With empty goods it clears dependent values.
        // Otherwise it sets unit, prices (via setProdPriceData), class and barcode, then loads
        // ladder prices from the product pool for this goods, narrowed by the header protocol and,
        // for differentarea protocols, by the row's protocol entry.
        DynamicObject prod = (DynamicObject)model.getValue(property, rowIndex);
        // 此处是判断为空的情况。
        if (prod == null) {
            model.setValue(PROD_UNIT, null, rowIndex);
            model.setValue(PROD_PRICE, null, rowIndex);
            model.setValue(PROD_TAXPRICE, null, rowIndex);
            model.setValue(PROD_SHOPPRICE, null, rowIndex);
            model.setValue(PROD_CLASS, null, rowIndex);
            // 协议单明细其他字段一起清空
            if (null == model.getValue("protocolentry", rowIndex)) {
                model.setValue(PRICEEFFECTDATE, null, rowIndex);
                model.setValue(PRICEINVALIDDATE, null, rowIndex);
                model.setValue("minorderqty", null, rowIndex);
                model.setValue("leadtime", null, rowIndex);
            }
            model.setValue("barcode", null, rowIndex);
            // 协议单明细其他字段一起清空
            String biztype = (String)getModel().getValue("biztype");
            // Only delisting bills also lose protocol entry, material and auxpty, because for them
            // these come from the pool match in setProdPriceData.
            if ("2".equals(biztype)) {
                model.setValue("protocolentry", null, rowIndex);// 协议单明细
                model.setValue("material", null, rowIndex);
                model.setValue("auxpty", null, rowIndex);
            }
            return;
        }
        Object unit = prod.get("unit.id");
        // The unit id comes from the product; a pool row can later overwrite it in
        // setProdPriceData.
        if (null != unit) {
            model.setValue(PROD_UNIT, unit, rowIndex); // 给商品单位赋值。
        }
        // /查询，有就直接找到，没有，从商品找了设置默认取值
        setProdPriceData(model, rowIndex, prod);
        DynamicObject cate = (DynamicObject)prod.get("category");
        if (null != cate) {
            model.setValue(PROD_CLASS, cate.get("id"), rowIndex);
        }
        // 商城码
        String barcode = prod.getString("barcode");
        model.setValue("barcode", barcode, rowIndex);
        Long goodsId = prod.getLong("id");
        Object protocolid = getModel().getValue("protocolid");
        QFilter qFilter = new QFilter("goods.id", "=", goodsId);
        if (null != protocolid) { // 存在
            DynamicObject protocolInfo = (DynamicObject)protocolid;
            qFilter.and(new QFilter("protocol.id", "=", protocolInfo.getLong("id")));
            if (protocolInfo.getBoolean("differentarea")) {
                Object protocolentry = getModel().getValue("protocolentry", rowIndex);
                if (null != protocolentry) {
                    DynamicObject protocolentryDyn = (DynamicObject)protocolentry;
                    qFilter.and(new QFilter("protocolentry.id", "=", protocolentryDyn.getLong("id")));
                }
            }
        }
        // 计价方式
        DynamicObjectCollection pmm_prodpool = QueryServiceHelper.query("pmm_prodpool",
            "priceentry.qtyto,priceentry.qtyfrom,priceentry.ladprice", qFilter.toArray());
        IDataModel dataModel = this.getModel();
        // More than one returned price row means ladder pricing: the row's sub-entries are
        // rebuilt, one per returned range and price, and pricetype becomes "B". Exactly one row
        // gives "A", and none leaves pricetype as it was.
        if (pmm_prodpool.size() > 1) {
            int subRow;
            IEntryOperate entryOperate = this.getModel();
            entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, rowIndex);
            entryOperate.deleteEntryData("subentryentity");
            BigDecimal qtyto;
            BigDecimal qtyfrom;
            BigDecimal ladprice;
            for (DynamicObject pool : pmm_prodpool) {
                subRow = entryOperate.createNewEntryRow("subentryentity");
                qtyto = pool.getBigDecimal("priceentry.qtyto");
                qtyfrom = pool.getBigDecimal("priceentry.qtyfrom");
                ladprice = pool.getBigDecimal("priceentry.ladprice");
                // setValue with both the sub-row and the parent row index writes into this row's
                // subentryentity.
                dataModel.setValue("qtyto", qtyto, subRow, rowIndex);
                dataModel.setValue("qtyfrom", qtyfrom, subRow, rowIndex);
                dataModel.setValue("ladprice", ladprice, subRow, rowIndex);
            }
            dataModel.setValue("pricetype", "B", rowIndex); // 阶梯定价
        } else if (pmm_prodpool.size() > 0) {
            dataModel.setValue("pricetype", "A", rowIndex);// 固定价格
        }

    }

    private void setProdPriceData(IDataModel model, int rowIndex, DynamicObject prod) {
        // Looks up pmm_prodpool rows for this goods in mall status SOLD or UNSOLD and copies
        // prices, unit, dates, lead time and minimum order onto the row, then falls back to the
        // product's own prices. With several matching pool rows, each overwrites the previous one,
        // so the last returned wins.
        long prodId = prod.getLong("id");
        QFilter qFilter = new QFilter(GOODS, "=", prodId);
        QFilter mallstatusQFilter = new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal());
        mallstatusQFilter.or(new QFilter("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
        qFilter.and(mallstatusQFilter);
        Object protocol = getModel().getValue("protocolid");
        if (protocol != null) {
            DynamicObject protocolDyn = (DynamicObject)protocol;
            qFilter.and(new QFilter("protocol_id", "=", protocolDyn.getLong("id")));
            Object protocolentry = getModel().getValue("protocolentry", rowIndex);
            long protocolEntryId = 0;
            if (null != protocolentry) {
                DynamicObject protocolentryDyn = (DynamicObject)protocolentry;
                protocolEntryId = protocolentryDyn.getLong("id");
                qFilter.and(new QFilter("protocolentry.id", "=", protocolEntryId));
            }
            // Excludes pool rows already used by other bill rows with the same goods. Example: the
            // current row has goods 7 and entry 11; a row with goods 7 and entry 12 adds 12, and a
            // row with goods 8 and entry 13 is ignored. Without an entry on the current row,
            // protocolEntryId stays 0 and every other same-goods row's entry is excluded.
            Set<Long> protocolEntryIds = new HashSet<Long>(1024);
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
            for (DynamicObject row : entryCol) {
                if (null != row.get("protocolentry") && null != row.get(PROD_NUMBER)) {
                    DynamicObject protocolentryDyn = row.getDynamicObject("protocolentry");
                    // 当前行 条件过滤不用加。
                    if (protocolEntryId != protocolentryDyn.getLong("id")) {
                        if (prodId != row.getDynamicObject(PROD_NUMBER).getLong("id")) {
                            continue;
                        }
                        protocolEntryIds.add(protocolentryDyn.getLong("id"));
                    }

                }
            }
            if (protocolEntryIds.size() > 0) {
                qFilter.and(new QFilter("protocolentry.id", "not in", protocolEntryIds));
            }
        } else { // 当前没有协议的时候，也需要考虑下,仅仅查询有协议编码为0的数据。
            qFilter.and(new QFilter("protocol_id", "is null", 0L).or(new QFilter("protocol_id", "=", 0L)));
        }
        // 查询报价单池中的价格，价格为0的取商品列表的价格
        String biztype = (String)getModel().getValue("biztype");
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool",
            "id,goods,unit,taxprice,price,priceeffectdate,priceinvaliddate,minorderqty,leadtime,protocolentry.id protocolentry,protocolentry.material material,protocolentry.auxpty auxpty",
            qFilter.toArray());
        for (DynamicObject prodPool : prodPools) {
            model.setValue(PROD_PRICE, prodPool.getBigDecimal("price"), rowIndex);
            model.setValue(PROD_TAXPRICE, prodPool.getBigDecimal(PROD_TAXPRICE), rowIndex);
            model.setValue(PROD_SHOPPRICE, prodPool.getBigDecimal(PROD_TAXPRICE), rowIndex);
            // The unit is set by id from the pool row, replacing the product unit that
            // doProdChange set.
            model.setValue(PROD_UNIT, prodPool.getLong(PROD_UNIT), rowIndex);
            model.setValue(PRICEEFFECTDATE, prodPool.getDate(PRICEEFFECTDATE), rowIndex);
            model.setValue(PRICEINVALIDDATE, prodPool.getDate(PRICEINVALIDDATE), rowIndex);
            model.setValue("leadtime", prodPool.get("leadtime"), rowIndex);
            model.setValue("minorderqty", prodPool.get("minorderqty"), rowIndex);
            if ("2".equals(biztype)) { // 下载
                // Delisting bills also take protocol entry, material and auxpty ids from the
                // matched pool row.
                model.setValue("protocolentry", prodPool.getLong("protocolentry"), rowIndex);// 协议单明细
                model.setValue("material", prodPool.getLong("material"), rowIndex);
                model.setValue("auxpty", prodPool.getLong("auxpty"), rowIndex);
            }
        }
        // For delisting bills, when no pool row matches, protocol entry, material and auxpty are
        // cleared so the row keeps no link from an earlier goods.
        if ("2".equals(biztype)) { // 下载
            if (prodPools.size() == 0) {
                model.setValue("protocolentry", null, rowIndex);
                model.setValue("material", null, rowIndex);
                model.setValue("auxpty", null, rowIndex);
            }
        }
        // 再次加上面，主要是给自由单进行数据赋值。
        BigDecimal taxpriceB = new BigDecimal(String.valueOf(model.getValue(PROD_TAXPRICE, rowIndex)));
        BigDecimal price = prod.getBigDecimal("price");
        // 已上散投，就价格重新获取就可以了
        if ("A".equals(prod.getString("status"))) {
            taxpriceB = prod.getBigDecimal("taxprice");
            DynamicObject unit = prod.getDynamicObject(PROD_UNIT);
            if (taxpriceB.compareTo(BigDecimal.ZERO) > 0) {
                model.setValue(PROD_TAXPRICE, taxpriceB, rowIndex);
                model.setValue(PROD_UNIT, unit, rowIndex);
                calTaxprice(model, rowIndex, PROD_TAXPRICE);
            }
        }
        // A zero tax price, e.g. no pool match and no earlier row value, falls back to the
        // product's price, taxprice and shopprice, each copied only when not null.
        if (taxpriceB.compareTo(BigDecimal.ZERO) == 0) {
            if (null != price) {
                model.setValue(PROD_PRICE, price, rowIndex);
            }
            BigDecimal taxPrice = prod.getBigDecimal(PROD_TAXPRICE);
            if (null != taxPrice) {
                model.setValue(PROD_TAXPRICE, taxPrice, rowIndex);
            }
            // 商城价格
            BigDecimal shopPrice = prod.getBigDecimal(PROD_SHOPPRICE);
            if (null != shopPrice) {
                model.setValue(PROD_SHOPPRICE, shopPrice, rowIndex);
            }
        }
        DynamicObjectCollection entryCol =
            model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        // As in setTaxpriceByLadprice, two or more ladder rows make the first ladder price the
        // row's tax price, overriding the values set above.
        if (subentryentity.size() > 1) { // 大于1
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<LadderPriceInfo>(1024);
            for (DynamicObject subRow : subentryentity) {
                LadderPriceInfo info = new LadderPriceInfo(subRow.getBigDecimal("qtyfrom"), subRow.getBigDecimal("qtyto"),
                    subRow.getBigDecimal("ladprice"), 0L);
                ladderPriceInfos.add(info);
            }
            if (ladderPriceInfos.size() > 0) {
                this.getModel().setValue("taxprice", ladderPriceInfos.get(0).getLadprice(), rowIndex);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Routes picker opening by field; fields without a case open with their default filters.
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        switch (fieldKey) {
            case "goods":
                setGoodsFilter(showParameter, event);
                break;
            case "org":
                setOrgFilter(showParameter, event);
                break;
            case "protocolid":
                setProtocolFilter(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 请购组织，只能选择有采购权限的组织
     *
     * @param showParameter
     * @param event
     */
    private void setOrgFilter(ListShowParameter showParameter, BeforeF7SelectEvent event) {
        // Any preset filters are cleared and replaced by the orgs on which the user holds purchase
        // permission.
        List<Long> userHasAllPurPermissionOrgs = OrgUtil.getUserHasAllPurPermissionOrgs();
        showParameter.getListFilterParameter().getQFilters().clear();
        showParameter.getListFilterParameter().getQFilters()
            .add(new QFilter("id", "in", userHasAllPurPermissionOrgs));
    }

    /**
     * 商品配置过滤
     *
     * @param showParameter
     * @param event
     */
    private void setGoodsFilter(ListShowParameter showParameter, BeforeF7SelectEvent event) {
        // 根据上面主表的校验，下载商品报名，也根据业务单元过滤报价单池中已选的商品
        DynamicObject supplierdy = this.getModel().getDataEntity().getDynamicObject(SUPPLIER);
        // Without a supplier, the picker is cancelled and a message box is shown. Every later
        // condition is added on top of the base filter on the header supplier.
        if (null == supplierdy) {// 需要先选择商家
            getView().showConfirm(ResManager.loadKDString("请先录入“商家”，再录入商品明细", "PmmProdAuditEdit_2",
                "scm-pmm-formplugin", new Object[0]), MessageBoxOptions.OK);
            event.setCancel(true);
            return;
        }
        QFilter qfilter = new QFilter("supplier", "=", supplierdy.get("id"));
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection newObject = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        if (null == dataEntity.getDynamicObject("protocolid")
            || !dataEntity.getDynamicObject("protocolid").getBoolean("differentarea")) {
            // With no protocol, or one without differentarea, goods already on any row are
            // excluded from the picker.
            List<Object> list = new ArrayList<Object>(newObject.size());
            for (DynamicObject dyn : newObject) {
                Object goodsid = dyn.get(PROD_NUMBER + ".id");
                if (null != goodsid) {
                    list.add(dyn.get(PROD_NUMBER + ".id"));
                }
            }
            if (list.size() > 0) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", list));
            }

        }
        // 有采购计划时，同一采购计划下已选的商品不能再选
        String biztype = (String)getModel().getValue("biztype");
        // With a differentarea protocol and a protocol entry on this row, only goods on rows of
        // the same purchase plan are excluded, so one goods can repeat under different plans;
        // upload bills then allow picking one goods at a time.
        if (null != dataEntity.getDynamicObject("protocolid")
            && dataEntity.getDynamicObject("protocolid").getBoolean("differentarea") && null != getModel().getValue("protocolentry", event.getRow())) {
            DynamicObject protocolentry = (DynamicObject)getModel().getValue("protocolentry", event.getRow());
            long purplanid = protocolentry.getDynamicObject("purplanid").getLong("id");
            List<Object> list = new ArrayList<Object>(newObject.size());
            for (DynamicObject dyn : newObject) {
                Object goodsid = dyn.get(PROD_NUMBER + ".id");
                if (dyn.getDynamicObject("protocolentry") == null) { // 分录没有协议的时候，直接过滤，商品无法维护。
                    continue;
                }
                long tarPurPlanid = dyn.getDynamicObject("protocolentry").getDynamicObject("purplanid").getLong("id");
                if (null != goodsid && purplanid == tarPurPlanid) {
                    list.add(dyn.get(PROD_NUMBER + ".id"));
                }
            }
            if (list.size() > 0) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", list));
            }
            if ("1".equals(biztype)) {
                showParameter.setMultiSelect(false);
            }
        }
        // 如果有选择协议，则不能选择该协议下已关联的商品。
        Set<Long> goodsSet = new HashSet<>(1024);
        Object protocolid = getModel().getValue("protocolid");
        Object protocolentry = getModel().getValue("protocolentry", event.getRow());
        // Goods on pending (cfmstatus "A") audit bills of the same protocol and biztype are
        // excluded. For differentarea protocols only rows sharing this row's protocol entry count,
        // so a row without an entry adds none.
        if (null != protocolid) {
            QFilter qFilter = new QFilter("protocolid", "=", ((DynamicObject)protocolid).getPkValue());
            qFilter.and("biztype", "=", biztype);// 上下架
            qFilter.and(new QFilter("cfmstatus", "=", "A"));// 待审批
            DynamicObjectCollection prodRequests = QueryServiceHelper.query("pmm_prodaudit",
                "billno,protocolid,entryentity.goods,entryentity.protocolentry", qFilter.toArray());
            for (DynamicObject row : prodRequests) {
                if (((DynamicObject)protocolid).getBoolean("differentarea")) {
                    // For differentarea protocols, only a row with a protocol entry is compared.
                    Long protocolentryId = null == protocolentry ? null : ((DynamicObject)protocolentry).getLong("id");
                    if (null != protocolentryId && protocolentryId.equals(row.getLong("entryentity.protocolentry"))) {
                        goodsSet.add(row.getLong("entryentity.goods"));
                    }
                    continue;
                }

                goodsSet.add(row.getLong("entryentity.goods"));
            }
            // Upload bills also exclude goods already in the pool for this protocol, except pool
            // rows in SOLDOUT or BACKMODIFY status. For differentarea protocols, a pool row counts
            // only when it shares this row's protocol entry or purchase plan.
            if ("1".equals(biztype)) {
                QFilter prodPoolQFilter = new QFilter("protocol", "=", ((DynamicObject)protocolid).getPkValue());
                prodPoolQFilter.and(new QFilter("mallstatus", "!=", MallStatusEnum.SOLDOUT.getVal())
                    .and("mallstatus", "!=", MallStatusEnum.BACKMODIFY.getVal()));
                DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool",
                    "goods,protocol,protocolentry,protocolentry.purplanid", prodPoolQFilter.toArray());
                for (DynamicObject prodPool : prodPools) {
                    if (((DynamicObject)protocolid).getBoolean("differentarea")) {
                        if (null == protocolentry) {
                            continue;
                        }
                        DynamicObject protocolentryDyn = (DynamicObject)protocolentry;
                        Long protocolentryId = protocolentryDyn.getLong("id");
                        Long purplanid = protocolentryDyn.getDynamicObject("purplanid").getLong("id");
                        if (protocolentryId.equals(prodPool.getLong("protocolentry"))
                            || purplanid.equals(prodPool.getLong("protocolentry.purplanid"))) {
                            goodsSet.add(prodPool.getLong("goods"));
                        }
                    } else {
                        goodsSet.add(prodPool.getLong("goods"));
                    }
                }
                // 员工协议冲突商品排除。
                if (!dataEntity.getDynamicObject("protocolid").getBoolean("differentarea")
                    || null != getModel().getValue("protocolentry", event.getRow())) {
                    // Conflict exclusion runs for protocols without differentarea, or for
                    // differentarea ones when this row has a protocol entry, which
                    // getGoodsIdsByConflict reads for its row.
                    Set<Long> goodsIdsByConflict = getGoodsIdsByConflict(event.getRow());
                    if (goodsIdsByConflict.size() > 0) {
                        qfilter.and(new QFilter("id", "not in", goodsIdsByConflict));
                    }
                }
            } else {
                // 已选协议不再商家商品范围内
                qfilter.and(new QFilter("protocolentry.prodpool.mallstatus", "in",
                    Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal())));// 上下架
                // For non-upload bills with a protocol, goods must have a SOLD or UNSOLD pool row
                // under this protocol.
                qfilter.and(new QFilter("protocolentry.protocol", "=", ((DynamicObject)protocolid).getPkValue()));
                // 存在协议
                // 存在协议但是却不是同区属同品，需要将已维护的商品进行过滤。
                if (dataEntity.getDynamicObject("protocolid").getBoolean("differentarea")) {
                    if (null != protocolentry) { // 存在协议明细，则直接按行来过滤
                        DynamicObject protocolentryDyn = (DynamicObject)protocolentry;
                        qfilter.and(
                            new QFilter("protocolentry.prodpool.protocolentry", "=", protocolentryDyn.getLong("id")));
                    } else {// 协议明细没有选择的时候，比较麻烦
                        DynamicObjectCollection entProdmanages =
                            QueryServiceHelper.query("ent_prodmanage", "protocolentry.prodpool,id,protocolentry.prodpool.protocolentry",
                                qfilter.toArray());// 协议下的商品池子
                        // Without a protocol entry, candidate pool rows are keyed
                        // "goodsId_protocolEntryId", e.g. "7_11" → pool 501, and keys already used
                        // by bill rows are removed. The remaining pool ids restrict the picker; if
                        // none remain, no pool restriction is added and the other filters still
                        // apply.
                        Map<String, Long> goods_poolIdMap = new HashMap<String, Long>(1024);
                        for (DynamicObject row : entProdmanages) { //把过滤完后的商品池找到
                            String key = row.getString("id") + "_" + row.getString("protocolentry.prodpool.protocolentry");
                            goods_poolIdMap.put(key, row.getLong("protocolentry.prodpool"));
                        }
                        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
                        for (DynamicObject row : entryCol) {
                            if (null != row.get(GOODS) && null != row.get("protocolentry")) {
                                String key = row.getString("goods_id") + "_" + row.getString("protocolentry_id");
                                goods_poolIdMap.remove(key);
                            }
                        }
                        if (goods_poolIdMap.size() > 0) {
                            Set<Long> poolIds = new HashSet<Long>(1024);
                            for (Map.Entry<String, Long> map : goods_poolIdMap.entrySet()) {
                                poolIds.add(map.getValue());
                            }
                            qfilter.and(new QFilter("protocolentry.prodpool", "in", poolIds));
                        }
                    }
                }
            }
        } else {// 下载时，选择中上下架
            // Without a protocol, upload bills pick goods whose pool status is SOLDOUT, TEMPSTATUS
            // or BACKMODIFY, and other bills SOLD or UNSOLD; in both cases only pool rows with
            // protocol 0 count.
            if ("1".equals(biztype)) {
                qfilter.and(
                    new QFilter("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.SOLDOUT.getVal()).or("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.TEMPSTATUS.getVal())
                        .or("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.BACKMODIFY.getVal())); // 下架
            } else {
                qfilter.and(new QFilter("protocolentry.prodpool.mallstatus", "in",
                    Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal())));
            }
            qfilter.and(new QFilter("protocolentry.protocol", "=", 0L));
        }
        showParameter.getListFilterParameter().getQFilters().add(qfilter);
        // 上面商家的选择，根据组织隔离，这边就不用受权限限制的影响，所以过滤正式库的商品。
        // 将商品已经关联的给过滤掉。
        if (goodsSet.size() > 0) {
            // goodsSet holds the goods gathered above from pending bills and from the pool, and is
            // excluded through a separate filter.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", goodsSet));
        }
        showParameter.setCustomParam("ismergerows", Boolean.TRUE);
    }

    /**
     * 如果有选择协议，则不能选择与协议内已关联的商品有重叠商品
     */
    private Set<Long> getGoodsIdsByConflict(int rowIndex) {
        //同属同品商品校验
        //应避免删除其他的已录入的分录
        Set<Long> remoeGoodsIds=new HashSet<Long>(1024);
        // Returns the goods this row must not pick. These are goods already in other protocols of
        // the same supplier that overlap this protocol in time and clash by purmode "1" or shared
        // orgs, plus goods on pending requests and, for differentarea protocols, goods on rows
        // whose plans share an org. A missing protocol or supplier gives an empty set.
        DynamicObject protocol = (DynamicObject)getModel().getValue("protocolid");
        DynamicObject supplier = (DynamicObject)getModel().getValue(SUPPLIER);
        //无协议需校验商家，有协议又需要查询协议内商品池
        if(protocol==null || supplier==null) {
            return remoeGoodsIds;
        }
        Date effectdate = protocol.getDate("effectdate");
        // The invalid date is moved to the end of its day, so the overlap check covers that whole
        // last day.
        Date invaliddate = DateUtil.string2date(DateUtil.getFormatEndDate(protocol.getDate("invaliddate")),"yyyy-MM-dd HH:mm:ss");//对比时包含全天
        //先查所有可能冲突不可选的协议
        QFilter qFilter=new QFilter("partyb.id", "=",supplier.getLong("id"));
        // Overlap as a query: other.effectdate <= this.invaliddate and other.invaliddate >=
        // this.effectdate. This protocol matches itself when its partyb is the supplier, and that
        // entry supplies srcDataMap below.
        qFilter.and(new QFilter("effectdate", "<=",invaliddate));
        qFilter.and(new QFilter("invaliddate", ">=",effectdate));
        Map<Long,Map<String,Object>> protocolId_DynMap=getProtocolMap(qFilter);
        String purmode=protocol.getString("purmode");
        Set<Long> conflictIds=new HashSet<Long>(1024);
        Long srcProtocolId=protocol.getLong("id");
        Map<String,Object> srcDataMap=protocolId_DynMap.get(srcProtocolId);
        Set<Long>srcOrgSet=(Set<Long>)srcDataMap.get("orgs");//包括协议组织及分录组织
        for(Map.Entry<Long, Map<String, Object>> map:protocolId_DynMap.entrySet()) {
            Long id=map.getKey();
            if(srcProtocolId.equals(id)) {
                continue;
            }
            Map<String,Object> dataMap=map.getValue();
            Date tarEffectdate=(Date)dataMap.get("effectdate");
            Date tarInvaliddate=(Date)dataMap.get("invaliddate");
            Set<Long>tarOrgSet=(Set<Long>)dataMap.get("orgs");
            Set<Long>diffOrgIds=getDiffOrgId(srcOrgSet,tarOrgSet);
            // Protocols with a null date are skipped, and the overlap is checked again against the
            // end-of-day invalid date.
            if(null==tarEffectdate ||null==tarInvaliddate || (effectdate.after(tarInvaliddate) ||invaliddate.before(tarEffectdate))) {
                continue;
            }
            // A target conflicts when this protocol's purmode is "1" or the org sets overlap;
            // getDiffOrgId treats an empty target org set as overlapping all source orgs.
            if(purmode.equals("1")||diffOrgIds.size()>0){//专区或组织冲突
                conflictIds.add(id);
            }
        }
        boolean differentarea=protocol.getBoolean("differentarea");
        DynamicObjectCollection entryCol=getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if(conflictIds.size()>0) {
            // For differentarea, the source org set is narrowed to the orgs of this row's protocol
            // entry's purchase plan, when getProtocolMap recorded them.
            if(differentarea) {//如果是同区属同品，对应分录需校验组织，否则才校验整个协议
                DynamicObject row=entryCol.get(rowIndex);
                Long protocolentryId=row.getDynamicObject("protocolentry").getLong("id");
                Map<Long,Object> entryOrgs=(Map<Long,Object>)srcDataMap.get("entryOrgs");
                if(null !=entryOrgs.get(protocolentryId)) {
                    srcOrgSet=(Set<Long>)entryOrgs.get(protocolentryId);
                }
            }
            // Pool goods in conflicting protocols count only with protocol status A or B, mall
            // status A or B, and sale status A or C.
            QFilter filter2=new QFilter("protocol.id", "in",conflictIds);
            QFilter protocolStatus=new QFilter("protocol.protocolstatus", "=","A");
            protocolStatus.or(new QFilter("protocol.protocolstatus", "=","B"));
            QFilter malstatus = new QFilter("mallstatus","=","A");
            malstatus.or(new QFilter("mallstatus","=","B"));
            QFilter salestatus = new QFilter("salestatus", "=","A");
            salestatus.or(new QFilter("salestatus","=","C"));
            filter2.and(protocolStatus).and(malstatus).and(salestatus);
            String prodSectlors="id,goods.id,entryentity.orgname,isgoodvisible";
            DynamicObjectCollection prodDynColl=QueryServiceHelper.query("pmm_prodpool",prodSectlors, new QFilter[] {filter2});
            boolean isgoodvisible=(boolean)srcDataMap.get("isgoodvisible");//协议级是否跨组织
            for(DynamicObject row:prodDynColl) {
                // A pool row's goods are excluded when this protocol is goods-visible across orgs,
                // when the row's entry org is in the source org set, or when the pool row itself
                // is goods-visible.
                if(isgoodvisible ||srcOrgSet.contains(row.getLong("entryentity.orgname"))||row.getBoolean("isgoodvisible")) {
                    remoeGoodsIds.add(row.getLong("goods.id"));
                }
            }
        }
        //还需避免与其他还没提交的单据冲突:如果是专区则需对比分录的专区，如果含有多组织只需对比协议的组织（不与分录的组织冲突）
        remoeGoodsIds.addAll(getGoodsIdsByProdRequest(supplier.getLong("id"),srcProtocolId,rowIndex));
        //由于下架关联，已选但是未提交的商品（若有关联需进行过滤，只需看采购计划关联的组织有无重叠即可）
        if(differentarea) {
            remoeGoodsIds.addAll(getConflictGoodsIdsByPurPlan(rowIndex,srcProtocolId));
        }
        return remoeGoodsIds;

    }

    /**
     * Builds a map of each purchase plan to its orgs from this protocol's pmm_purchaseplan rows
     * (one query row per plan entry), then excludes goods on other rows whose plan shares an org
     * with this row's plan. Example: this plan has orgs [1,2]; another row's plan [2,3] excludes
     * its goods, and [4] keeps them.
     */
    private Set<Long> getConflictGoodsIdsByPurPlan(int rowIndex,Long srcProtocolId) {
        DynamicObjectCollection entryCols=getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        QFilter qFilter1=new QFilter("protocol.id","=",srcProtocolId);
        String selectors="id,entryentity.org";
        DynamicObjectCollection pmmPurPlans=QueryServiceHelper.query("pmm_purchaseplan",selectors, qFilter1.toArray());
        Map<Long,List<Long>> purPlanMap=new HashMap<Long,List<Long>>(1024);
        for(DynamicObject row:pmmPurPlans) {
            List<Long> orgIds=new ArrayList<Long>(1024);
            if(null !=purPlanMap.get(row.getLong("id"))) {
                orgIds=purPlanMap.get(row.getLong("id"));
            }
            orgIds.add(row.getLong("entryentity.org"));
            purPlanMap.put(row.getLong("id"), orgIds);
        }
        Set<Long> goodsIds=new HashSet<Long>(1024);
        Long curPurPlanId=entryCols.get(rowIndex).getDynamicObject("protocolentry").getLong("purplanid.id");
        List<Long> curOrgIds=purPlanMap.get(curPurPlanId);
        for(DynamicObject row :entryCols) {
            // The current row is recognised by seq - 1 == rowIndex, which relies on seq being the
            // 1-based position.
            if(null ==row.get(GOODS)|| row.getInt("seq")-1 ==rowIndex) {
                continue;
            }
            long purPlanId=row.getDynamicObject("protocolentry").getLong("purplanid.id");
            List<Long> tarOrgIds=purPlanMap.get(purPlanId);
            for(Long orgId:curOrgIds) {
                if(tarOrgIds.contains(orgId)) {
                    goodsIds.add(row.getLong("goods.id"));
                    break;
                }
            }
        }
        return goodsIds;

    }

    /**
     * Returns a map from protocol id to effectdate, invaliddate, orgs (the set of entry orgnames)
     * and isgoodvisible, plus entryOrgs for differentarea protocols. The query yields one row per
     * protocol entry, so rows with the same id merge into one map and one org set. Entries of
     * purmode "1" protocols, or with org id 0, add no org.
     */
    private Map<Long,Map<String,Object>> getProtocolMap(QFilter qFilter) {
        String selectors="id,effectdate,invaliddate,purmode,entryentity.orgname,differentarea,isgoodvisible";
        Map<Long,Map<String,Object>> protocolId_DynMap=new HashMap<Long,Map<String,Object>>(1024);
        DynamicObjectCollection pmmProtocols=QueryServiceHelper.query("pmm_protocol",selectors, qFilter.toArray());
        Set<Long> differentareaProtocolIds=new HashSet<Long>(1024);
        for(DynamicObject row:pmmProtocols) {
            Long id= row.getLong("id");
            if(row.getBoolean("differentarea")) {
                differentareaProtocolIds.add(id);
            }
            Date effectdate=row.getDate("effectdate");
            Date invaliddate=row.getDate("invaliddate");
            Map<String,Object> dataMap=new HashMap<String,Object>(1024);
            Set<Long> orgIDSet=new HashSet<Long>(1024);
            if(null !=protocolId_DynMap.get(id)) {
                dataMap=protocolId_DynMap.get(id);
                orgIDSet=(Set<Long>)dataMap.get("orgs");
            }
            if(!"1".equals(row.getString("purmode")) &&row.getLong("entryentity.orgname")!=0 ) {
                orgIDSet.add(row.getLong("entryentity.orgname"));
            }
            dataMap.put("effectdate", effectdate);
            dataMap.put("invaliddate", invaliddate);
            dataMap.put("orgs", orgIDSet);
            dataMap.put("isgoodvisible",row.getBoolean("isgoodvisible"));
            protocolId_DynMap.put(id, dataMap);
        }
        // A second pass for differentarea protocols reads entryentity1 and maps each protocol
        // entry id to its purchase plan's org set. Example: entries 31 and 32 both on plan 9 with
        // purorgs 1 and 2 each map to {1, 2}, and share the same set object.
        if(differentareaProtocolIds.size()>0) {//同区属同品，需要通过组织校验
            qFilter=new QFilter("id", "in",differentareaProtocolIds);
            selectors="id,effectdate,invaliddate,purmode,entryentity1.id,"
                + "entryentity1.purplanid,entryentity1.purorg,differentarea";
            pmmProtocols=QueryServiceHelper.query("pmm_protocol",selectors, qFilter.toArray());
            Map<Long,Set<Long>> purPlanId_OrgsMap=new HashMap<Long,Set<Long>>(1024);
            Map<Long,Long> entryId_purPlanIdMap=new HashMap<Long,Long>(1024);
            Map<Long,List<Long>> protocolId_entrysMap=new HashMap<Long,List<Long>>(1024);
            for(DynamicObject row:pmmProtocols) {
                Long id=row.getLong("id");
                Long entryId=row.getLong("entryentity1.id");
                List<Long> entrys=new ArrayList<Long>(1024);
                if(null !=protocolId_entrysMap.get(id)) {
                    entrys=protocolId_entrysMap.get(id);
                }
                entrys.add(entryId);
                protocolId_entrysMap.put(id, entrys);
                Long purplanid=row.getLong("entryentity1.purplanid");
                Long purorg=row.getLong("entryentity1.purorg");
                Set<Long> orgIds=new HashSet<Long>(1024);
                if(null !=purPlanId_OrgsMap.get(purplanid)) {
                    orgIds=purPlanId_OrgsMap.get(purplanid);
                }
                orgIds.add(purorg);
                purPlanId_OrgsMap.put(purplanid, orgIds);
                entryId_purPlanIdMap.put(entryId, purplanid);
            }
            for(Map.Entry<Long, Map<String, Object>> map:protocolId_DynMap.entrySet()) {
                Map<String, Object> value=map.getValue();
                if(differentareaProtocolIds.contains(map.getKey())) {
                    List<Long> protocolEntryIds=protocolId_entrysMap.get(map.getKey());
                    Map<Long,Object> newValueMap=new HashMap<Long,Object>(1024);
                    // Each differentarea protocol from the first query is expected in the second,
                    // because its entry list supplies the keys here.
                    for(Long entryId:protocolEntryIds) {
                        Long purPlanId=entryId_purPlanIdMap.get(entryId);
                        Set<Long> orgIds=purPlanId_OrgsMap.get(purPlanId);
                        newValueMap.put(entryId,orgIds);
                    }
                    value.put("entryOrgs", newValueMap);
                    protocolId_DynMap.put(map.getKey(), value);
                }
            }
        }
        return protocolId_DynMap;
    }

    private Set<Long> getGoodsIdsByProdRequest(long supId ,Long srcProtocolId,int rowIndex){
        // Collects goods on ent_prodrequest bills of this supplier with biztype "1" and cfmstatus
        // or billstatus "A". It keeps goods whose protocols overlap this one in time and clash by
        // purmode "1" or org. Rows without a protocol or goods (null or 0) are skipped. For
        // requests on differentarea protocols, the clash is checked per protocol entry against
        // that entry's plan orgs.
        Set<Long> removeGoodsIds=new HashSet<Long>(1024);
        DynamicObjectCollection entryCol=getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject protocol = (DynamicObject)getModel().getValue("protocolid");
        if(protocol==null) {
            return removeGoodsIds;
        }
        boolean differentarea=protocol.getBoolean("differentarea");
        QFilter filter=new QFilter("supplier.id", "in",supId);
        QFilter statusFilter=new QFilter("cfmstatus","=","A");
        statusFilter.or(new QFilter("billstatus","=","A"));
        filter.and(statusFilter);
        filter.and(new QFilter("biztype", "=","1"));
        String prodSectlors="id,entryentity.goods.id,protocolid,billno,protocolid.differentarea,entryentity.protocolentry";
        DynamicObjectCollection prodDynColl=QueryServiceHelper.query("ent_prodrequest",prodSectlors, new QFilter[] {filter});
        Map<Long,List<Long>> protocolId_GoodsIdMap=new HashMap<Long,List<Long>>(1024);
        Set<Long> differentAreaProtocols=new HashSet<Long>(1024);
        Map<Long,Long> protocolEntryId_GoodsIdMap=new HashMap<Long,Long>(1024);
        for(DynamicObject prod:prodDynColl) {
            Long protocolId=prod.getLong("protocolid");
            Long goodsId=prod.getLong("entryentity.goods.id");
            if(null==protocolId ||protocolId.equals(0L)|| null==goodsId ||goodsId.equals(0L)) {
                continue;
            }
            List<Long> goodsIds=new ArrayList<Long>(1024);
            if(null!=protocolId_GoodsIdMap.get(protocolId)) {
                goodsIds=protocolId_GoodsIdMap.get(protocolId);
            }
            goodsIds.add(goodsId);
            protocolId_GoodsIdMap.put(protocolId,goodsIds);
            if(prod.getBoolean("protocolid.differentarea")) {
                differentAreaProtocols.add(protocolId);
                protocolEntryId_GoodsIdMap.put(prod.getLong("entryentity.protocolentry"), goodsId);
            }
        }
        if(protocolId_GoodsIdMap.size()>0) {
            QFilter qFilter=new QFilter("id", "in",protocolId_GoodsIdMap.keySet());
            // This protocol is added to the query with or, so its dates and orgs are available as
            // srcDataMap.
            qFilter.or(new QFilter("id", "=",srcProtocolId));
            Map<Long,Map<String,Object>> protocolId_DynMap=getProtocolMap(qFilter);
            Map<String,Object> srcDataMap=protocolId_DynMap.get(srcProtocolId);
            Date effectdate= (Date)srcDataMap.get("effectdate");
            Date invaliddate=(Date)srcDataMap.get("invaliddate");
            Set<Long>srcOrgSet=(Set<Long>)srcDataMap.get("orgs");
            if(differentarea) {//与本次协议逐个比较，有组织交集时，取协议明细关联下架的商品过滤
                DynamicObject row=entryCol.get(rowIndex);
                Long protocolentryId=row.getDynamicObject("protocolentry").getLong("id");
                Map<Long,Object> entryOrgs=(Map<Long,Object>)srcDataMap.get("entryOrgs");
                if(null !=entryOrgs.get(protocolentryId)) {
                    srcOrgSet=(Set<Long>)entryOrgs.get(protocolentryId);
                }
            }
            String purmode=protocol.getString("purmode");
            for(Map.Entry<Long, Map<String, Object>> map:protocolId_DynMap.entrySet()) {
                Long id=map.getKey();
                if(srcProtocolId.equals(id)) {
                    continue;
                }
                Map<String,Object> dataMap=map.getValue();
                Date tarEffectdate=(Date)dataMap.get("effectdate");
                Date tarInvaliddate=(Date)dataMap.get("invaliddate");
                Set<Long>tarOrgSet=(Set<Long>)dataMap.get("orgs");
                Set<Long>diffOrgIds=getDiffOrgId(srcOrgSet,tarOrgSet);
                if(null==tarEffectdate ||null ==tarInvaliddate ||(effectdate.after(tarInvaliddate) || invaliddate.before(tarEffectdate))) {
                    continue;
                }
                // Differentarea targets compare each entry's org set and exclude only the goods
                // recorded for that entry; other targets exclude all their requested goods at
                // once.
                if(differentAreaProtocols.contains(map.getKey())) {//同专区分录判断,以校验
                    Map<Long,Object> entryOrgs=(Map<Long,Object>)dataMap.get("entryOrgs");
                    for(Map.Entry<Long,Object> entryOrgsMap:entryOrgs.entrySet()) {
                        Set<Long> orgs=(Set<Long>) entryOrgsMap.getValue();
                        diffOrgIds=getDiffOrgId(srcOrgSet,orgs);
                        if(diffOrgIds.size()>0 &&null !=protocolEntryId_GoodsIdMap.get(entryOrgsMap.getKey())) {
                            removeGoodsIds.add(protocolEntryId_GoodsIdMap.get(entryOrgsMap.getKey()));
                        }
                    }
                }else {
                    if(purmode.equals("1")||diffOrgIds.size()>0) {
                        if(null !=protocolId_GoodsIdMap.get(id)) {
                            removeGoodsIds.addAll(protocolId_GoodsIdMap.get(id));
                        }
                    }
                }
            }
        }
        return removeGoodsIds;
    }

    private Set<Long> getDiffOrgId(Set<Long> srcOrgs,Set<Long> tarOrgs){
        // Returns the orgs found in both sets, e.g. {1,2} and {2,3} give {2}. An empty target
        // returns the source set itself, not a copy, so an org-less protocol counts as overlapping
        // every source org. An empty source gives an empty result.
        Set<Long> differOrgIds=new HashSet<Long>(1024);
        if(tarOrgs.size()==0) {
            return srcOrgs;
        }
        for(Long id:srcOrgs) {
            if(tarOrgs.contains(id)) {
                differOrgIds.add(id);
            }
        }
        return differOrgIds;
    }

    private void setProtocolFilter(ListShowParameter showParameter) {
        // Offers protocols with confirmstatus and billstatus "C" and protocolstatus A or B,
        // belonging to the header org and, when set, having the header supplier as partyb; the
        // header org must be set. Protocols already on a pmm_prodaudit with cfmstatus E or A are
        // then removed, and the final id list replaces the picker's filter.
        QFilter qFilter = new QFilter("confirmstatus","=","C");
        qFilter.and(new QFilter("billstatus","=","C"));
        QFilter cfmStatusQFilter=new QFilter("protocolstatus", "=", "A");
        cfmStatusQFilter.or(new QFilter("protocolstatus", "=", "B"));
        qFilter.and(new QFilter("billstatus","=","C")); // 单据状态是审批通过
        qFilter.and(cfmStatusQFilter);
        if(null!=getModel().getValue("supplier")) {
            DynamicObject supplier = (DynamicObject)getModel().getValue("supplier");
            qFilter.and(new QFilter("partyb","=",supplier.getLong("id")));
        }
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        qFilter.and(new QFilter("org","=",org.getLong("id")));
        // 如果有上传单，则需另外过滤相关协议。
        Set<Long> protocolIDS=new HashSet<Long>(1024);
        DynamicObjectCollection protocolCols=QueryServiceHelper.query("pmm_protocol","id", qFilter.toArray());
        for(DynamicObject info:protocolCols) {
            protocolIDS.add(info.getLong("id"));
        }
        qFilter=new QFilter("protocolid","in",protocolIDS);
        QFilter entReqcfmStatusQFilter=new QFilter("cfmstatus","=","E");
        entReqcfmStatusQFilter.or(new QFilter("cfmstatus","=","A"));
        qFilter.and(entReqcfmStatusQFilter);
        DynamicObjectCollection prodrequestCols=QueryServiceHelper.query("pmm_prodaudit","protocolid",qFilter.toArray());
        for(DynamicObject info:prodrequestCols) {
            protocolIDS.remove(info.getLong("protocolid"));
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", protocolIDS));

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IDataModel model = this.getModel();
        // Re-runs the goods fill for every imported row so derived fields match its goods, then
        // restores the imported tax price and recomputes price, because doProdChange overwrites
        // the tax price. Rows are matched to the source data by entry id, and a source row with no
        // goods clears the row's goods.
        DynamicObjectCollection billentrys = (DynamicObjectCollection)model.getValue(ENTRY_ENTITY);
        List<Object> dataList = (List)e.getSourceData().get(ENTRY_ENTITY);
        for (DynamicObject row : billentrys) {
            // seq - 1 serves as the row index, assuming seq is the 1-based position.
            int seq = row.getInt("seq") - 1;
            for (Object obj : dataList) {
                Map<String, Object> entry = (Map)obj;
                if (row.getString("id").equals(entry.get("id"))) {
                    if (entry.get(PROD_NUMBER) == null) { // 商品为空
                        model.setValue(PROD_NUMBER, null, seq);
                        row.set(PROD_NUMBER, null);
                    }
                }
            }
            // Captured before doProdChange overwrites it. Example: imported 12.00 and pool 10.00;
            // doProdChange sets 10.00, then 12.00 is restored and price is recomputed from it.
            BigDecimal taxprice = row.getBigDecimal(PROD_TAXPRICE);
            doProdChange(seq, model, PROD_NUMBER);
            if (null == row.getDynamicObject(PROD_NUMBER)) {
                continue;
            }
            model.setValue(PROD_TAXPRICE, taxprice, seq);
            calTaxprice(model, seq, PROD_TAXPRICE);

        }
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        // For the goods field, the first id found by an exact match on the import's search key and
        // value is added to the candidates; other fields keep the default results.
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> map : searchResult.entrySet()) {
            if (PROD_NUMBER.equals(map.getKey().getFieldKey())) {
                String searchKey = map.getKey().getSearchKey();
                String searchValue = map.getKey().getSearchValue();
                QFilter qFilter = new QFilter(searchKey, "=", searchValue);
                DynamicObjectCollection prods =
                    QueryServiceHelper.query(map.getKey().getEntityNumber(), "id", qFilter.toArray());
                if (prods.size() > 0) {
                    map.getValue().add(prods.get(0).getLong("id"));
                }
            }
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // The import is cancelled unless an ent_prodrequest with the imported billno exists and
        // its supplier number and protocol billno equal the imported ones. The source data must
        // contain supplier and protocolid maps.
        Map<String, Object> supplierCOl = (Map<String, Object>)e.getSourceData().get(SUPPLIER);
        Map<String, Object> protocolidCol = (Map<String, Object>)e.getSourceData().get("protocolid");
        Object supNumber = supplierCOl.get("number");// 导入供应商编号
        Object proBillno = protocolidCol.get("billno"); // 导入协议编码
        Object billno = e.getSourceData().get("billno");// 导入的上下架单据编号
        QFilter prodFilter = new QFilter("billno", "=", billno);
        DynamicObjectCollection prodreques =
            QueryServiceHelper.query("ent_prodrequest", "bizpartner,curr,supplier.number,protocolid.billno,"
                + "protocolid.effectdate,protocolid.invaliddate", prodFilter.toArray());
        // No matching request cancels the import and suppresses afterImportData.
        if (prodreques.size() == 0) {
            String msg = ResManager.loadKDString("引入失败：该数据不存在。", "PmmProdAuditEdit_5", "scm-pmm-formplugin",
                new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(String.format(msg));
            e.setFireAfterImportData(false);
            return;
        }
        // Only the first returned request row is compared.
        String srcNumber = prodreques.get(0).getString("supplier.number");// 供应商编号
        String srcBillno = prodreques.get(0).getString("protocolid.billno"); // 供应商协议单号
        Date proEffectDate = prodreques.get(0).getDate("protocolid.effectdate");
        Date proInvalidDate = prodreques.get(0).getDate("protocolid.invaliddate");

        if (null == supNumber || !supNumber.equals(srcNumber)) {
            String msg = ResManager.loadKDString("引入失败：引入商家编码与当前单据商家编码不一致。", "PmmProdAuditEdit_6",
                "scm-pmm-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(String.format(msg));
            e.setFireAfterImportData(false);
            return;
        } else if (null == proBillno || !proBillno.equals(srcBillno)) {
            String msg = ResManager.loadKDString("引入失败：引入协议编码与当前单据协议编码不一致。", "PmmProdAuditEdit_7",
                "scm-pmm-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(String.format(msg));
            e.setFireAfterImportData(false);
            return;
        }
        List<Object> entryCOl = (List<Object>)e.getSourceData().get(ENTRY_ENTITY);
        // For each row, dates parsed as yyyy-MM-dd must satisfy: protocol effect ≤ price effect,
        // price invalid ≤ protocol invalid, and price effect ≤ price invalid. A missing date
        // string skips its checks. The first failing row cancels the whole import with a message
        // at row i, e.g. a price effect date one day before the protocol's.
        for (int i = 0; i < entryCOl.size(); i++) {
            Map<String, Object> row = (Map<String, Object>)entryCOl.get(i);
            String priceEffectDateStr = (String)row.get(PRICEEFFECTDATE);
            String priceInvalidDateStr = (String)row.get(PRICEINVALIDDATE);
            // 有效期间限制
            if (null != priceEffectDateStr) {
                Date priceEffectDate = DateUtil.string2date(priceEffectDateStr, "yyyy-MM-dd");
                if (priceEffectDate.before(proEffectDate)) {
                    String msg = ResManager.loadKDString("价格生效日期不能早于协议生效日期。", "PmmProdAuditEdit_8", "scm-pmm-formplugin",
                        new Object[0]);
                    e.setCancel(true);
                    e.addCancelMessage(0, i, msg);
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            if (null != priceInvalidDateStr) {
                Date priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, "yyyy-MM-dd");
                if (priceInvalidDate.after(proInvalidDate)) {
                    String msg = ResManager.loadKDString("价格失效日期不能晚于协议失效日期。", "PmmProdAuditEdit_9", "scm-pmm-formplugin",
                        new Object[0]);
                    e.setCancel(true);
                    e.addCancelMessage(0, i, msg);
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            if (null != priceEffectDateStr && null != priceInvalidDateStr) {
                Date priceEffectDate = DateUtil.string2date(priceEffectDateStr, "yyyy-MM-dd");
                Date priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, "yyyy-MM-dd");
                if (priceEffectDate.after(priceInvalidDate)) {
                    String msg = ResManager.loadKDString("价格生效日期不能晚于价格失效日期。", "PmmProdAuditEdit_10", "scm-pmm-formplugin",
                        new Object[0]);
                    e.setCancel(true);
                    e.addCancelMessage(0, i, msg);
                    e.setFireAfterImportData(false);
                    return;
                }
            }
        }
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent event) {
        // Goods fuzzy-search results go to MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber.
        // Nothing is set back on the event, so any change has to happen on the event's own list.
        List<Object> queryData = event.getQueryData();
        MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(queryData);

    }
}
