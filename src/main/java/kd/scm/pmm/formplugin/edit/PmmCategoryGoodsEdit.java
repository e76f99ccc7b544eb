/*
 * Shows and maintains the goods attached to a category row; each sub-entry row links one goods
 * record taken either from own products or from mall goods. showGoods reads the sub-entry, queries
 * both sources in bulk and writes unit, picture, price and supplier into each row by its sequence
 * number; it runs after binding and on each click of a category row. The goods lookup is filtered
 * by the selected category's standard and level and excludes goods already linked, and a single
 * goods change fills that row the same way. Clearing the category, or switching the select mode to
 * A, resets the sub-entry to four blank rows.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.malcore.util.MalFuzzySearchUtil;

/**
 *  商品分类和商品关联编辑页面表单插件
 *
 */
public class PmmCategoryGoodsEdit  extends AbstractBasePlugIn implements RowClickEventListener,BeforeF7SelectListener,
        BasedataFuzzySearchListener{


    /**
     * Display fields are filled after data binds; resetting the changed flag afterward keeps this
     * filling from marking the record as edited.
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        showGoods();
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * Bulk-fills the display fields of the sub-entry. Rows are split by source into own-product
     * ids and mall ids, and indexMap maps each goods id to its row seq so query results, which
     * need not come back in row order, land on the right row.
     */
    private void showGoods(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("subentryentity");
        if (null != entryEntity) {
            List<Long> selfList = new ArrayList<>(entryEntity.size());
            List<Long> malList = new ArrayList<>(entryEntity.size());
            List<Map<Object, Object>> listMap = new ArrayList<>(entryEntity.size());
            Map<Object, Object> indexMap = new HashMap<>(entryEntity.size());
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject query = entryEntity.get(i);
                // seq is 1-based; it is turned into a row index when the values are written.
                Integer seq = Integer.parseInt(query.getString("seq"));
                String source = query.getString("source");
                // Any source other than pmm_prodmanage, including an empty one, sends the row to
                // the mall goods list.
                long goodsId = query.getLong("goods.id");
                if("pmm_prodmanage".equals(source)){
                    selfList.add(goodsId);
                    // Keyed by goods id, so if one goods id sits on two rows only the later row's
                    // seq is kept.
                    indexMap.put(goodsId, seq);
                }else{
                    malList.add(goodsId);
                    indexMap.put(goodsId, seq);
                }
            }

            // One query fetches every own product; an id that is not found is absent from the
            // results and its row is left as it is.
            QFilter qFilter = new QFilter("id", QCP.in, selfList);
            DynamicObjectCollection query = QueryServiceHelper.query("pmm_prodmanage",
                    "id,name,unit.name,supplier.name,thumbnail,shopprice", new QFilter[]{qFilter});
            for (int i = 0; i < query.size(); i++) {
                Map<Object, Object> map = new HashMap<>(query.size());
                DynamicObject queryOne = query.get(i);
                long id = queryOne.getLong("id");
                map.put("source", "pmm_prodmanage");
                map.put("id", id);
                map.put("unit", queryOne.getString("unit.name"));
                map.put("supplier", queryOne.getString("supplier.name"));
                map.put("thumbnail", queryOne.getString("thumbnail"));
                map.put("shopprice", queryOne.getString("shopprice"));
                // Stored under integer: the row's seq, used to locate the row when writing.
                map.put("integer", indexMap.get(id));
                listMap.add(map);
            }

            // Mall goods are fetched the same way, from pbd_mallgoods, with unit, main picture and
            // source.
            QFilter malQfilter = new QFilter("id", QCP.in, malList);
            DynamicObjectCollection querys = QueryServiceHelper.query("pbd_mallgoods",
                    "id,name,unitid.name,mainpic,source", new QFilter[]{malQfilter});
            for (int i = 0; i < querys.size(); i++) {
                DynamicObject queryOne = querys.get(i);
                long id = queryOne.getLong("id");
                QFilter qFilters = new QFilter("mallgoods", QCP.equals, queryOne.get("id"));
                // One price query per mall item; an item with no price record returns null, and
                // its price is then left empty.
                DynamicObject queryPrice = QueryServiceHelper.queryOne("pbd_mallgoods_price",
                        "price", new QFilter[]{qFilters});
                Map<Object, Object> map = new HashMap<>(querys.size());
                map.put("source", "pbd_mallgoods");
                map.put("id", id);
                map.put("unit", queryOne.getString("unitid.name"));
                map.put("thumbnail", queryOne.getString("mainpic"));
                map.put("shopprice", queryPrice == null ? null : queryPrice.getString("price"));
                // Mall goods show the mall name derived from their source in the supplier column.
                map.put("supplier", EcApiUtil.getMalName(queryOne.getString("source")));
                map.put("integer", indexMap.get(id));
                listMap.add(map);

            }

            for (int i = 0; i < listMap.size(); i++) {
                Map<Object, Object> setMap = listMap.get(i);
                IDataModel model = this.getModel();
                // Turns seq into a 0-based row index; for example, seq 3 writes row 2.
                int index = Integer.parseInt(setMap.get("integer").toString()) - 1;
                model.setValue("picture", setMap.get("thumbnail") == null ? null : setMap.get("thumbnail"), index);
                model.setValue("unit", setMap.get("unit") == null ? null : setMap.get("unit"), index);
                model.setValue("shopprice", setMap.get("shopprice") == null ? null : setMap.get("shopprice"), index);
                model.setValue("supplier", setMap.get("supplier") == null ? null : setMap.get("supplier"), index);
            }
        }
    }

    @Override
    public void initialize(){
        super.initialize();
        // The row click listener makes a click on a category row rerun showGoods.
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        grid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt){
        showGoods();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        //商品分类清空后，需要清空商品
        if("category".equals(name)){
            Object value = this.getModel().getValue("category");
            // Only a cleared category resets the goods; switching to another category keeps them.
            if(null == value){
                // Rows are deleted and four blank ones created, so after a reset the sub-entry
                // shows four empty slots.
                this.getModel().deleteEntryData("subentryentity");
                for(int i = 0;i < 4;i++){
                    this.getModel().createNewEntryRow("subentryentity");
                }
            }
        }
        if("selectmode".equals(name)){
            // The new mode comes from the change set and is compared as text; only A resets, and
            // only while a category is set.
            String selectMode = String.valueOf(e.getChangeSet()[0].getNewValue());
            Object value = this.getModel().getValue("category");
            if(null != value && "A".equals(selectMode)){
                this.getModel().deleteEntryData("subentryentity");
                for(int i = 0;i < 4;i++){
                    this.getModel().createNewEntryRow("subentryentity");
                }
            }
        }
        if("goods".equals(name)){
            ChangeData[] changeData = e.getChangeSet();
            // index stays -1 if the change set is empty.
            int index = -1;
            if(changeData.length > 0){
                index = changeData[0].getRowIndex();
            }
            DynamicObject goods = (DynamicObject)this.getModel().getValue("goods",index);
            // A goods value was chosen: its details are fetched from the entity named by the row's
            // source and written to that row.
            if(null != goods){
                long goodsId = goods.getLong("id");
                // The source is read from the changed row; a null value here throws.
                String source = getModel().getValue("source", index).toString();
                if("pmm_prodmanage".equals(source)){
                    // Own products carry their supplier name directly, so setGoods gets flag 0.
                    QFilter qFilter = new QFilter("id", QCP.equals, goodsId);
                    DynamicObject queryOne = QueryServiceHelper.queryOne("pmm_prodmanage", "name," +
                            "unit.name,supplier.name,thumbnail,shopprice", new QFilter[]{qFilter});
                    setGoods(queryOne.getString("unit.name"),queryOne.getString("thumbnail") ,
                            queryOne.getString("shopprice"),queryOne.getString("supplier.name"),index,0);
                } else{
                    // Mall goods need two queries, one for details and one for price; a missing
                    // price becomes null. Flag 1 makes setGoods map the source to a mall name.
                    QFilter qFilter = new QFilter("id", QCP.equals, goodsId);
                    DynamicObject queryOne = QueryServiceHelper.queryOne("pbd_mallgoods",
                            "name,unitid.name,mainpic,source", new QFilter[]{qFilter});
                    QFilter qFilters = new QFilter("mallgoods", QCP.equals, goodsId);
                    DynamicObject queryPrice = QueryServiceHelper.queryOne("pbd_mallgoods_price",
                            "price", new QFilter[]{qFilters});
                    setGoods(queryOne.getString("unitid.name"), queryOne.getString("mainpic"),
                            queryPrice == null ? null : queryPrice.getString("price"), queryOne.getString("source"), index, 1);
            }
            }else{
                // Goods were cleared: the first selected sub-entry row is deleted rather than left
                // empty.
                EntryGrid grid = (EntryGrid) this.getView().getControl("subentryentity");
                int[] rows = grid.getEntryState().getSelectedRows();
                this.getModel().deleteEntryRow("subentryentity",rows[0]);
            }

        }

    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Only the goods field is registered, so both hooks act on goods alone.
        BasedataEdit goodsEdit = this.getControl("goods");
        goodsEdit.addBeforeF7SelectListener(this);
        goodsEdit.addBasedataFuzzySearchListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Multi-select lets the user add several goods at once.
        showParameter.setMultiSelect(true);// 是否支持多选
        //商品相关处理
        if (StringUtils.equals(fieldKey, "goods")) {
            goodsBeforeF7SelectHandle(showParameter,event);
        }
    }

    /**
     * Builds the goods lookup filters. The category comes from the selected entryentity row, or
     * from row 0 when none is selected; with no category the lookup is cancelled with a prompt.
     * One fixed standard id selects the own-product filter from getZJQFilter, and every other
     * standard uses the mall filter from getEcQFilter. Goods already in the sub-entry are excluded
     * so the same goods cannot be linked twice.
     */
    private void goodsBeforeF7SelectHandle(ListShowParameter showParameter,BeforeF7SelectEvent event){
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        int[] rows = grid.getEntryState().getSelectedRows();
        if(rows.length == 0){
            rows= new int[] { 0 };
        }
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("entryentity", rows[0]);
        DynamicObject category = (DynamicObject)entryEntity.get("category");
        if(null == category) {
            this.getView().showConfirm(ResManager.loadKDString("请先录入“商品分类”，再录入商品", "PmmCategoryGoodsEdit_0", "scm-pmm-formplugin", new Object[0]), MessageBoxOptions.OK);
            event.setCancel(true);
            return;
        }
        DynamicObject standard = (DynamicObject)category.get("standard");
        // The category's standard must be set; its id picks the filter below.
        String standardId = standard.getString("id");
        DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity("subentryentity");
        // Ids of goods already linked; empty rows are dropped.
        List<Long> prodList = subEntryEntity.stream().map(x -> x.getDynamicObject("goods"))
                .filter(Objects::nonNull)
                .map(x -> x.getLong("id"))
                .collect(Collectors.toList());
        //只查询未关联的商品
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        if(standardId.equals("944841720602823680")){
            qFilters.add(getZJQFilter(category));
        } else {
            qFilters.add(getEcQFilter(category));
        }
        // The not_in filter is added only when some goods are already linked.
        if(prodList.size() >0){
            qFilters.add(new QFilter("id", QCP.not_in,prodList));
        }
        setF7OpenStyle(showParameter);
    }

    /**
     * Filters for goods whose protocol product pool has mall status SOLD and sale status SALE or
     * PARTSALE.
     */
    private QFilter getZJQFilter(DynamicObject category){
        QFilter qFilter = new QFilter("protocolentry.prodpool.mallstatus", QCP.equals,
                MallStatusEnum.SOLD.getVal());
        qFilter.and(new QFilter("protocolentry.prodpool.salestatus", QCP.equals,
                SaleStatusEnum.SALE.getVal()).or(new QFilter
                ("protocolentry.prodpool.salestatus", QCP.equals, SaleStatusEnum.PARTSALE.getVal())));
        QFilter categoryFilter = null;
        // A level-3 category matches the goods' own category number, level 2 matches its parent's,
        // and level 1 its grandparent's; any other level adds no category filter.
        int level = category.getInt("level");
        String number = category.getString("number");
        if(level == 3){
            categoryFilter = new QFilter("category.number",QCP.equals,number);
        } else if (level == 2){
            categoryFilter = new QFilter("category.parent.number",QCP.equals,number);
        } else if (level == 1){
            categoryFilter = new QFilter("category.parent.parent.number",QCP.equals,number);
        }
        if(null != categoryFilter){
            qFilter.and(categoryFilter);
        }
        return qFilter;
    }

    /**
     * Filters mall goods. The candidate ids are narrowed by three queries: enabled goods from the
     * source tied to the category's standard, then those with a price record, then those with mall
     * status 1 in pbd_mallgoods_status. The group filter follows the same level rule as
     * getZJQFilter.
     */
    private QFilter getEcQFilter(DynamicObject category){
        QFilter groupFilter = null;
        int level = category.getInt("level");
        String number = category.getString("number");
        DynamicObject standard = (DynamicObject)category.get("standard");
        String standardId = standard.getString("id");
        if(level == 3){
            groupFilter = new QFilter("group.number",QCP.equals,number);
        } else if (level == 2){
            groupFilter = new QFilter("group.parent.number",QCP.equals,number);
        } else if (level == 1){
            groupFilter = new QFilter("group.parent.parent.number",QCP.equals,number);
        }
        QFilter qFilter = new QFilter("enable",QCP.equals,Boolean.TRUE)
                .and(new QFilter("source",QCP.equals,EcApiUtil.getSource(standardId)));
        DynamicObjectCollection malquery = QueryServiceHelper.query("pbd_mallgoods", "id",
                new QFilter[]{qFilter});
        List<Long> idList = new ArrayList<>(malquery.size());
        // When no enabled goods exist, idList stays empty and the final id filter is built from
        // the empty list.
        if(malquery.size() > 0){
            for(DynamicObject dyn : malquery){
                idList.add(dyn.getLong("id"));
            }
            DynamicObjectCollection pricequery = QueryServiceHelper.query("pbd_mallgoods_price",
                    "mallgoods", new QFilter[]{new QFilter("mallgoods", QCP.in, idList)});
            List<Long> priceList = new ArrayList<>(pricequery.size());
            for(DynamicObject dyn : pricequery){
                priceList.add(dyn.getLong("mallgoods"));
            }
            QFilter filter = new QFilter("mallgoods", QCP.in, priceList)
                    .and(new QFilter("mallstatus", QCP.equals,"1"));
            DynamicObjectCollection statusquery = QueryServiceHelper.query("pbd_mallgoods_status",
                    "mallgoods", new QFilter[]{filter});
            // idList is reused: it is cleared and refilled with the ids that passed all three
            // steps.
            idList.clear();
            for(DynamicObject dyn : statusquery){
                idList.add(dyn.getLong("mallgoods"));
            }
        }
        // The group filter is added on top of the id list only when the level is 1, 2 or 3.
        QFilter ecQFilter = new QFilter("id", QCP.in, idList);
        if(null != groupFilter){
            ecQFilter.and(groupFilter);
        }
        return ecQFilter;
    }

    /**
     * Sets the lookup window to 1152 by 696 pixels, asks for merged rows and passes the columns to
     * hide as a JSON array in the hideFields parameter.
     */
    private void setF7OpenStyle(ListShowParameter showParameter) {
        showParameter.setCustomParam("ismergerows", true);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1152px");
        styleCss.setHeight("696px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        Set<String> hideFields = new HashSet<>(8);
        hideFields.add("status");
        hideFields.add("prodmatmappingstatus");
        hideFields.add("protocol.effectdate");
        hideFields.add("protocol.invaliddate");
        showParameter.setCustomParam("hideFields",SerializationUtils.toJsonString(hideFields));
    }


    /**
     * Writes the display fields of one row. malFlag 0 stores malSource as the supplier name
     * unchanged; any other flag stores the mall name derived from it.
     */
    private void setGoods(String unit,String mainpic,String mallprice,String malSource,int index,int malFlag){
        getModel().setValue("unit",unit,index);
        getModel().setValue("picture",mainpic,index);
        getModel().setValue("shopprice",mallprice,index);
        if(malFlag == 0){
            getModel().setValue("supplier", malSource, index);
        }else{
            getModel().setValue("supplier", EcApiUtil.getMalName(malSource), index);
        }
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent event) {
        // Works on the event's own list; nothing is returned or set back on the event.
        List<Object> queryData = event.getQueryData();
        // 去重
        MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(queryData);
    }
}
