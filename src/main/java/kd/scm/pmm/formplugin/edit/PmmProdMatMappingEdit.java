/*
 * Drives the edit page that maps one key (a goods item, a goods category or a purchase type) to an
 * ERP material. A radio group field selects which key applies. afterBindData derives it from
 * whichever key field is filled, and beforeItemClick clears the other two keys before saving. When
 * the page is opened with openStyle "setmaterialmapping", fromProdMapping presets and locks the
 * goods or category from the custom params. After a successful save the page closes, possibly
 * after a confirm that copies the material onto every mapping whose goods belong to the chosen
 * category. F7 lookups hide keys already used by any pmm_prodmatmapping row. Material lookups are
 * limited to the materials that the service returns for the goods category.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.MutexUtil;
import kd.scm.malcore.util.MalFuzzySearchUtil;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

/**
 * 物料映射插件
 */

public class PmmProdMatMappingEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, BasedataFuzzySearchListener {
    private static final String KEY_GOODS = "goods"; // 商品字段
    private static final String KEY_MATERIAL= "material";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_PURCHASETYPE = "purchasetype";
    /**
     * Radio values: "1" goods, "2" category, "3" purchase type. beforeItemClick compares the radio
     * against these same literals, so they must stay in step.
     */
    private static final String RADIO_GOODS = "1"; // 选项1
    private static final String RADIO_CATEGORY = "2";
    private static final String RADIO_PURCHASETYPE = "3"; //选项3
    private static final String KEY_GOODSCALLBACK = "goodsCallback";
    private static final String KEY_CATEGORYCALLBACK = "categoryCallback";
    private static final String BAR_SAVE = "bar_save";
    private static final String KEY_PRODMATMAPPINGTYPE = "prodmatmappingtype";
    private static final String KEY_PRODMATMAPPING = "prodmatmapping";
    /**
     * Changing this field makes propertyChanged clear the material unless the page cache flag
     * "open_afterBindData" is set.
     */
    private static final String RADIOGROUPFIELD = "radiogroupfield";

    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * On a new record the material starts disabled. The exception is when fromProdMapping has
     * already filled goods or category and set the matching radio; for example, a category tree
     * node with radio "2" leaves the material enabled.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        // 不显示“新建”按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new"});

        // 从商品映射页面传来的数据
        fromProdMapping();

        materialEnableControl();
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        IDataModel model = this.getModel();

        // 打开时设置标志位
        this.getPageCache().put("open_afterBindData", "1");

        // 从商品映射页面传来的数据
        fromProdMapping();


        // 根据已填写的字段设置单选按钮
        if (null != model.getValue(KEY_GOODS)) {
            model.setValue(RADIOGROUPFIELD, RADIO_GOODS);
        } else if (null != model.getValue(KEY_CATEGORY)) {
            model.setValue(RADIOGROUPFIELD, RADIO_CATEGORY);
        } else if (null != model.getValue(KEY_PURCHASETYPE)) {
            model.setValue(RADIOGROUPFIELD, RADIO_PURCHASETYPE);
        }


        // From here on, radio changes come from the user, so propertyChanged clears the material
        // again.
        this.getPageCache().remove("open_afterBindData");



        // The values assigned during binding would otherwise leave the model marked as changed
        // although the user edited nothing.
        getModel().setDataChanged(false);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        switch (operateKey) {
            case "save":
                // A missing or failed result leaves the page open and skips the category check.
                if (afterDoOperationEventArgs.getOperationResult() == null
                        || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    break;
                }
                //判断是否是从商品分类编辑处打开此物料映射编辑页面
                Map<String,Object> params = this.getView().getFormShowParameter().getCustomParams();
                Object openStyle = params.get("openStyle");

                DynamicObject dynamicObject = this.getModel().getDataEntity();
                //获取选中的分类
                DynamicObject categoryDyn = dynamicObject.getDynamicObject(KEY_CATEGORY);
                if (null != categoryDyn) {
                    // Matches mapping rows whose goods belong to the saved category. If any exist,
                    // the page waits for the user's answer in confirmCallBack instead of closing.
                    QFilter qFilter = new QFilter("goods.category.id", "=", categoryDyn.getLong("id"));
                    //判断要绑定的分类是否已经存在其他绑定关系
                    boolean exists = QueryServiceHelper.exists("pmm_prodmatmapping", qFilter.toArray());
                    if (exists) {
                        String confirmTip = ResManager.loadKDString("已有商品存在其物料对应关系，确认要更新吗？","PmmProdMatMappingEdit_2",
                                "scm-pmm-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener("updateMaterialMappingConfirm", this));

                    } else {
                        //判断是否是从商品分类编辑处打开此物料映射编辑页面
                        if ("setmaterialmapping".equals(openStyle)) {
                            this.getView().close();
                        }
                    }
                } else {
                    //判断是否是从商品分类编辑处打开此物料映射编辑页面
                    if ("setmaterialmapping".equals(openStyle)) {
                        this.getView().close();
                    }
                }

                break;
            default:
                break;
        }
    }


