/*
 * Fills and checks a promotion form whose entry rows each hold a goods item from one of two
 * sources: self-run products (pmm_prodmanage) or mall goods (pbd_mallgoods). After binding,
 * afterBindData batch-queries both sources and writes name, unit, picture, price and supplier into
 * each row. When a row's goods changes, propertyChanged looks up that single item and writes the
 * same columns through setGoods. The goods picker is hooked in registerListener and filtered by
 * the row's source in beforeF7Select, which uses getMalIdList for mall goods. Saving in select
 * mode "A" is checked for row count and for at least one goods item.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.malcore.util.MalFuzzySearchUtil;

public class PmmPromotionEditNew extends AbstractBasePlugIn implements BeforeF7SelectListener, BasedataFuzzySearchListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Splits rows by source into two id lists. indexMap maps each goods id to its row's
        // 1-based seq, so query results, which carry no row position, can be written back to the
        // right row. If one goods id sits on two rows, the later row's seq overwrites the earlier
        // one.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<Long> selfList = new ArrayList<Long>(entryEntity.size());
        List<Long> malList = new ArrayList<Long>(entryEntity.size());
        List<Map<Object, Object>> listMap = new ArrayList<Map<Object, Object>>(entryEntity.size());
        Map<Object, Object> indexMap = new HashMap<Object, Object>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject query = entryEntity.get(i);
            // seq is read as a string and parsed, so a non-numeric seq throws
            // NumberFormatException here.
            Integer seq = Integer.parseInt(query.getString("seq"));
            String source = query.getString("source");
            long id = query.getLong("goods.id");
            // 根据自营来源区分 自营商品及商联天下
            if ("pmm_prodmanage".equals(source)) {
                selfList.add(id);
                indexMap.put(id, seq);
            } else {
                malList.add(id);
                indexMap.put(id, seq);
            }
        }
        // 自营商品
        QFilter qFilter = new QFilter("id", "in", selfList);
        DynamicObjectCollection query = QueryServiceHelper.query("pmm_prodmanage", "id,name,unit.name,supplier.name,thumbnail,shopprice",
                new QFilter[] { qFilter });
        // id|name|unit|thumbnail|shopprice|supplier
        for (int i = 0; i < query.size(); i++) {
            Map<Object, Object> map = new HashMap<Object, Object>(query.size());
            DynamicObject queryOne = query.get(i);
            long id = queryOne.getLong("id");
            map.put("source", "pmm_prodmanage");
            map.put("id", id);
            map.put("name", queryOne.getString("name"));
            map.put("unit", queryOne.getString("unit.name"));
            map.put("supplier", queryOne.getString("supplier.name")); // 供应商
            map.put("thumbnail", queryOne.getString("thumbnail"));
            map.put("shopprice", queryOne.getString("shopprice"));
            // The "integer" entry carries the row's seq, looked up by goods id. For example, goods
            // 1001 on seq 3 gives indexMap {1001=3}, so integer is 3.
            map.put("integer", indexMap.get(id));
            listMap.add(map);
        }

        // 商联商品
        QFilter malQfilter = new QFilter("id", "in", malList);
        DynamicObjectCollection querys = QueryServiceHelper.query("pbd_mallgoods", "id,name,unitid.name,mainpic,source",
                new QFilter[] { malQfilter });
        // Each mall goods item needs its own price query, so this loop makes one extra query per
        // row.
        for (int i = 0; i < querys.size(); i++) {
            DynamicObject queryOne = querys.get(i);
            long id = queryOne.getLong("id");
            // 通过商品查询商品的单价
            QFilter qFilters = new QFilter("mallgoods", "=", queryOne.get("id"));
            DynamicObject queryPrice = QueryServiceHelper.queryOne("pbd_mallgoods_price", "price",
                    new QFilter[] { qFilters });
            Map<Object, Object> map = new HashMap<Object, Object>(querys.size());
            map.put("source", "pbd_mallgoods");
            map.put("id", id);
            map.put("name", queryOne.getString("name"));
            map.put("unit", queryOne.getString("unitid.name"));
            map.put("thumbnail", queryOne.getString("mainpic"));
            // queryOne gives null when a mall goods item has no price row; the price is then
            // left empty.
            map.put("shopprice", queryPrice == null ? null : queryPrice.getString("price"));
            // For mall goods, the supplier column shows the name that EcApiUtil.getMalName gives
            // for the item's source field, not a supplier record.
            map.put("supplier", EcApiUtil.getMalName(queryOne.getString("source")));
            map.put("integer", indexMap.get(id));
            listMap.add(map);
        }
        // 设置给面板
        for (int i = 0; i < listMap.size(); i++) {
            Map<Object, Object> setMap = listMap.get(i);

            IDataModel model = getModel();
            // seq is 1-based and entry rows are 0-based, so seq 3 is written to row index 2. The
            // id is always found in indexMap, because both queries are restricted to ids taken
            // from that map.
            int index = Integer.parseInt(setMap.get("integer").toString()) - 1;

            model.setValue("picture", setMap.get("thumbnail") == null ? null : setMap.get("thumbnail"), index);
            model.setValue("tname", setMap.get("name") == null ? null : setMap.get("name"), index);
            model.setValue("unit", setMap.get("unit") == null ? null : setMap.get("unit"), index);
            model.setValue("shopprice", setMap.get("shopprice") == null ? null : setMap.get("shopprice"), index);
            model.setValue("supplier", setMap.get("supplier") == null ? null : setMap.get("supplier"), index);

        }
        // Clears the changed flag, so the display values filled in above do not count as user
        // edits when the form has only been opened.
        getModel().setDataChanged(false);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        // Only the save operation is checked. Other operations pass unchanged.
        if("save".equals(op.getOperateKey())){
        	Object selectmode = this.getModel().getValue("selectmode");
        	if("A".equals(selectmode)){
        		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        		// More than 15 rows cancels the save. There is no return, so the empty check below
        		// still runs and can add a second notification.
        		if(entryentity.size() > 15){
        			this.getView().showMessage(ResManager.loadKDString("自选商品不能超过15件。", "PmmPromotionEditNew_0", "scm-pmm-formplugin", new Object[0]));
        			args.setCancel(true);
        		}
        		// isEmpty stays true when no row has goods, and also when the entry has no rows at
        		// all.
        		boolean isEmpty = true;
				for(DynamicObject dynamicObject : entryentity){
        			if(dynamicObject.getDynamicObject("goods") != null){
        				isEmpty = false;
        				break;
        			}
        		}
        		if(isEmpty){
        			this.getView().showTipNotification(ResManager.loadKDString("请至少填写一件自选商品。", "PmmPromotionEditNew_1", "scm-pmm-formplugin", new Object[0]));
        			args.setCancel(true);
        		}
        	}
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if("selectmode".equals(e.getProperty().getName())){
            // Only the first change in the change set is read for the new mode.
            String selectMode = String.valueOf(e.getChangeSet()[0].getNewValue());
            if("A".equals(selectMode)){
                //清除其他的entryentry中的数据，然后加入一行
                this.getModel().deleteEntryData("entryentity");
                int count = 1;
                for(int i = 0; i < count; i++){
                    this.getModel().createNewEntryRow("entryentity");
                }
            }else{
                //清除所有的数据
                this.getModel().deleteEntryData("entryentity");
            }
        }
        if("goods".equals(e.getProperty().getName())){
            // 商品变化后事件，goods
            ChangeData[] changeData = e.getChangeSet();
            // index stays -1 when the change set is empty.
            int index = -1;
            if (changeData.length > 0){
                index = changeData[0].getRowIndex();
            }
            // The goods value is read back from the model at the changed row, not from the change
            // set.
            DynamicObject goods =(DynamicObject)this.getModel().getValue("goods",index);
            if (null != goods){
                long id = goods.getLong("id");
                String source = this.getModel().getValue("source",index).toString();
                int tempIndex = index;
                // A row with an empty source takes the source of the nearest row above it, stopping
                // at the first row of the entry.
                while (StringUtils.isEmpty(source) && tempIndex > 0){
                    source =this.getModel().getValue("source",--tempIndex).toString();
                }
                QFilter qFilter = new QFilter("id", "=", id);
                // The source is written straight onto the row's data entity rather than through
                // setValue. updateView at the end refreshes the grid so the new value shows.
                DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

                // When the upward walk still finds no source, the empty string falls into the
                // mall-goods branch. That row is then stamped pbd_mallgoods.
                if ("pmm_prodmanage".equals(source)){
                    entryCol.get(index).set("source", "pmm_prodmanage");
                    DynamicObject queryOne = QueryServiceHelper.queryOne("pmm_prodmanage", "name,unit.name,supplier.name,thumbnail,shopprice",
                            new QFilter[]{qFilter});
                    // 自营商品,name|unit|thumbnail|shopprice|suppplier
                    setGoods(queryOne.getString("name"),queryOne.getString("unit.name"),queryOne.getString("thumbnail"),
                            queryOne.getString("shopprice"),queryOne.getString("supplier.name"),index,0);
                } else{
                    entryCol.get(index).set("source", "pbd_mallgoods");
                    DynamicObject queryOne = QueryServiceHelper.queryOne("pbd_mallgoods", "name,unitid.name,mainpic,source",
                            new QFilter[]{qFilter});
                    // 通过商品查询商品的单价
                    QFilter qFilters = new QFilter("mallgoods", "=", id);
                    DynamicObject queryPrice = QueryServiceHelper.queryOne("pbd_mallgoods_price", "price",
                            new QFilter[] { qFilters });
                    setGoods(queryOne.getString("name"),queryOne.getString("unitid.name"),queryOne.getString("mainpic"),
                            queryPrice == null ? null : queryPrice.getString("price"),queryOne.getString("source"),index,1);
                }
                this.getView().updateView("entryentity");
            } else {
                // When goods is cleared, the row deleted is the first row selected in the grid,
                // which is taken from the grid state rather than from index.
                EntryGrid grid = this.getView().getControl("entryentity");
                int[] rows = grid.getEntryState().getSelectedRows();
                this.getModel().deleteEntryRow("entryentity", rows[0]);
            }
        }


    }
    /**
     * 获取未下架的商联商品
     * @return List<Long>
     */
    private List<Long> getMalIdList(){
        // Narrows mall goods in three steps: enabled goods, then those with a price row, then
        // those with a status row whose mallstatus is "1". No enabled goods gives an empty list.
        // An id can appear more than once if it has several status rows.
        DynamicObjectCollection malquery = QueryServiceHelper.query("pbd_mallgoods", "id",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        List<Long> idList = new ArrayList<Long>(malquery.size());
        if (!malquery.isEmpty()){
            for (DynamicObject dyn:malquery) {
                idList.add(dyn.getLong("id"));
            }
            // 查询出满足价格的商品列表
            DynamicObjectCollection pricequery = QueryServiceHelper.query("pbd_mallgoods_price", "mallgoods",
                    new QFilter[] { new QFilter("mallgoods", "in", idList) });
            List<Long> priceList = new ArrayList<Long>(pricequery.size());
            for (DynamicObject dyn:pricequery){
                priceList.add(dyn.getLong("mallgoods"));
            }
            QFilter filter = new QFilter("mallgoods", "in", priceList).and(new QFilter("mallstatus","=","1") );
            DynamicObjectCollection statusquery = QueryServiceHelper.query("pbd_mallgoods_status","mallgoods",new QFilter[]{ filter } );
            // idList is reused: the enabled ids were needed only for the price query, so they are
            // replaced by the ids that pass the status filter.
            idList.clear();
            for (DynamicObject dyn:statusquery){
                idList.add(dyn.getLong("mallgoods"));
            }
        }
        return idList;
    }
    /**
     *  注册F7，控制F7展示；模糊查询
     * @param e 事件参数
     */
     @Override
     public void registerListener(EventObject e) {
         super.registerListener(e);
         // Both listeners are attached only to the goods field, so beforeF7Select and handleData
         // receive events from it alone.
         BasedataEdit goodsEdit = this.getControl("goods");
         goodsEdit.addBeforeF7SelectListener(this);
         goodsEdit.addBasedataFuzzySearchListener(this);
     }

    /**
     * 根据来源：自营商品、商联天下过滤查询出满足条件的
     * @param event F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        showParameter.setMultiSelect(true);
        // Existing list filters are removed and multi-select is turned on, so only the filters
        // added below apply to the picker.
        qFilters.clear();
        if (StringUtils.equals(fieldKey, "goods")) {
            // The filter depends on the source of the row that currently has focus in the entry.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity",
                    this.getModel().getEntryCurrentRowIndex("entryentity"));
            if (entryRowEntity.getString("source").equalsIgnoreCase("pmm_prodmanage")) {
                // Self-run products must meet both conditions. The next filter accepts either of
                // the two sale status values.
                qFilters.add(new QFilter("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.SOLD.getVal())
                        .and(new QFilter("source", "=", "1")));
                qFilters.add(new QFilter("protocolentry.prodpool.salestatus", "=", SaleStatusEnum.SALE.getVal())
                        .or(new QFilter("protocolentry.prodpool.salestatus", "=", SaleStatusEnum.PARTSALE.getVal())));
            } else {
                // 过滤出未下架的商联商品
                List<Long> malIdList = getMalIdList();
                qFilters.add(new QFilter("id", "in", malIdList));
            }
            // 过滤掉分录中已选择的商品
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Long> prodList = new ArrayList<Long>(entryEntity.size());
            for (DynamicObject dyn:entryEntity){
                DynamicObject goods = (DynamicObject)dyn.get("goods");
                if (null != goods){
                    prodList.add(goods.getLong("id"));
                }
            }
            // Excludes every goods id already on any row, including the current row's own goods.
            qFilters.add(new QFilter("id","not in",prodList));
            //设置f7的样式
            setF7OpenStyle(showParameter);
        }
    }
    private void setF7OpenStyle(ListShowParameter showParameter){
        // Sets custom parameters that the picker form reads: merged rows, a fixed 1152 by 696
        // pixel size, and four hidden columns.
        showParameter.setCustomParam("ismergerows", true);//合并项
        final StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1152px");
        styleCss.setHeight("696px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        Set<String> hideFields = new HashSet<>(8);
        hideFields.add("status");
        hideFields.add("prodmatmappingstatus");
        hideFields.add("protocol.effectdate");
        hideFields.add("protocol.invaliddate");
        // The hidden field names are passed as a JSON string made from the set.
        showParameter.setCustomParam("hideFields",(SerializationUtils.toJsonString(hideFields)));//隐藏字段
    }
    /**
     * 设置商品
     *
     * @param index 分录行号
     * @param sourceType 0 自营产品，1 商联商品（供应商为商联来源，需转换为名称）
     */
    private void setGoods(String name, String unit, String mainpic, String mallprice, String malSource, int index,
            int sourceType){
        // name|unit(名称)|thumbnail|shopprice|supplier
        this.getModel().setValue("tname", name, index);
        this.getModel().setValue("unit", unit, index);
        this.getModel().setValue("picture", mainpic, index);
        this.getModel().setValue("shopprice", mallprice, index);
        // Any sourceType other than 0 takes the conversion branch.
        if (sourceType == 0){
            this.getModel().setValue("supplier", malSource, index);
        }else{
            // 将商联的来源字段转换为供应商名称
            this.getModel().setValue("supplier", EcApiUtil.getMalName(malSource), index);
        }

    }

    @Override
    public void handleData(BasedataFuzzySearchEvent event){
        // The event's result list is passed in and nothing is set back, so any change the helper
        // makes must be made on that list itself.
        List<Object> queryData = event.getQueryData();
        MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(queryData);
    }
}
