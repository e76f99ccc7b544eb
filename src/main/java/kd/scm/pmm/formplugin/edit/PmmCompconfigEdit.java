/*
 * Edits the component configuration. It defaults the organization on new data and, when a
 * component cell is clicked, hides components already on the entry. Before save it refuses entries
 * where a component group appears more than once. The save check looks up each row's group object
 * number and counts rows per object number and group name pair. It then reports every repeated
 * group except those whose object is pmm_promotion_0, which may repeat.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

public class PmmCompconfigEdit extends AbstractBasePlugIn implements CellClickListener {
    /**
     * Separates the two parts of the count key object@groupName; checkBeforeSave splits on it to
     * recover both parts.
     */
    public static final String PARTITION = "@";

    public void afterCreateNewData(EventObject e) {
        // 初始化组织
        SrmCommonUtil.setOrgDefaultValue(this.getModel());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = (EntryGrid)this.getControl("entryentity");
        grid.addCellClickListener(this);
    }

    /**
     * Rebuilds the picker filter on every click of the component cell, so it reflects the rows
     * present at that moment. Rows without a component are skipped.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
        //过滤分录中已引入的组件
        if ("component".equals(cellClickEvent.getFieldKey())){
            BasedataEdit bdedit = (BasedataEdit)this.getControl("component");
            List<Long> bdIds = new ArrayList<>();
            DynamicObjectCollection componentCol = getModel().getEntryEntity("entryentity");
            for (DynamicObject dyn : componentCol) {
                if (StringUtils.isNotBlank(dyn.getString("component.id"))){
                    bdIds.add(dyn.getLong("component.id"));
                }
            }
            QFilter idFilter = new QFilter("id", "not in", bdIds);
            bdedit.setQFilter(idFilter);
        }
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    //保存之前，校验组件是否重复
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        if("save".equals(op.getOperateKey()) ) {
            if(!checkBeforeSave()){
                args.setCancel(true);
            }
        }
    }

    public boolean checkBeforeSave(){
        DynamicObjectCollection compDynCol = getModel().getEntryEntity("entryentity");
        Map<String,Integer> countMap = new HashMap<>();
        for (DynamicObject dyn : compDynCol) {
            // Issues one query per entry row, limited to one result, for the object number of the
            // row's component group. The finally block closes the DataSet even if counting throws.
            long compGroupId =dyn.getLong("component.group.id");
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "pmm_compgroup_0", "compobject.number",new QFilter[]{
                    new QFilter("id", "=", compGroupId)
                    },null,1);
            try {
                ds.forEach(row -> {
                    String compTypeObjNumber = row.getString("compobject.number");
                    String compTypeName = dyn.getString("component.group.name");
                    // Example: groups Banner, Banner, Promo, Promo with object numbers A, A,
                    // pmm_promotion_0, pmm_promotion_0 give A@Banner=2 and
                    // pmm_promotion_0@Promo=2, so only [Banner] is reported.
                    if (countMap.containsKey(compTypeObjNumber + PARTITION +compTypeName)){
                        countMap.put(compTypeObjNumber + PARTITION +compTypeName, countMap.get(compTypeObjNumber + PARTITION +compTypeName) + 1);
                    }else {
                        countMap.put(compTypeObjNumber + PARTITION +compTypeName,1);
                    }
                });
            } finally {
                ds.close();
            }
        }
        StringBuffer sb = new StringBuffer();
        countMap.forEach((key,value) ->{
            String compTypeObjNumber = key.split(PARTITION)[0];
            String compTypeName = key.split(PARTITION)[1];
            // Groups whose object is pmm_promotion_0 are exempt. Every other pair counted two or
            // more times adds its bracketed group name to the message.
            if (value > 1 && !"pmm_promotion_0".equals(compTypeObjNumber)){
                sb.append('[').append(compTypeName).append(']');
            }
        });
        // If any group is reported, one tip lists all the names and the method returns false,
        // which makes beforeDoOperation cancel the save.
        if(sb.length() > 0){
            sb.append(ResManager.loadKDString("类型组件只能存在一个\r\n", "PmmCompconfigEdit_0",  "scm-pmm-formplugin", new Object[0]));
            getView().showTipNotification(sb.toString());
            return false;
        }
        return true;
    }
}