    /**
     * On Yes, every mapping whose goods belong to the category gets this record's material and is
     * persisted through SRMStoreDataTraceHelper. The close check below runs for any callback and
     * any answer, so a No still closes a page opened with "setmaterialmapping".
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("updateMaterialMappingConfirm".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            DynamicObject categoryDyn = dynamicObject.getDynamicObject(KEY_CATEGORY);
            // The confirm is only shown when a category was set at save time, so categoryDyn is
            // expected to be non-null here.
            QFilter qFilter = new QFilter("goods.category.id", "=", categoryDyn.getLong("id"));
            String properties = "id,goods,material";

            DynamicObject[] prodMatMappings = BusinessDataServiceHelper.load("pmm_prodmatmapping", properties, qFilter.toArray());
            for (DynamicObject prodMatMapping : prodMatMappings) {
                // Every loaded row receives the same material id, taken from the current entity's
                // material_id.
                prodMatMapping.set(KEY_MATERIAL, this.getModel().getDataEntity().getLong("material_id"));

            }
            SRMStoreDataTraceHelper.saveStoreData(prodMatMappings);
        }

        //判断是否是从商品分类编辑处打开此物料映射编辑页面
        Map<String,Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object openStyle = params.get("openStyle");
        if ("setmaterialmapping".equals(openStyle)) {
            this.getView().close();
        }
    }


    /**
     * @desc 从商品映射页面传来的数据
     */
    private void fromProdMapping() {
        // Called from both afterCreateNewData and afterBindData, so the preset values and locks
        // apply to new and existing records alike.
        IDataModel model = this.getModel();
        // 从商品映射页面传来的数据
        Map<String,Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object openStyle = params.get("openStyle");
        if ("setmaterialmapping".equals(openStyle)) {
            // 隐藏采购类型单选项
            this.getView().setVisible(Boolean.FALSE, new String[]{"radio_purchasetype"});
            Object selectType = params.get("selectType");
            // The id param must be a numeric string; a null or non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            Long id = Long.valueOf((String)params.get("id"));
            if ("dynamicObject".equals(selectType)) {
                // 从商品映射页面传过来的商品
                model.setValue(KEY_GOODS, id);
                model.setValue(RADIOGROUPFIELD, RADIO_GOODS);
                this.getView().setEnable(Boolean.FALSE, new String[]{"goods"});
            }
            // 商品分类树节点
            else if ("treeNode".equals(selectType)) {
                model.setValue(KEY_CATEGORY, id);
                model.setValue(RADIOGROUPFIELD, RADIO_CATEGORY);
                this.getView().setEnable(Boolean.FALSE, new String[]{"category"});
            }
            // Both radio options are disabled whichever selectType came in, so the key type fixed
            // by the caller cannot be switched.
            this.getView().setEnable(Boolean.FALSE, new String[]{"radio_prod"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"radio_sort"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_del"});
        }
    }

    @Override
    public void registerListener(EventObject event){
        super.registerListener(event);
        // All four reference fields route F7 opening to beforeF7Select. Only the goods field also
        // gets the fuzzy search listener, whose results reach handleData.
        BasedataEdit goodsEdit = (BasedataEdit) this.getView().getControl(KEY_GOODS);
        goodsEdit.addBeforeF7SelectListener(this);
        goodsEdit.addBasedataFuzzySearchListener(this);

        BasedataEdit categoryEdit = (BasedataEdit) this.getView().getControl(KEY_CATEGORY);
        categoryEdit.addBeforeF7SelectListener(this);

        BasedataEdit purchasetypeEdit = (BasedataEdit) this.getView().getControl(KEY_PURCHASETYPE);
        purchasetypeEdit.addBeforeF7SelectListener(this);

        BasedataEdit material = (BasedataEdit) this.getView().getControl(KEY_MATERIAL);
        material.addBeforeF7SelectListener(this);
    }

    /**
     * 获取商品分类过滤条件
     */
    private QFilter getCategoryFilter() {
        // Offers only leaf categories not already used in any mapping row. For example, rows with
        // categories 101 and 102 give "id not in (101,102) and isleaf = 1".
        QFilter leafFilter = new QFilter("isleaf", "=", "1");
        DynamicObjectCollection existDyoCol = getExistDyoCol();
        List<Long> categoryIdList = getListByProperty(existDyoCol,KEY_CATEGORY);
        QFilter filter = new QFilter("id", "not in", categoryIdList);
        return filter.and(leafFilter);
    }

    /**
     * 获取商品过滤条件
     */
    private QFilter getGoodsFilter() {
        DynamicObjectCollection existDyoCol = getExistDyoCol();
        List<Long> goodsIdList = getListByProperty(existDyoCol,KEY_GOODS);
        QFilter filter = new QFilter("id", "not in", goodsIdList);
        return filter;
    }

    /**
     * 获取采购类型过滤条件
     */
    private QFilter getPurchaseTypeFilter() {
        DynamicObjectCollection existDyoCol = getExistDyoCol();
        List<Long> purchaseTypeIdList = getListByProperty(existDyoCol,KEY_PURCHASETYPE);
        QFilter filter = new QFilter("id", "not in", purchaseTypeIdList);
        return filter;
    }

    /**
     * Finds the goods category id from the radio. Goods uses the goods' category_id, or 0 if goods
     * is empty. Category uses the entity's own category_id. Purchase type returns null, meaning no
     * filter. For example, goods in category 500, for which the service maps 500 to [7,8], give
     * "id in (7,8)". A category with no entry in the returned map also returns null.
     */
    private QFilter getMaterialFilter() {
        Object radio = getModel().getValue(RADIOGROUPFIELD);
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        long goodsCategoryId = 0;
        if (RADIO_GOODS.equals(radio)) {
            DynamicObject goods = dynamicObject.getDynamicObject(KEY_GOODS);
            if (goods != null) {
                goodsCategoryId = goods.getLong("category_id");
            }
        } else if (RADIO_CATEGORY.equals(radio)) {
            goodsCategoryId = dynamicObject.getLong("category_id");
        } else if (RADIO_PURCHASETYPE.equals(radio)) {
            return null;
        }

        ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
        Map<Long, List<Long>> materialIdsByGoodsCategoryMapping = prodMatMappingService.getMaterialIdsByGoodsCategoryMapping(goodsCategoryId);

        List<Long> materials = materialIdsByGoodsCategoryMapping.get(goodsCategoryId);
        if (materials == null) {
            return null;
        }
        return new QFilter("id", "in", materials);
    }

    /**
     * 【F7选择之前】根据字段区分不同的过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        // Each field has one name, so at most one of these independent branches adds a filter.
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(fieldKey, KEY_GOODS)) {
            QFilter qFilter = getGoodsFilter();
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
            // Only the goods list gets the ismergerows custom param.
            setF7OpenStyle(showParameter);
        }

        if (StringUtils.equals(fieldKey, KEY_CATEGORY)) {
            QFilter qFilter = getCategoryFilter();
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }

        if (StringUtils.equals(fieldKey, KEY_PURCHASETYPE)) {
            QFilter qFilter = getPurchaseTypeFilter();
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("采购类型", "PmmProdMatMappingEdit_0",
                    "scm-pmm-formplugin", new Object[0]));
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }

        if (StringUtils.equals(fieldKey, KEY_MATERIAL)) {
            QFilter qFilter = getMaterialFilter();
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            if (qFilter != null) {
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    private void setF7OpenStyle(ListShowParameter showParameter) {
        showParameter.setCustomParam("ismergerows", true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);

        String fieldKey = event.getProperty().getName();

        // Re-evaluates whether the material may be edited once the key it depends on changes, and
        // clears the material when that key was emptied.
        if (StringUtils.equals(KEY_GOODS, fieldKey) || StringUtils.equals(KEY_CATEGORY, fieldKey)) {
            materialEnableControl();
        }

        if (StringUtils.equals(RADIOGROUPFIELD, fieldKey)) {
            // 编辑状态切换时才清空字段，创建状态时不清空字段
            if (!"1".equals(this.getPageCache().get("open_afterBindData"))) {
                // The clear is wrapped in beginInit/endInit, like the writes in
                // materialEnableControl, which then recomputes the enable state for the new radio
                // value.
                getModel().beginInit();
                getModel().setValue(KEY_MATERIAL, null);
                getModel().endInit();
                materialEnableControl();
            }
        }
    }

    /**
     * The material is editable only when the radio's key field is filled, or always for purchase
     * type; when disabled it is also cleared. For example, radio "1" with empty goods disables and
     * clears the material. An unknown radio value changes nothing.
     */
    private void materialEnableControl() {
        getModel().beginInit();
        String radiogroupfield = (String)getModel().getValue(RADIOGROUPFIELD);
        if (RADIO_GOODS.equals(radiogroupfield)) {
            if (getModel().getValue(KEY_GOODS) == null) {
                this.getView().setEnable(Boolean.FALSE, new String[]{KEY_MATERIAL});
                getModel().setValue(KEY_MATERIAL, null);
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{KEY_MATERIAL});
            }
        } else if (RADIO_CATEGORY.equals(radiogroupfield)) {
            if (getModel().getValue(KEY_CATEGORY) == null) {
                this.getView().setEnable(Boolean.FALSE, new String[]{KEY_MATERIAL});
                getModel().setValue(KEY_MATERIAL, null);
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{KEY_MATERIAL});
            }
        } else if (RADIO_PURCHASETYPE.equals(radiogroupfield)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{KEY_MATERIAL});
        }
        getModel().endInit();
        // The value was written inside beginInit/endInit, so the material field is refreshed on
        // the view explicitly.
        getView().updateView(KEY_MATERIAL);
    }

    /**
     * 已存在的映射记录
     */
    private DynamicObjectCollection getExistDyoCol() {
        String selectFields = "goods,category,purchasetype";
        // Reads every mapping row with no filter. Each goods, category or purchase type F7 opening
        // runs this query again.
        DynamicObjectCollection dyoCol = QueryServiceHelper.query("pmm_prodmatmapping", selectFields, null);
        return dyoCol;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // [保存]按钮点击后需显示[新建按钮]
        if (evt.getItemKey().equals(BAR_SAVE)) {
            // Shows the new button hidden in afterCreateNewData; this runs on the click event,
            // whether or not the save later succeeds.
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_new"});
        }
        // 新建数据时，字段全部清空
        if (evt.getItemKey().equals("bar_new")) {
            // Clearing goods and category fires propertyChanged, which, for radio "1" or "2",
            // disables and clears the material through materialEnableControl. The material itself
            // is not cleared here directly.
            this.getModel().setValue(KEY_GOODS, null);
            this.getModel().setValue(KEY_CATEGORY, null);
            this.getModel().setValue(KEY_PURCHASETYPE, null);
            this.getModel().setValue("modifier", null);
            this.getModel().setValue("modifytime", null);
        }
    }

    /**
     * Returns one entry per row in query order, keeping duplicates.
     */
    private List<Long> getListByProperty(DynamicObjectCollection DyObjects, String property) {
        List<Long> proList = new ArrayList<>();
        for (DynamicObject dyObj : DyObjects) {
            proList.add(dyObj.getLong(property));
        }
        return proList;
    }

    /**
     * Runs before the save click: a missing material cancels it with a tip. Otherwise the two keys
     * not chosen by the radio are emptied so the saved row carries one key. For example, radio "2"
     * with goods and category both filled keeps only the category.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        if (StringUtils.equals(key, BAR_SAVE)) {
            if (null == this.getModel().getValue(KEY_MATERIAL)) {
                this.getView().showTipNotification(ResManager.loadKDString("ERP物料是必录字段，不允许为空",
                        "PmmProdMatMappingEdit_1",
                        "scm-pmm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            if (model.getValue(RADIOGROUPFIELD).equals("1")) {
                model.setValue(KEY_CATEGORY, null);
                model.setValue(KEY_PURCHASETYPE, null);
            } else if (model.getValue(RADIOGROUPFIELD).equals("2")) {
                model.setValue(KEY_GOODS, null);
                model.setValue(KEY_PURCHASETYPE, null);
            } else if (model.getValue(RADIOGROUPFIELD).equals("3")) {
                model.setValue(KEY_CATEGORY, null);
                model.setValue(KEY_GOODS, null);
            }
        }
    }


    /**
     * Releases the lock keyed by the id custom param for pmm_prodmanage and tblquickset whenever
     * an id was passed, whatever the openStyle.
     */
    public void pageRelease(EventObject event) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // 释放商品管理的互斥锁
        if (params.get("id") != null) {
            MutexUtil.release(params.get("id").toString(), "pmm_prodmanage", "tblquickset");
        }
    }

    /**
     * Removes entries with a repeated number from the goods fuzzy search results by modifying the
     * query data list in place, since the call returns nothing that is used.
     */
    public void handleData(BasedataFuzzySearchEvent event) {
        List<Object> queryData = event.getQueryData();
        MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(queryData);
    }

}
