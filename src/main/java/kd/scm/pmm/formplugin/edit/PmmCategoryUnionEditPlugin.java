/*
 * Edits the link between an own category (selfclass) and e-commerce categories (ecclass, or the
 * multi-select mulecclass). The custom parameter "platform" picks the mode. "1" means the page was
 * opened from the e-commerce category file: selfclass is locked and mulecclass is prefilled from
 * existing pmm_categoryunion rows. Any other value leaves selfclass editable, seeds ecclass from
 * "classid" and locks ecclass. Pickers are filtered by standard, and edits keep ecclass inside
 * mulecclass and derive platform from ecclass's standard through pmm_ecadmit. For imports,
 * beforeImportData checks that the platform is open and caches its standard number, which
 * queryImportBasedata then uses to match categories.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: 电子商城一物码关联列表编辑页面
 **/
public class PmmCategoryUnionEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 自有品类
     */
    public static final String SELFCLASS = "selfclass";

    /**
     * 电商品类
     */
    public static final String ECCLASS = "ecclass";

    /**
     * 多电商品类
     */
    public static final String MULECCLASS = "mulecclass";

    /**
     * 电商品类变更，需要影响平台文件中的数据，需要在关闭之前进行处理
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //电商品类变更，需要影响平台文件中的数据，需要在关闭之前进行处理
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The parameter is compared with the string "1", so a missing parameter behaves like any
        // other non-"1" value.
        Object platform = customParams.get("platform");
        if("1".equals(platform)){
            //若来自于电商品类文件，则不需要检查数据是否变动
            e.setCheckDataChange(false);
        }
    }

    /**
     * 主要设置:显示自有品类或电商品类
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //来自于电商品类文件，还是来自于一物码列表
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object platform = customParams.get("platform");
        // This branch also covers a missing "platform" parameter. Here ecclass is locked yet
        // must-input, so its value has to come from afterCreateNewData or from existing data.
        if(!"1".equals(platform)){
            //来自于自有品类，新增一物码
            this.getView().setEnable(true,new String[]{SELFCLASS});
            this.getView().setEnable(false,new String[]{ECCLASS});
            //多电商品类不显示
            this.getView().setVisible(false,new String[]{MULECCLASS});

            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(ECCLASS);
            basedataEdit.setMustInput(true);
        }else{
            //来自于电商品类文件，新增电商品类映射
            this.getView().setEnable(false,new String[]{SELFCLASS});
            this.getView().setEnable(true,new String[]{ECCLASS});
            //根据自有品类，给多选基础资料设置默认值
            Object selfClass=this.getModel().getValue(SELFCLASS);
            // A null selfclass leaves mulecclass untouched. Otherwise every ecclass already linked
            // to this selfclass is written into the multi-select as an array of ids.
            if(null!=selfClass){
                DynamicObject selfClassDyn=(DynamicObject)selfClass;
                Set<Long> eclssIdsBySelf=getEclssIdsBySelf(selfClassDyn.getLong("id"));
                this.getModel().setValue(MULECCLASS,eclssIdsBySelf.toArray(new Object[0]));
            }

            // ecclass is hidden in this mode but still gets its value from propertyChanged
            // whenever mulecclass changes.
            this.getView().setVisible(false,new String[]{ECCLASS});
            MulBasedataEdit mulBasedataEdit = (MulBasedataEdit) this.getView().getControl(MULECCLASS);
            mulBasedataEdit.setMustInput(true);
        }
    }

    /**
     * 需要<font color='red'>根据</font>来源数据设置默认值数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //根据页面传入的平台和品类设置默认值
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object platform = customParams.get("platform");
        Object classid = customParams.get("classid");
        // With no "platform" parameter nothing is defaulted. Whenever the parameter is present,
        // "classid" must be numeric text, because it is parsed with Long.parseLong.
        if(null!=platform) {
            if(!"1".equals(platform)) {
                this.getModel().setValue("platform",platform);
                this.getModel().setValue("ecclass", Long.parseLong(String.valueOf(classid)));
            }else{
                // In file mode "classid" names an own category. The multi-select is then filled
                // with that category's existing links, and duplicates are removed by the set.
                long selfClassId=Long.parseLong(String.valueOf(classid));
                this.getModel().setValue("selfclass", selfClassId);
                //给多电商品类赋值电商品类
                Set<Long> eclssIdsBySelf=getEclssIdsBySelf(selfClassId);
                this.getModel().setValue(MULECCLASS,eclssIdsBySelf.toArray(new Object[0]));
            }
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        //监听自有品类品类
        final BasedataEdit selfclass = (BasedataEdit) this.getView().getControl(SELFCLASS);
        // All three controls share this one listener; beforeF7Select tells them apart by property
        // name.
        selfclass.addBeforeF7SelectListener(this);
        //监听电商品类
        final BasedataEdit ecclass = (BasedataEdit) this.getView().getControl(ECCLASS);
        ecclass.addBeforeF7SelectListener(this);
        //监听多电商品类
        final MulBasedataEdit mulEcclass = (MulBasedataEdit) this.getView().getControl(MULECCLASS);
        mulEcclass.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final String name = evt.getProperty().getName();
        final ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        //设置类别国标限定
        if (SELFCLASS.equals(name)) {
            //自有品类,国标为物料
            final QFilter qFilter = new QFilter("standard.id", "=", Long.parseLong("944841720602823680"));
            // Own categories are limited to the standard with the fixed id literal above. The
            // "showGoodsF7" value tells the opened picker which kind of list it serves.
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
            formShowParameter.setCustomParam("showGoodsF7","self");
        }

        //设置电商品类国标限定
        if (ECCLASS.equals(name)) {
            //电商品类,根据标准库中已开通电商平台获取国标
            final DynamicObjectCollection standardDyos = getStandardDyos();
            // The first open platform row, ordered by platform descending, supplies the
            // "cmbstandardlst" standard. When no platform is open, the parameter is simply not
            // set.
            if(getStandardDyos().size()>0){
                formShowParameter.setCustomParam("cmbstandardlst",standardDyos.get(0).getString("standard.id"));
            }
            formShowParameter.setCustomParam("showGoodsF7","mal");
        }

        //设置多电商品类国标限定
        if (MULECCLASS.equals(name)) {
            // Multi-select filtering also excludes categories already claimed elsewhere, so it
            // lives in its own method.
            doMulEcClassBeforeF7Select(evt);
        }
    }

    /**
     * 给多电商品类基础资料过滤
     * @param evt
     */
    private void doMulEcClassBeforeF7Select(final BeforeF7SelectEvent evt) {
        // The standard parameter is set the same way as for ecclass, and then categories already
        // linked to other own categories are removed from the list.
        final ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        //电商品类,根据标准库中已开通电商平台获取国标
        final DynamicObjectCollection standardDyos = getStandardDyos();
        if(getStandardDyos().size()>0){
            formShowParameter.setCustomParam("cmbstandardlst",standardDyos.get(0).getString("standard.id"));
        }
        //自由品类已经关联的电商品类不允许再关联了
        Set<Long> classIds=new HashSet<>(16);
        //1.自由品类不为空时，查询多电商品类
        Object selfClass=this.getModel().getValue(SELFCLASS);
        // With no selfclass chosen, no exclusion filter is added. For example, if A links E1 and B
        // links E2, editing A hides E2 while E1 stays selectable. Only rows for a different
        // selfclass are read, so A's own links remain visible.
        if(null!=selfClass) {
            //2.多电商品类需要排除其他的一物码关联的电商品类，不能再次选择
            QFilter qFilter = new QFilter("selfclass.id", "!=", ((DynamicObject)selfClass).getLong("id"));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("pmm_categoryunion", "pmm_categoryunion", "ecclass.id", qFilter.toArray(),
                    "id")) {
                dataSet.forEach(row -> classIds.add(row.getLong("ecclass.id")));
            }
            if (classIds.size()>0) {
                // The filter is added only when the set has entries, so an empty "not in" list is
                // never passed.
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", classIds));
            }
        }
        formShowParameter.setCustomParam("showGoodsF7","mal");
    }

    /**
     * 根据品类联合关系表获取电商品类
     * @param selfClassId
     * @return
     */
    private Set<Long> getEclssIdsBySelf(long selfClassId){
        // Reads every link row for the given own category. The result holds distinct ecclass ids
        // and is empty when no links exist.
        final QFilter qFilter = new QFilter("selfclass.id", "=", selfClassId);
        DynamicObjectCollection pmmCategoryunions = QueryServiceHelper.query("pmm_categoryunion", "ecclass.id", qFilter.toArray());
        Set<Long> ecclassIds=new HashSet<>(16);
        for (DynamicObject row:pmmCategoryunions){
            ecclassIds.add(row.getLong("ecclass.id"));
        }
        return ecclassIds;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 获取已开通的电商平台及其标准库ID
     *
     * @return
     */
    private DynamicObjectCollection getStandardDyos() {
        // An e-commerce platform counts as opened when it is enabled, its openstatus is "2" and it
        // belongs to the current tenant. Rows are sorted by platform descending, which decides the
        // "first" standard used by the pickers.
        final QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("openstatus", "=", "2").and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));
        return QueryServiceHelper.query("pmm_ecadmit", "standard.id,platform,name", new QFilter[]{qFilter}, "platform desc");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name=e.getProperty().getName();
        // Changing ecclass re-derives the platform field from the category's standard.
        if(ECCLASS.equals(name)){
            //给单据赋值，带出电商平台
            setDefaultValue();
        }

        if(MULECCLASS.equals(name)){
            //判断电商品类是否还在多电商品类中 如果在不做处理，否则从多电商品类中重新赋值一个电商品类
            Object value=this.getModel().getValue(MULECCLASS);
            // Each multi-select row holds the picked category under "fbasedataid". For example, if
            // ecclass is E3 and mulecclass is [E1, E2], E3 is not found, so ecclass becomes E1. If
            // ecclass is E2, it stays. An empty mulecclass leaves ecclass as it was.
            if(null!=value){
                DynamicObjectCollection mulEcClass=(DynamicObjectCollection)value;
                Object ecClass=this.getModel().getValue(ECCLASS);
                if(null!=ecClass){
                    DynamicObject ecClassDyn=(DynamicObject)ecClass;
                    boolean isContain=false;
                    for(DynamicObject row:mulEcClass){
                        long fbasedataid=row.getDynamicObject("fbasedataid").getLong("id");
                        long curEcClassId=ecClassDyn.getLong("id");
                        if(fbasedataid==curEcClassId){
                            isContain=true;
                        }
                    }
                    //电商品类不在多品类中，取第一个品类
                    if(!isContain&&mulEcClass.size()>0){
                        this.getModel().setValue(ECCLASS,mulEcClass.get(0).get("fbasedataid"));
                    }
                }else if(mulEcClass.size()>0){
                    //电商品类不存在，添加多品类中的第一个
                    this.getModel().setValue(ECCLASS,mulEcClass.get(0).get("fbasedataid"));
                }
            }
        }
    }

    /**
     * 根据单据的电商品类，带出平台和电商品类
     * @return
     */
    private DynamicObject getPlateFrom(){
        //依据单据的电商品类，带出平台
        Object ecclass=this.getModel().getValue(ECCLASS);
        // ecclass may be read as a loaded object or as a raw id, so both forms are turned into a
        // long. The result is null when ecclass is empty, when its category has no standard (id
        // 0), or when no opened platform uses that standard.
        if(null==ecclass){
            return null;
        }
        Long ecClassId=0L;
        if(ecclass instanceof DynamicObject) {
            ecClassId=((DynamicObject) ecclass).getLong("id");
        }else {
            ecClassId=Long.parseLong(String.valueOf(ecclass));
        }

        QFilter qFilter=new QFilter("id", "=", ecClassId);
        DynamicObject mdr_goodsclass = QueryServiceHelper.queryOne("mdr_goodsclass", "standard.id", qFilter.toArray());
        if(null==mdr_goodsclass||0L==mdr_goodsclass.getLong("standard.id")){
            return null;
        }else {
            qFilter=new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("openstatus", "=", "2")
                    .and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId()))
                    .and(new QFilter("standard.id", "=", mdr_goodsclass.getLong("standard.id"))));
            // queryOne returns a single matching admit row, which gives both the platform code and
            // the standard id.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_ecadmit", "platform,standard.id", qFilter.toArray());
            return dynamicObject;
        }
    }

    /**
     * @Desc 预处理电子商城批量引入数据
     * 该方法完成参数赋值给缓存.
     * @param e
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String,Object> sourceData = e.getSourceData();
        Object platform = sourceData.get("platform");
        // The platform lookup here has no tenant filter; the tenant is compared afterwards,
        // together with openstatus "2" and enable "1".
        QFilter qFilter = new QFilter("platform","=",platform);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_ecadmit", "openstatus,tenantid,enable,name", new QFilter[]{qFilter});
        if(null==dynamicObject || !dynamicObject.getString("openstatus").equals("2") || !dynamicObject.getString("enable").equals("1")
                || !dynamicObject.getString("tenantid").equals(RequestContext.getOrCreate().getTenantId())){
            // The message names the platform by its admit name when a row exists, and by the raw
            // imported value otherwise.
            String msg =ResManager.loadKDString("引入失败，提示电商{0}未开通。","PmmCategoryUnionEditPlugin_0",
                    "scm-pmm-formplugin",new Object[]{null==dynamicObject?platform:dynamicObject.getString("name")});
            // Cancelling also suppresses the after-import event for this row. The caching step
            // below still runs.
            e.setCancel(true);
            e.setCancelMessage(msg);
            e.setFireAfterImportData(false);
        }

        //电商缓存到页面中
        if(platform != null){
            // The cache key is "platform", but the value stored under it is the platform's
            // standard number. queryImportBasedata reads it under the same key.
            qFilter = new QFilter("platform","=",platform)
                    .and(new QFilter("tenantid","=",RequestContext.getOrCreate().getTenantId()));
            DynamicObject ecadmit = QueryServiceHelper.queryOne("pmm_ecadmit","standard.number", new QFilter[]{qFilter});
            if(null != ecadmit){
                //将映射标准库缓存起来
                this.getPageCache().put("platform",ecadmit.getString("standard.number"));
            }
        }
    }

    /**
     * @Desc 映射批量引入基础资料关系
     * 电商平台对标国标品类进行映射.
     * @param e
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        // Unlike the material mapping plugin, every non-empty match for ecclass or selfclass is
        // re-queried here, even a single one.
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> map : searchResult.entrySet()) {

            String searchKey = map.getKey().getSearchKey();
            String searchValue = map.getKey().getSearchValue();
            List<Object> value = map.getValue();
            //参照进行匹配
            if(value != null && value.size() != 0 ){
                //根据标准库进行匹配
                if(ECCLASS.equals(map.getKey().getFieldKey()) || SELFCLASS.equals(map.getKey().getFieldKey())){
                    QFilter qFilter = new QFilter(searchKey,"=",searchValue);
                    // selfclass matches are limited to the fixed standard id. ecclass matches are
                    // limited to the cached standard number, and when nothing is cached they are
                    // matched by search key alone.
                    if(SELFCLASS.equals(map.getKey().getFieldKey())){
                        qFilter.and("standard.id","=", Long.parseLong("944841720602823680"));
                    }else{
                        //来自于电商品类
                        String standard = this.getPageCache().get("platform");
                        if(null!=standard){
                            qFilter.and("standard.number","=",standard);
                        }
                    }
                    // If the narrowed query finds a row, the candidate list is replaced by that
                    // one id. Otherwise the platform's original matches are kept.
                    DynamicObject goodsClass = QueryServiceHelper.queryOne("mdr_goodsclass", "id", qFilter.toArray());
                    if (goodsClass != null) {
                        value.clear();
                        value.add(goodsClass.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * 给单据赋值默认值，是根据电商品类，带出平台，只需给ecclass时，带出平台
     */
    private void setDefaultValue(){
        // When no opened platform can be derived, the existing platform value is left as it is.
        DynamicObject plateFrom=getPlateFrom();

        //设置平台
        if(null!=plateFrom){
            this.getModel().setValue("platform",plateFrom.getString("platform"));
        }
    }
}
