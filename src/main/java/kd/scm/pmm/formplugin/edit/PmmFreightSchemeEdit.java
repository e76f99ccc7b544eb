/*
 * Form plugin for a freight scheme bill. It fills the default currency on new data, and copies the
 * chosen supplier's business partner into bizpartner. Each entry row's city field is enabled only
 * when exactly one province is chosen; this state is applied after binding and on province edits.
 * Province and city changes keep the row's longnumber text filled with comma-joined long numbers,
 * and the city picker is limited to children of the row's first province. Saving is cancelled when
 * two rows share a city, or share a province while neither has cities; after that check passes,
 * and after delete, the supplier's cached fee data is cleared.
 */
package kd.scm.pmm.formplugin.edit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.common.util.MalOrderUtil;

/**
 * @Desc 运费方案插件
 */
public class PmmFreightSchemeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String BIZPARTER       = "bizpartner";
    private static final String PROVINCE       = "province";
    private static final String CTIY            = "city";
    private static final String LONGNUMBER     = "longnumber";
    private static final String FBASEDATAID     = "fbasedataid";

    /**
     * Sets curr only when the helper returns a non-blank value; otherwise the field keeps whatever
     * the new bill already holds.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        /*
         * 新建时设置默认币别
         */
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Loaded rows get the same city-field state that propertyChanged applies when provinces
        // are edited.
        super.afterBindData(e);
        /*
        *  绑定数据时控制城市文本框状态
        */
        this.setEnable();
    }

    /**
    * @description 设置城市编码文本框状态
    */
    private void setEnable(){
        //获取分录实体
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        //循环设置分录中城市文本框状态
        for (int i = 0;i < entries.size();i++) {
            // Province is a multi-select collection. The city picker filters by the first province
            // only, so the field opens only when there is exactly one; with zero or two provinces
            // it is locked.
            DynamicObjectCollection province = (DynamicObjectCollection)this.getModel().getValue(PROVINCE, i);// 省编码
            if (province.size() ==1) {
                getView().setEnable(Boolean.TRUE, i, CTIY);
            }else {
                getView().setEnable(Boolean.FALSE, i, CTIY);
            }
        }
    }
    /**
     * @description 操作之前，校验数据，给出提示
    */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides the branch; only save is handled here, and every other key
        // passes through.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey){
            case "save" :
                /*
                * 保存校验数据，省份或者城市相同
                */
                if(!this.checkBeforeSave(this.getModel())) {
                    // checkBeforeSave has already shown the tip, so cancelling just stops the
                    // save.
                    args.setCancel(true);
                    return;
                }
                this.setEnable();
                DynamicObject supplier = (DynamicObject)this.getModel().getValue("supplier");
                if (supplier != null) {
                    // Runs before the save itself executes, once the duplicate check has passed; a
                    // missing supplier skips the cache clear.
                    MalFeeHandleHelper.clearRedisCacheBySupKey(supplier.getString("id"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey){
            case "delete" :
                /*
                *  删除后，清除缓存的供应商
                 */
                DynamicObject supplier = (DynamicObject)this.getModel().getValue("supplier");
                if (supplier != null) {
                    MalFeeHandleHelper.clearRedisCacheBySupKey(supplier.getString("id"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * @description: 保存校验数据，省份和城市相同时做卡控
     */
    private boolean checkBeforeSave(IDataModel model){
        DynamicObjectCollection entries = model.getEntryEntity("entryentity");
        // Maps a city or province primary key to the 1-based row that first used it. Cities and
        // provinces share this one map.
        Map<String,Integer> proMap = new HashMap<>(entries.size());
        if (entries.size() >= 1) {

            for (int i=0; i<entries.size(); i++) {
                // j is the 1-based row number used in the messages.
                int j = i + 1;
                DynamicObject entry = entries.get(i);
                DynamicObjectCollection city = (DynamicObjectCollection) entry.get(CTIY);
                if (null != city && city.size() != 0) {
                    for(DynamicObject obj: city) {
                        // The referenced base data is read by property index 1, not by name.
                        DynamicObject cobj = obj.getDynamicObject(1);

                        // Example: row 1 has city A and row 3 has city A. At i = 2, j = 3, the map
                        // already holds A→1, so the tip reads rows 3 and 1 and the method returns
                        // false.
                        if (null != proMap.get(cobj.getPkValue().toString())) {
                            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("运费信息，第{0}行分录和第{1}行分录存在相同市，请修改", "PmmFreightSchemeEdit_1", "scm-ent-formplugin", new Object[0]),j, proMap.get(cobj.getPkValue().toString())));
                            return false;
                        }
                        proMap.put(cobj.getPkValue().toString(), j);
                    }
                }else {
                    // Only rows without cities compare provinces, and rows with cities never
                    // register their provinces. So a row with province P and city C, plus a row
                    // with P and no city, passes.
                    DynamicObjectCollection provinces = (DynamicObjectCollection) entry.get(PROVINCE);
                    for (DynamicObject obj: provinces) {
                        DynamicObject pro = obj.getDynamicObject(1);
                        if (null != proMap.get(pro.getPkValue().toString())) {
                            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("运费信息，第{0}行分录和第{1}行分录存在相同省份且同时未录入市，请修改", "PmmFreightSchemeEdit_0", "scm-ent-formplugin", new Object[0]),j, proMap.get(pro.getPkValue().toString())));
                            return false;
                        }
                        proMap.put(pro.getPkValue().toString(), j);
                    }
                }
            }
        }
        return true;
    }

    /**
     * 属性值改变事件
     *
     * @param e 事件参数
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String fieldName = e.getProperty().getName();
        // The row index comes from the first change set and is used to read the row's provinces
        // before the field is known.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObjectCollection province = (DynamicObjectCollection)model.getValue(PROVINCE, rowIndex);

        switch (fieldName){
            case "supplier" :
                /*
                 * 供应商改变时,带出供应商对应的往来单位；
                 */
                DynamicObject supplierdy = model.getDataEntity().getDynamicObject("supplier");
                if(supplierdy == null){
                    return;
                }
                // 供应商
                final QFilter enterFilter = new QFilter("id", "=", supplierdy.getLong("id"));

                DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,name,number,bizpartner", new QFilter[] { enterFilter });
                for(DynamicObject dyn : suppliers){
                    DynamicObject bizpartnerdy = (DynamicObject) dyn.get("bizpartner");

                    if (null != bizpartnerdy) {
                        model.setValue(BIZPARTER, bizpartnerdy.getLong("id"));
                    }
                }
                break;
            case PROVINCE:
                // Collects the long number of each chosen province, in selection order.
                List<String> proLongNumberList = new ArrayList<>(province.size());
                if (province.size() == 1) {
                    getView().setEnable(Boolean.TRUE, rowIndex, CTIY);
                } else {
                    getView().setEnable(Boolean.FALSE, rowIndex, CTIY);
                }
                if (province.size() > 0) {
                    for (DynamicObject pro: province) {
                        DynamicObject fbasedataid = (DynamicObject) pro.get(FBASEDATAID);
                        String longnumber = fbasedataid.getString("longnumber");
                        proLongNumberList.add(longnumber);
                    }
                }
   
                // Cities are cleared because they may belong to a province no longer chosen.
                // longnumber is then set from the provinces; two provinces with long numbers x and
                // y give "x,y".
                model.setValue(CTIY, null, rowIndex);
                model.setValue(LONGNUMBER, proLongNumberList == null?null:String.join(",",proLongNumberList), rowIndex);
                break;
            case CTIY:
                // Selected cities replace the row's longnumber with their own joined long numbers.
                DynamicObjectCollection cities = (DynamicObjectCollection)model.getValue(CTIY, rowIndex);
                if (cities.size() > 0) {
                    List<String> cityLongNumberList = new ArrayList<>(cities.size());
                    for (DynamicObject city: cities){
                        DynamicObject fbasedataid = (DynamicObject) city.get(FBASEDATAID);
                        String longnumber = fbasedataid.getString("longnumber");
                        cityLongNumberList.add(longnumber);
                    }
                    model.setValue(LONGNUMBER,String.join(",",cityLongNumberList), rowIndex);
                } else {
                    // With no cities left, only the first province's long number is used, even
                    // when several provinces are chosen; with no province either, the field is set
                    // to null.
                    if (province.size() >0) {

                        model.setValue(LONGNUMBER,((DynamicObject)province.get(0).get(FBASEDATAID)).getString("longnumber"),rowIndex);
                    } else {
                        model.setValue(LONGNUMBER, null, rowIndex);
                    }

                }
                break;
            default:
                break;

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        e.getSource();
        // The plugin listens on both pickers, but beforeF7Select adds a filter only for city; the
        // province list opens unfiltered.
        BasedataEdit city = this.getView().getControl(CTIY);
        city.addBeforeF7SelectListener(this);
        BasedataEdit province = this.getView().getControl(PROVINCE);
        province.addBeforeF7SelectListener(this);
    }
    /**
     *  根据省编码进行过滤
     */

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        if (StringUtils.equals(fieldKey, CTIY)) {
            // Uses the row the picker was opened from.
            DynamicObjectCollection province = (DynamicObjectCollection) this.getModel().getValue(PROVINCE, event.getRow());
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // Despite its name, the list holds the first province's id, which is matched against
            // each city's parent.
            List<Long> proLongNumberList = new ArrayList<>(1);
            if (province.size() > 0) {
                DynamicObject fbasedataid = (DynamicObject) province.get(0).get(FBASEDATAID);
                proLongNumberList.add(fbasedataid.getLong("id"));
                qFilters.add(new QFilter("parent", "in", proLongNumberList));
            } else {
                // With no province chosen, the parent filter is still added, with an empty id
                // list.
                qFilters.add(new QFilter("parent", "in", proLongNumberList));
            }
        }
    }

}
