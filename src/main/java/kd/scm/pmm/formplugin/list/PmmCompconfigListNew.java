/*
 * Manages home-page configuration records (pmm_compconfig) in a tree list that shows only rows
 * with isnew true. After a successful operation, afterDoOperation dispatches on its key. "show"
 * and "unshow" change the home-page flag of one selected record through setMainShow, and "delete"
 * renumbers the ranks. "rank" validates the selection and opens a modal pmm_rank page, and closing
 * that page ("rankClose") refreshes the list. Setting a home page keeps this rule: the new home
 * record takes rank 1 and the record it displaces takes the new record's old rank.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.OpenFormUtil;

public class PmmCompconfigListNew extends AbstractTreeListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // The complement of PmmComponentList, which filters on isnew false.
        QFilter qfilter = new QFilter("isnew", "=", Boolean.TRUE);
        qFilters.add(qfilter);
    }

    /**
     * 设置首页、取消首页、删除后重排、排序
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A missing or failed operation result ends the method, so no follow-up step runs after a
        // rejected operation.
        if (null == result || !result.isSuccess()) {
            return;
        }
        String key = args.getOperateKey();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        boolean show;
        switch (key) {
            case "show":
                show = setMainShow(true);
                if (show) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("设置首页展示成功", "PmmCompconfigListNew_0", "scm-pbd-formplugin", new Object[0]));
                }
                break;
            case "unshow":
                boolean unshow = setMainShow(false);
                if (unshow) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消首页展示成功", "PmmCompconfigListNew_1", "scm-pbd-formplugin", new Object[0]));
                }
                break;
            case "delete":
                // Records with rank 1 or more are loaded in ascending rank order and renumbered
                // from 1. Example: ranks 1, 3, 4 left after a delete become 1, 2, 3. Records with
                // rank below 1 are not touched.
                int rank = 1;
                // This query only checks that any record remains before the reload and save.
                DynamicObjectCollection querymal = QueryServiceHelper.query("pmm_compconfig", "id,number,name,rank", null);
                if (querymal.size() > 0) {
                    DynamicObject[] load = BusinessDataServiceHelper.load("pmm_compconfig", "id,number,name,rank", new QFilter[]{new QFilter("rank", ">=", rank)}, "rank asc");
                    for (DynamicObject dyn : load) {
                        dyn.set("rank", rank++);
                    }
                    SaveServiceHelper.save(load);
                }
                break;
            case "rank":
                // Only a selection of exactly one row is refused here. Other counts go on to the
                // home-page check.
                if (selectCol.size() == 1) {
                    listview.showTipNotification(ResManager.loadKDString("请选择两条首页方案进行排序", "PmmCompconfigListNew_2", "scm-pbd-formplugin", new Object[0]));
                    return;
                }
                //获取所选行的id集合
                List<Long> idlist = new ArrayList<>(selectCol.size());
                for (ListSelectedRow listSelectedRow : selectCol) {
                    long id = Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString());
                    idlist.add(id);
                }
                DynamicObjectCollection query = QueryServiceHelper.query("pmm_compconfig", "isonhomepage", new QFilter[]{new QFilter("id", "in", idlist)});
                for (DynamicObject dynamicObject : query) {
                    // The cast assumes isonhomepage is a non-null boolean. Any selected record
                    // already on the home page blocks sorting.
                    boolean isonhomepage = (boolean) dynamicObject.get("isonhomepage");
                    if (isonhomepage) {
                        listview.showTipNotification(ResManager.loadKDString("已启用是否首页不支持排序", "PmmCompconfigListNew_3", "scm-pbd-formplugin", new Object[0]));
                        return;
                    }
                }
                //打开排序界面
                Map<String, Object> paramMap = new HashMap<>(idlist.size());
                // The selected ids reach the pmm_rank page as the "ids" parameter.
                paramMap.put("ids", idlist);
                OpenFormUtil.openDynamicPage(this.getView(), "pmm_rank", ShowType.Modal, paramMap, new CloseCallBack(this, "rankClose"));
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, "rankClose")) {
           getView().invokeOperation("refresh");
        }
    }

    /**
     * Works on exactly one selected row. It returns false after showing a tip, and true after
     * saving and refreshing. Unshow only clears the flag and leaves the rank as it is.
     */
    private boolean setMainShow(boolean isShow) {

        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        if (selectCol.size() == 0) {
            listview.showTipNotification(ResManager.loadKDString("请选择要执行的数据", "PmmCompconfigListNew_4", "scm-pbd-formplugin", new Object[0]));
            return false;
        }
        if (selectCol.size() > 1) {
            listview.showTipNotification(ResManager.loadKDString("只能选择一条数据", "PmmCompconfigListNew_5", "scm-pbd-formplugin", new Object[0]));
            return false;
        }

        long id = Long.parseLong(selectCol.get(0).getPrimaryKeyValue().toString());

        QFilter idfilter = new QFilter("id", "=", id);

        DynamicObject[] configs = BusinessDataServiceHelper.load("pmm_compconfig", "id,isonhomepage,enable,rank", new QFilter[]{idfilter});
        Boolean setAsHome = Boolean.FALSE;
        Integer index = 0;
        //当前是否有排序为1的数据
        DynamicObject rankOne = QueryServiceHelper.queryOne("pmm_compconfig", "id", new QFilter[]{new QFilter("rank", "=", 1)});
        Long rankOneId = null;
        if (null != rankOne) {
            rankOneId = rankOne.getLong("id");
        }
        for (DynamicObject config : configs) {
            if (isShow) {
                String enable = config.getString("enable");
                if ("0".equals(enable)) {
                    // Records whose enable is "0" cannot be set as the home page.
                    this.getView().showTipNotification(ResManager.loadKDString("已禁用的首页方案不能设置首页", "PmmCompconfigListNew_6", "scm-pmm-formplugin", new Object[0]));
                    return false;
                }
                //记录当前数据原排序值，再设为首页且排序为1
                index = config.getInt("rank");
                config.set("isonhomepage", 1);
                config.set("rank", 1);
                setAsHome = Boolean.TRUE;
            } else {
                config.set("isonhomepage", 0);

            }
        }

        SaveServiceHelper.save(configs);

        //原首页数据（没有时为原排序为1的数据）改用当前数据的原排序值
        if (setAsHome) {
            // The selected record is excluded by id, so only other home-page records are cleared
            // and given the old rank.
            QFilter filter = new QFilter("isonhomepage", "=", Boolean.TRUE).and(new QFilter("id", "!=", id));
            DynamicObject[] query = BusinessDataServiceHelper.load("pmm_compconfig", "id,isonhomepage,enable,rank", new QFilter[]{filter});
            for (DynamicObject dynamicObject : query) {
                dynamicObject.set("isonhomepage", 0);
                dynamicObject.set("rank", index);
            }
            SaveServiceHelper.save(query);
            // With no other home-page record, the previous rank-1 holder takes the old rank
            // instead. If that holder is the selected record, index is already 1 and its rank
            // stays 1.
            if (query.length == 0) {
                DynamicObject[] queryOne = BusinessDataServiceHelper.load("pmm_compconfig", "id,rank", new QFilter[]{new QFilter("id", "=", rankOneId)});
                for (DynamicObject dynamicObject : queryOne) {
                    dynamicObject.set("rank", index);
                }
                SaveServiceHelper.save(queryOne);
            }
        }
        this.getView().invokeOperation("refresh");
        return true;

    }
}
