/*
 * Backs the goods edit form. When data is bound, it shows or hides fields by mall version and
 * fills the two rich-text editors. New and copied records get a default create organization and
 * supplier-based values. While the user edits, price and tax price are kept in step, and the flag
 * field stops each write from triggering the reverse calculation. Lookup lists for attributes,
 * attribute values, materials and organization are narrowed by category and permission. Before
 * save, editor text and derived values are written back into the model. Successful saves then
 * refresh the view, which runs the bind step again.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

/**
 * 商品编辑插件
 */
public class GoodsManageEdit extends AbstractMalFormPlugin implements BeforeF7SelectListener {
    private static final String RICHTEXTEDITORAP = "richtexteditorap";
    private static final String RICHTEXTEDITORAP1 = "richtexteditorap1";
    /**
     * Used in place of a missing price, tax price or tax rate, so the calculations always get a
     * number.
     */
    private BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Set to true just before this plugin writes price or tax price. The change event caused by
     * that write sees the flag, clears it and returns, so price and tax price do not keep
     * recalculating each other.
     */
    private boolean flag = false;
    private String PRICE = "price";
    private String TAXPRICE = "taxprice";
    private String TAXRATE = "taxrate";
    private String TAXTYPE = "taxtype";
    /**
     * Form opened by the preview button when the default mall version check is false.
     */
    private final static String MAL_PRODUCTDETAIL = "mal_productdetail";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When the default mall version check is false, protocol, visibility, barcode and SPU
        // fields are hidden and create org is locked. When it is true, mall status, central
        // purchase type and remark are hidden instead.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_queryprotocol", "isprotocolprod", "isgoodsvisible", "advconap", "barcode", "spunumber"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"mallstatus", "centralpurtype", "remark"});
        }
        RichTextEditor richTextEditor = (RichTextEditor) this.getControl(RICHTEXTEDITORAP);
        RichTextEditor richTextEditor1 = (RichTextEditor) this.getControl(RICHTEXTEDITORAP1);
        IDataModel dataModel = this.getModel();
        // Null model values become empty strings so the emptiness checks below can treat both
        // cases the same.
        String contentTag = dataModel.getValue("content_tag") == null ? "" : dataModel.getValue("content_tag").toString();
        String content = dataModel.getValue("content") == null ? "" : dataModel.getValue("content").toString();
        String specificationTag = dataModel.getValue("specification_tag") == null ? "" : dataModel.getValue("specification_tag").toString();
        String specification = dataModel.getValue("specification") == null ? "" : dataModel.getValue("specification").toString();

        // The tagged field wins. The plain field is shown only when the tagged one is empty, for
        // example an imported row whose tag was never set.
        if (StringUtils.isNotEmpty(contentTag)) {
            richTextEditor.setText(contentTag);
        }
        if (StringUtils.isEmpty(contentTag) && StringUtils.isNotEmpty(content)) {
            richTextEditor.setText(content);
        }
        if (StringUtils.isNotEmpty(specificationTag)) {
            richTextEditor1.setText(specificationTag);
        }
        if (StringUtils.isEmpty(specificationTag) && StringUtils.isNotEmpty(specification)) {
            richTextEditor1.setText(specification);
        }

        // A non-zero id means the record already has a stored id, and from then on the unit can no
        // longer be changed.
        if (getModel().getDataEntity().getLong("id") != 0) {
            getView().setEnable(Boolean.FALSE, new String[]{"unit"});
        }

    }

    /**
     * 新建单据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A "node" parameter passed by the opening page presets the category.
        if (null != customParams.get("node")) {
            this.getModel().setValue("category", customParams.get("node"));
        }
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
        }
        // Standard starts at a fixed reference id, and mapping status starts at "0".
        this.getModel().setValue("standard", "944841720602823680");
        this.getModel().setValue("prodmatmappingstatus", "0");

        // The create org is set from the passed parameters first. The supplier step runs after it,
        // so it can overwrite that value.
        setCreateOrgValue(customParams);

        doSupplierChange(MalOrderUtil.getDefaultMalVersion());


    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy goes through the same create org defaulting as a new record and does not keep the
        // source's value.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        setCreateOrgValue(customParams);
        doSupplierChange(MalOrderUtil.getDefaultMalVersion());
    }

    /**
     * 设置创建组织的默认值
     */
    private void setCreateOrgValue(Map<String, Object> customParams) {
        // Holds the organizations where the user has purchase view permission on pmm_prodmanage.
        // Any create org chosen below must be in this list.
        List<Long> purOrgIds = OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage");
        Object createOrgFilterValueListJson = customParams.get("createOrgFilterValueList");
        if (null != createOrgFilterValueListJson) {
            List<String> createOrgFilterValueList = (List<String>) createOrgFilterValueListJson;
            // Each listed org the user holds is written in turn. If several match, the last one in
            // the list wins.
            for (String orgId : createOrgFilterValueList) {
                if (StringUtils.isNotBlank(orgId) && purOrgIds.contains(Long.valueOf(orgId))) {
                    this.getModel().setValue("createorg", Long.valueOf(orgId));
                }
            }
        }
        // The fallback runs only when nothing was set and the list is absent or starts with a
        // blank entry. The current org is then used, but only if it is permitted and flagged as a
        // purchase org.
        if (this.getModel().getValue("createorg") == null  && (null == createOrgFilterValueListJson || StringUtils.isBlank(((List<String>) createOrgFilterValueListJson).get(0)))) {
            if (purOrgIds.contains(RequestContext.get().getOrgId())) {
                DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org",
                        "id,fispurchase", new QFilter[]{new QFilter("id", "=", RequestContext.get().getOrgId())});
                if (orgDyn.getBoolean("fispurchase")) {
                    this.getModel().setValue("createorg", RequestContext.get().getOrgId());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        switch (key) {
            case "save":
            case "submit":
                // Save and submit both copy editor text and derived fields into the model before
                // the operation reads it.
                withSave(model);
                break;
            case "delete":
                //删除的时候基础数据对应的商品也需要删除
                DynamicObject dataEntity = getModel().getDataEntity();
                // On delete, the goods id is passed to MalGoodsIncrSyn so the goods data for that
                // id is synced.
                if(null!=dataEntity)
                    PbdMalElasticSearchUtils.MalGoodsIncrSyn("pmm_prodmanage", dataEntity.getLong("id"));
                break;
            default:
                break;
        }
    }

    /**
     * Copies both editors' text into the tagged fields that afterBindData reads back. The shop
     * price mirrors the tax price, and the category long number is refreshed in case the category
     * changed.
     */
    private void withSave(IDataModel model) {
        //富文本的赋值
        final RichTextEditor richTextEditor = (RichTextEditor) this.getControl(RICHTEXTEDITORAP);
        final String text = richTextEditor.getText();
        model.setValue("content_tag", text);
        final RichTextEditor richTextEditor1 = (RichTextEditor) this.getControl(RICHTEXTEDITORAP1);
        final String text1 = richTextEditor1.getText();
        model.setValue("specification_tag", text1);
        BigDecimal shopprice = (BigDecimal) model.getValue("taxprice");
        model.setValue("shopprice", shopprice);

        DynamicObject category = (DynamicObject) model.getValue("category");
        if (null != category) {
            model.setValue("catlongnumber", category.get("longnumber"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The row index is read before the flag check. The attribute duplicate check needs it.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // This is the echo of a price write made by this plugin. Clearing the flag here means only
        // one event is skipped.
        if (flag) {
            flag = false;
            return;
        }
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch(propertyName) {
            // Price edits recompute tax price. Tax price and tax rate edits recompute price, so
            // changing the rate keeps the tax price fixed.
            case "price":
                //计算含税单价
                this.calTaxPriceByPrice(model);
                break;
            case "taxprice":
                //计算单价
                this.calPriceByTaxPrice(model);
                break;
            case "prodattribute":
                //重复的属性值
                model.setValue("prodattributevalue", null);
                this.doCheckAttribute(model, rowIndex);
                break;
            case "taxrate":
                //计算单价
                this.calPriceByTaxPrice(model);
                break;
            case "category":
                //获取商品类目longnumber并保存
                DynamicObject category = (DynamicObject) model.getValue("category");
                if (null != category) {
                    model.setValue("catlongnumber", category.get("longnumber"));
                }
                // Attributes are filtered by category, so changing the category drops every
                // attribute row.
                getModel().deleteEntryData("prodattributeentry");
                break;
            case "supplier":
                doSupplierChange(MalOrderUtil.getDefaultMalVersion());
                break;
        }
    }

    /**
     * 校验属性是否重复
     */
    private void doCheckAttribute(IDataModel model, int rowIndex) {
        // Compares the attribute id chosen on the edited row with the attribute on each entry row.
        // Seq is 1-based and rowIndex is 0-based. For example, if rows 0 and 2 both hold attribute
        // 100 and row 2 is being edited, the row with seq 1 matches the id but seq 1 ≠ 3, so it is
        // a duplicate. The edited row itself, seq 3, is skipped.
        if(null == model.getValue("prodattribute",rowIndex)) {
            return;
        }
        DynamicObject prodAttribute = (DynamicObject) model.getValue("prodattribute",rowIndex);
        Long prodAttributeId = (Long) prodAttribute.get("id");
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("prodattributeentry");
        for (DynamicObject row:entrys) {
            if(null == prodAttribute || null == row.getDynamicObject("prodattribute")) {
                continue;
            }
            Long prodAttributePk = (Long) row.getDynamicObject("prodattribute").getPkValue();
            if(prodAttributePk.equals(prodAttributeId)) {
                if(rowIndex + 1 != row.getInt("seq")) {
                    String msg = ResManager.loadKDString("存在重复的属性，请重新选择", "GoodsManageEdit_2", "scm-pmm-formplugin");
                    this.getView().showErrorNotification(msg);
                    // Clears the attribute, then stops at the first duplicate found.
                    model.setValue("prodattribute", null);
                    break;
                }
            }
        }
    }

    /**
     * 根据单价计算含税单价
     */
    public void calTaxPriceByPrice(IDataModel model) {
        // Missing price or tax rate counts as zero. Rounding uses the currency's price precision.
        BigDecimal price = null == model.getValue(PRICE) ? ZERO : (BigDecimal) model.getValue(PRICE);
        BigDecimal taxRate = null == model.getValue(TAXRATE) ? ZERO : (BigDecimal) model.getValue(TAXRATE);
        int scale = this.getPricePrecision(model);
        //计算含税单价
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        // The flag is set just before the write so the taxprice change event does not recompute
        // price.
        flag = true;
        model.setValue(TAXPRICE, taxPrice);

    }


    /**
     * 根据含税单价计算单价
     */
    public void calPriceByTaxPrice(IDataModel model) {
        String taxType = (String) model.getValue(TAXTYPE);
        BigDecimal taxPrice = null == model.getValue(TAXPRICE) ? ZERO : (BigDecimal) model.getValue(TAXPRICE);
        BigDecimal taxRate = null == model.getValue(TAXRATE) ? ZERO : (BigDecimal) model.getValue(TAXRATE);
        int scale = this.getPricePrecision(model);
        BigDecimal price = null;
        //根据含税单位计算单价
        if ("1".equals(taxType)) {
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        } else {
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        flag = true;
        model.setValue(PRICE, price);
    }

    /**
     * 获取精度
     */
    protected int getPricePrecision(IDataModel datamodel) {
        // Falls back to 6 decimals when no currency is set or the value is not a currency object.
        // Otherwise the currency's own priceprecision is used.
        int pricePrecision = 6;
        Object currency = datamodel.getValue("curr");
        if (null != currency && currency instanceof DynamicObject) {
            DynamicObject curr = (DynamicObject) currency;
            pricePrecision = curr.getInt("priceprecision");
        }
        return pricePrecision;
    }

    /*商城供应商变更*/
    private void doSupplierChange(boolean isMalNewVersion) {
        //新版本不设置创建组织
        if (!isMalNewVersion) {
            // Does nothing when the flag argument is true or no supplier is chosen. Otherwise
            // create org becomes the org of a record in ent_suprequest for this supplier with
            // cfmstatus "B". If there is no such record, the root org is used.
            if (getModel().getValue("supplier") != null) {
                DynamicObject supplier = (DynamicObject) getModel().getValue("supplier");
                QFilter qFilter = new QFilter("supplier", "=", supplier.getLong("id"));
                qFilter.and(new QFilter("cfmstatus", "=", "B"));
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("ent_suprequest", "org", qFilter.toArray());
                if (dynamicObject != null) {
                    getModel().setValue("createorg", dynamicObject.getLong("org"));
                } else {
                    getModel().setValue("createorg", OrgUnitServiceHelper.getRootOrgId());
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This class handles the lookups for attribute, attribute value and material. Create org
        // gets its own permission filter below.
        addItemClickListeners("tbmain");
        addItemClickListeners("tb_auxptytoolbar");
        BasedataEdit prodAttribute = (BasedataEdit) this.getView().getControl("prodattribute");
        prodAttribute.addBeforeF7SelectListener(this);
        BasedataEdit prodattributevalue = (BasedataEdit) this.getView().getControl("prodattributevalue");
        prodattributevalue.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("createorg");
        // The create org control is checked for null before its listener is attached.
        if (orgEdit != null) {
            orgEdit.addBeforeF7SelectListener(evt -> {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                //根据对象标识过滤组织
                setOrgFilter(showParameter);
            });
        }
        BasedataEdit materiel = (BasedataEdit) this.getControl("materiel");
        materiel.addBeforeF7SelectListener(this);
    }

    private void setOrgFilter(ListShowParameter showParameter) {
        List<Long> userHasAllPurPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage");
        // Any filters already on the list are dropped. Only orgs where the user has pmm_prodmanage
        // purchase view permission can be picked.
        showParameter.getListFilterParameter().getQFilters().clear();
        QFilter createOrgQfilter = new QFilter("id", "in", userHasAllPurPermissionOrgs);
        showParameter.getListFilterParameter().getQFilters().add(createOrgQfilter);
    }
    /*
    单据分录的过滤设置
    */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (StringUtils.equals(fieldKey, "prodattribute")) {
            DynamicObject category = (DynamicObject)this.getModel().getValue("category");
            // With no category, the filter uses group 0.
            Long categoryId = category != null ? category.getLong("id") : Long.valueOf(0L);
            // Ids of enabled attributes in the current category are fetched first, then the list
            // is limited to them.
            QFilter prodAttributeFilter = (new QFilter("group", "=", categoryId)).and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("pmm_prodattribute", "id", new QFilter[]{prodAttributeFilter});
            List<Long> idList = (List)prodAttributeDyoCol.stream().map((item) -> {
                return item.getLong("id");
            }).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        // Attribute values depend on the attribute. Without one, the lookup is cancelled and the
        // user is told to pick an attribute first.
        if (StringUtils.equals(fieldKey, "prodattributevalue")) {
            DynamicObject prodAttribute = (DynamicObject)this.getModel().getValue("prodattribute");
            if (null == prodAttribute) {
                this.getView().showMessage(ResManager.loadKDString("请先录入“属性名称”，再录入属性内容", "GoodsManageEdit_1", "scm-pmm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // Values are grouped by the attribute's prodattributename, not by the attribute's own
            // id.
            Long prodAttributeClassId = (Long)prodAttribute.getLong("prodattributename.id");
            QFilter prodAttributeFilter = (new QFilter("group", "=", prodAttributeClassId)).and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("pmm_prodattributevalue", "id", new QFilter[]{prodAttributeFilter});
            List<Long> idList = (List)prodAttributeDyoCol.stream().map((item) -> {
                return item.getLong("id");
            }).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // Materials are limited to those mapped to the goods category. With no category or no
        // mapping, no extra filter is added.
        if (StringUtils.equals(fieldKey, "materiel")){
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = getQFilterByCategoryMapping();
            if (qFilter != null) {
                qFilters.add(qFilter);
            }
        }
    }

    /**
     * 获取商品类别对应的物料过滤
     */
    private QFilter getQFilterByCategoryMapping(){
        DynamicObject category = (DynamicObject) getModel().getValue("category");
        if (category == null) {
            return null;
        }
        long categoryId = category.getLong("id");
        ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
        // The returned map is keyed by category id, so the list for this category is looked up by
        // the same id.
        Map<Long, List<Long>> goodsCategoryMapping = prodMatMappingService.getMaterialIdsByGoodsCategoryMapping(categoryId);
        List<Long> materialIds = goodsCategoryMapping.get(categoryId);
        if (materialIds == null) {
            return null;
        }
        return new QFilter("id", "in", materialIds);
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_preview":
                // The current record's id is passed to the preview page.
                Long id = (Long) this.getModel().getValue("id");
                showDetailPage(id);
                break;
        }
    }

    private void showDetailPage(Long productId) {
        FormShowParameter showParameter = new FormShowParameter();
        // Same version check as afterBindData. The new version opens mal_newproductdetail.
        if(MalOrderUtil.getDefaultMalVersion()) {
            showParameter.setFormId("mal_newproductdetail");
        } else {
            showParameter.setFormId(GoodsManageEdit.MAL_PRODUCTDETAIL);
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> detailParamMap = new HashMap(4);
        // The product id is passed as a string, with origin "pur" sent alongside it.
        detailParamMap.put("productSelfId", String.valueOf(productId));
        detailParamMap.put("origin", "pur");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCaption(ResManager.loadKDString("商品预览", "GoodsManageEdit_0",
                "scm-pmm-formplugin"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String itemKey = e.getOperateKey();
        // The operation key is compared without regard to case.
        if ("queryprotocol".equalsIgnoreCase(itemKey)) {
            this.showQueryProtocol();
        }

        if (("submit".equals(itemKey) || "save".equals(itemKey)) && e.getOperationResult().isSuccess()) {
            // Refreshing after a successful save or submit reloads the record, which runs
            // afterBindData again and reloads the editors from the saved tagged fields.
            this.getView().invokeOperation("refresh");
        }

    }



    private void showQueryProtocol() {
        // Stops with an error notification when the user cannot query pmm_protocol.
        if (!checkHasProtocolViewPermission()) {
            return;
        }
        this.getView().updateView("protocolentry");
        // Protocol ids are collected from the entry rows, skipping rows with no protocol.
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
        List<Long> protocolIdList = new ArrayList(protocolEntry.size());
        for (DynamicObject entry : protocolEntry) {
            DynamicObject protocol = entry.getDynamicObject("protocol");
            if (protocol != null) {
                protocolIdList.add(protocol.getLong("id"));
            }
        }

        QFilter protocolQFilter = new QFilter("id", "in", protocolIdList);
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                null, null, "pmm_protocol", "47150e89000000ac");
        // Without permission in every org, results are further limited to protocols whose org the
        // user holds that permission in.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            protocolQFilter.and(new QFilter("org", "in", permOrgs));
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getListFilterParameter().setFilter(protocolQFilter);
        listShowParameter.setBillFormId("pmm_protocol_bd");
        listShowParameter.setCustomParam("isOpenNewTab", true);
        //添加参数prodManageQuery标识从商品界面查询合同协议
        listShowParameter.setCustomParam("prodManageQuery", "true");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        this.getView().showForm(listShowParameter);
    }

    /**
     * 导入前处理明细
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Walks every column of the imported source row. Only taxprice and content_import are
        // acted on here. The others are left to the normal import.
        Map<String, Object> objectMap = e.getSourceData();
        Map.Entry entry;
        Object tax = "0.00";
        for (Iterator iterator = objectMap.entrySet().iterator(); iterator.hasNext(); ) {
            entry = (Map.Entry) iterator.next();
            String property = (String) entry.getKey();
            Object valus = entry.getValue();
            // For imports, the net price is set from the tax price at 2 decimals, with the
            // source row's tax rate (zero when it has none). The imported content
            // fills both the plain and tagged fields, so afterBindData shows it either way.
            if (property.equalsIgnoreCase(TAXPRICE)) {
                tax = objectMap.get("taxrate");
                if (null == tax) {
                    tax = "0.00";
                }
                // Values are turned into BigDecimal through their string form. A value that is not
                // a number makes the BigDecimal constructor throw NumberFormatException.
                BigDecimal price = CalculateUtils.calPrice(new BigDecimal(String.valueOf(valus)), new BigDecimal(String.valueOf(tax)), 2);
                getModel().setValue(PRICE, price);

            } else if (property.equalsIgnoreCase("content_import")) {
                this.getModel().setValue("content", valus);
                this.getModel().setValue("content_tag", valus);
            }
        }
    }



    private boolean checkHasProtocolViewPermission() {
        // Checks the current user against the pmm app, using the same pmm_protocol permission item
        // that showQueryProtocol uses for org filtering.
        String appId = AppMetadataCache.getAppInfo("pmm").getId();
        boolean hasPermResult = PermissionServiceHelper.checkPermission(Long.valueOf(UserServiceHelper.getCurrentUserId()),
                appId, "pmm_protocol", "47150e89000000ac");
        if (!hasPermResult) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“协议签订”的“查询”权限，请联系管理员。", "GoodsManageEdit_3",
                    "scm-pmm-formplugin"));
            return false;
        }
        return true;
    }
}
