/*
 * Drives an edit form that pairs a mall-platform combo ("goodsclass") with a tree entry of goods
 * categories and an entry of page components. On load the combo is filled from enabled platform
 * admissions, and filled category rows are locked and given missing sort numbers. Picking a
 * category pulls in its enabled second- and third-level children, while changing the platform
 * clears the whole category entry. Saving is blocked unless the logo, enterprise and link
 * component groups are present and no ordinary component type appears twice, and a successful save
 * gives a new configuration a rank. No instance fields are kept; every handler reads and writes
 * the form model.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;

public class PmmCompconfigEditNew extends AbstractBasePlugIn implements CellClickListener, AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Separator that joins the component-type object number and the group name into one counting
     * key in checkBeforeSave, which splits the key on the same character.
     */
    public static final String PARTITION = "@";

    private static final String CATEGORYENTRY = "categoryentry";
    private static final String CATEGORY = "category";
    private static final String SORT = "sort";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置组织默认值
        SrmCommonUtil.setOrgDefaultValue(this.getModel());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<String> list = updateClass();
        ComboEdit combo = this.getView().getControl("goodsclass");
        // The combo always starts with the self-built mall under value "1", followed by one item
        // per platform value from updateClass, each labelled through EcApiUtil.getMalName; a
        // platform returned twice yields two items.
        List<ComboItem> data = new ArrayList<>(list.size());
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("自建商城", "PmmCompconfigEditNew_0", "scm-pmm-formplugin", new Object[0])), "1"));
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String name = EcApiUtil.getMalName(list.get(i));
                data.add(new ComboItem(new LocaleString(name), list.get(i)));
            }
        }
        combo.setComboItems(data);
        // Runs after binding so that loaded category rows are locked and zero sort numbers are
        // filled before the user edits.
        refreshCategoryEntry();
    }

    /**
     * Locks the category cell of every filled row and fills a zero sort: row 0 gets 1, and any
     * other row gets one more than the sort of the nearest earlier level-1 row with a non-zero
     * sort. Example: row 0 is level 1 with sort 1, row 1 is level 2 with sort 1, row 2 has sort 0;
     * the scan back skips row 1 and stops at row 0, so row 2 gets 2. With no such earlier row the
     * sort stays 0, and empty rows are left as they are.
     */
    private void refreshCategoryEntry() {
        int entryRowCount = this.getModel().getEntryRowCount(CATEGORYENTRY);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject categoryDyn = (DynamicObject) this.getModel().getValue(CATEGORY, i);
            if (categoryDyn != null) {
                // 锁定
                this.getView().setEnable(Boolean.FALSE, i, CATEGORY);
                int sort = (Integer) this.getModel().getValue(SORT,i);
                int tempI = i;
                if (sort == 0) {
                    if (tempI == 0) {
                        this.getModel().setValue(SORT, 1, i);
                    }
                    // tempI is decremented before each read, so the scan covers rows i-1 down to 0
                    // and stops at row 0 without reading index -1.
                    while (tempI >= 1) {
                        DynamicObject preCategoryDyn = (DynamicObject) this.getModel().getValue(CATEGORY, --tempI);
                        if (preCategoryDyn != null && preCategoryDyn.getInt("level") == 1) {
                            int preSort = (Integer) this.getModel().getValue(SORT, tempI);
                            if (preSort != 0) {
                                this.getModel().setValue(SORT, preSort + 1, i);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // After the per-row locking, the whole sort column is enabled again so sort numbers stay
        // editable.
        this.getView().setEnable(Boolean.TRUE, SORT);
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        // Re-applies the locking and zero-sort fill to the rows that remain.
        refreshCategoryEntry();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only deletions in the category entry trigger the refresh; deletions in other entries are
        // ignored.
        if (CATEGORYENTRY.equals(e.getEntryProp().getName())) {
            refreshCategoryEntry();
        }


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //分录添加点击事件
        EntryGrid grid = this.getControl("entryentity");
        grid.addCellClickListener(this);

        // Both F7 hooks sit on the category field: before selection to narrow the list, after
        // selection to insert child categories.
        BasedataEdit materialEdit = this.getControl(CATEGORY);
        materialEdit.addAfterF7SelectListener(this);
        materialEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Category choices depend on the platform (see beforeF7Select), so rows chosen under the
        // previous platform are discarded.
        if ("goodsclass".equals(e.getProperty().getName())) {
            // 如果商城平台改变，则将分录数据清空
            this.getModel().deleteEntryData(CATEGORYENTRY);
        }
    }

    /**
     * Inserts rows at index for each enabled child of categoryDyn in mdr_goodsclass, numbering
     * them 1, 2, 3 in query order, then inserts rows for each enabled grandchild, numbered from 1
     * per parent; category_id and category receive the same id. A null categoryDyn or a missing
     * tree control does nothing.
     */
    private void fillSubCategorys(DynamicObject categoryDyn, int index) {
        if (categoryDyn != null) {
            TreeEntryGrid treeEntryGrid = this.getControl(CATEGORYENTRY);
            if (treeEntryGrid != null) {
                QFilter filter = new QFilter("parent", QCP.equals, categoryDyn.getLong("id")).and("enable", QCP.equals, '1');

                // All inserts and value writes happen between beginInit and endInit;
                // afterF7Select, the only caller, refreshes the view afterwards.
                this.getModel().beginInit();
                // Maps the row index returned for each inserted second-level row to its category
                // id; LinkedHashMap keeps insertion order, which the reverse loop below walks.
                Map<Integer, Long> inseartIndexToSecondCategoryMap = new LinkedHashMap<>();
                // Groups third-level ids under their second-level parent id, in query order.
                Map<Long, List<Long>> secondToThirdCategoryMap = new LinkedHashMap<>();
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "mdr_goodsclass", "id", new QFilter[]{filter}, null)) {
                    // One-element array so the lambda can advance the counter, since a captured
                    // local must be effectively final.
                    int[] sort = new int[]{1};
                    dataSet.forEach(row -> {
                        int insertIndex = this.getModel().insertEntryRow(CATEGORYENTRY, index);
                        // 中台分类ID
                        this.getModel().setValue("category_id", row.getLong("id"), insertIndex);
                        // 分类
                        this.getModel().setValue("category", row.getLong("id"), insertIndex);
                        this.getModel().setValue(SORT, sort[0]++, insertIndex);

                        inseartIndexToSecondCategoryMap.put(insertIndex, row.getLong("id"));
                    });
                }
                // A single query fetches the children of all second-level categories at once
                // rather than one query per row.
                QFilter secondFilter = new QFilter("parent", QCP.in, inseartIndexToSecondCategoryMap.values()).and("enable", QCP.equals, '1');
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "mdr_goodsclass", "id,parent", new QFilter[]{secondFilter}, null)) {
                    dataSet.forEach(row -> {
                        // getOrDefault followed by put creates the list on a parent's first child
                        // and reuses it for the rest.
                        List<Long> thirdCategoryList = secondToThirdCategoryMap.getOrDefault(row.getLong("parent"), new ArrayList<>());
                        thirdCategoryList.add(row.getLong("id"));

                        secondToThirdCategoryMap.put(row.getLong("parent"), thirdCategoryList);
                    });
                }

                List<Integer> secondInsertIndexList = new ArrayList<>(inseartIndexToSecondCategoryMap.keySet());
                //从后往前插入，避免插入的行改变前面二级分类的行号
                for (int j = secondInsertIndexList.size() - 1; j >= 0; j--) {
                    int secondInsertIndex = secondInsertIndexList.get(j);
                    Long secondCategoryId = inseartIndexToSecondCategoryMap.get(secondInsertIndex);
                    List<Long> thirdCategoryIds = secondToThirdCategoryMap.get(secondCategoryId);

                    // A second-level category without enabled children has no list and gets no
                    // rows.
                    if (thirdCategoryIds != null) {
                        for (int i = 0; i < thirdCategoryIds.size(); i++) {
                            int insertIndex = this.getModel().insertEntryRow(CATEGORYENTRY, secondInsertIndex);

                            // 中台分类ID
                            this.getModel().setValue("category_id", thirdCategoryIds.get(i), insertIndex);
                            // 分类
                            this.getModel().setValue("category", thirdCategoryIds.get(i), insertIndex);
                            // Third-level sort restarts at 1 under each second-level parent, e.g.
                            // three children get 1, 2, 3.
                            this.getModel().setValue(SORT, i + 1, insertIndex);
                        }
                    }
                }

                this.getModel().endInit();
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        //类型组件过滤
        if ("component".equals(cellClickEvent.getFieldKey())) {
            BasedataEdit bdedit = this.getControl("component");
            List<Long> bdIds = new ArrayList<>();
            DynamicObjectCollection componentCol = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject dyn : componentCol) {
                if (StringUtils.isNotBlank(dyn.getString("component.id"))) {
                    bdIds.add(dyn.getLong("component.id"));
                }
            }
            QFilter idFilter = new QFilter("id", "not in", bdIds);
            bdedit.setQFilter(idFilter);

        }
        //点击组件列的查看打开界面
        if ("operationcolumnap".equals(cellClickEvent.getFieldKey())) {
            // Reloads the component from the pmm_component cache to read its group's compobject
            // number, which names the form opened modally in edit status for that component.
            Object componentObj = this.getModel().getValue("component", cellClickEvent.getRow());
            if (componentObj != null) {
                DynamicObject componentDyn = (DynamicObject) componentObj;
                componentDyn = BusinessDataServiceHelper.loadSingleFromCache(componentDyn.getPkValue(), "pmm_component");
                OpenFormUtil.openBasePage(this.getView(), componentDyn.getString("group.compobject.number"), componentDyn.getPkValue(),
                        BillOperationStatus.EDIT, ShowType.Modal, null, null);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Both the save checks and the custom category delete are handled here, chosen by the
        // operation key.
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("save".equals(op.getOperateKey())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // An empty component entry cancels with one combined message; otherwise each required
            // group is checked separately below.
            if (CollectionUtils.isEmpty(entryEntity)) {
                this.getView().showErrorNotification(ResManager.loadKDString("企业logo，企业信息，友情链接未添加，无法保存", "PmmCompconfigEditNew_1", "scm-pmm-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                // Used as a set of group numbers, with each key mapped to itself so duplicates
                // collapse; rows without a group are skipped.
                Map<String, Object> groupNumbers = new HashMap<>(entryEntity.size());
                for (DynamicObject dyn : entryEntity) {
                    String number = dyn.getString("component.group.number");
                    if (null != number) {
                        groupNumbers.put(number, number);
                    }
                }
                List<String> msgs = new ArrayList<>();
                boolean allGroupsPresent = true;
                if (!groupNumbers.containsKey("pmm_logo")) {
                    msgs.add(ResManager.loadKDString("企业logo", "PmmCompconfigEditNew_2", "scm-pmm-formplugin", new Object[0]));
                    allGroupsPresent = false;
                }
                if (!groupNumbers.containsKey("pmm_enterprise")) {
                    msgs.add(ResManager.loadKDString("企业信息", "PmmCompconfigEditNew_3", "scm-pmm-formplugin", new Object[0]));
                    allGroupsPresent = false;
                }
                if (!groupNumbers.containsKey("pmm_link")) {
                    msgs.add(ResManager.loadKDString("友情链接", "PmmCompconfigEditNew_4", "scm-pmm-formplugin", new Object[0]));
                    allGroupsPresent = false;
                }
                // The labels of the missing groups fill {0}, separated by commas, e.g. with logo
                // and link missing the placeholder gets those two labels; the message is shown
                // only when at least one group is missing.
                String msg = ResManager.loadKDString("{0}未添加，无法保存", "PmmCompconfigEditNew_5", "scm-pmm-formplugin", new Object[]{StringUtils.join(msgs.toArray(), ",")});
                if (!allGroupsPresent) {
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                }
            }
            // Runs even when the checks above already cancelled, so the duplicate-type tip can
            // appear together with the missing-group error.
            if (!checkBeforeSave()) {
                args.setCancel(true);
            }

            // Rows with an empty category are removed from the category entry here, whether or not
            // the save was cancelled above.
            int count = this.getModel().getEntryRowCount(CATEGORYENTRY);
            List<Integer> delIndexList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                if (ObjectUtils.isEmpty(this.getModel().getValue(CATEGORY, i))) {
                    delIndexList.add(i);
                }
            }
            int[] delIndexArr = new int[delIndexList.size()];
            int index = 0;
            // Copies the collected indexes in reverse, giving descending order, e.g. empty rows 1
            // and 4 become [4, 1].
            for (int i = delIndexList.size(); i > 0; i--) {
                delIndexArr[index++] = delIndexList.get(i - 1);
            }
            this.getModel().deleteEntryRows(CATEGORYENTRY, delIndexArr);
        }

        //删除分类分录自定义
        if ("delete_categoryentry".equals(op.getOperateKey())) {
            //多选时不处理下级分类
            if (((TreeEntryGrid)this.getControl(CATEGORYENTRY)).getEntryState().getSelectedRows().length > 1) {
                return;
            }
            deleteChildEntry();
        }
    }

    /**
     * Collects rows after the current category row that belong under it and deletes them in
     * ascending order; the current row is never in the list. For a level-1 row numbered "01", any
     * later row whose longnumber starts with segment "01" (such as "01.02" or "01.02.03") is
     * taken; for a level-2 row with longnumber "01.02", a later row numbered "05" is taken only if
     * its longnumber is exactly "01.02.05". A level-3 row removes only later empty rows.
     */
    private void deleteChildEntry() {
        int count = this.getModel().getEntryRowCount(CATEGORYENTRY);
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(CATEGORYENTRY);
        DynamicObject curCategoryEntry = this.getModel().getEntryRowEntity(CATEGORYENTRY, currentRowIndex);
        if (curCategoryEntry == null)
            return;

        String curCategoryLongNumber = curCategoryEntry.getString("category.longnumber");
        int curLevel = curCategoryEntry.getInt("category.level");

        List<Integer> delIndexList = new ArrayList<>(count);
        // The scan runs to the end of the entry instead of stopping at the next sibling, so
        // matches are found wherever they sit after the current row.
        for (int i = currentRowIndex + 1; i < count; i++) {
            DynamicObject categoryEntry = this.getModel().getEntryRowEntity(CATEGORYENTRY, i);
            // A later row with no entity is added to the list whatever the current level.
            if (categoryEntry == null) {
                delIndexList.add(i);
                continue;
            }

            String longNumber = categoryEntry.getString("category.longnumber");
            // 一级分类的下级分类
            if (curLevel == 1 && StringUtils.isNotBlank(longNumber) &&
                    curCategoryEntry.getString("category.number").equals(longNumber.split("\\.")[0])) {
                // delete row
                delIndexList.add(i);
            }

            if (curLevel == 2 && StringUtils.equals(curCategoryLongNumber + "." + categoryEntry.getString("category.number"), longNumber)) {
                // delete row
                delIndexList.add(i);
            }
        }

        Collections.sort(delIndexList);
        if (!delIndexList.isEmpty()) {
            int[] rows = new int[delIndexList.size()];
            for (int i = 0; i < delIndexList.size(); i++) {
                rows[i] = delIndexList.get(i);
            }

            this.getModel().deleteEntryRows(CATEGORYENTRY, rows);
        }
    }

    /**
     * 验证通过规则返回true，未通过返回false
     * 规则：不能在同一类型添加大于一个的组件（促销、楼层类型除外）
     *
     * @return boolean
     */
    public boolean checkBeforeSave() {
        DynamicObjectCollection compDynCol = this.getModel().getEntryEntity("entryentity");
        // Counts rows per key "compobject number@group name", e.g. two rows whose group name is
        // "A" under compobject number "X" both land on "X@A", giving 2.
        Map<String, Integer> countMap = new HashMap<>();
        for (DynamicObject dyn : compDynCol) {
            long compGroupId = dyn.getLong("component.group.id");
            // One query per row looks up the group's compobject number, capped at one result; a
            // group id with no match adds nothing to the count.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_compgroup", "compobject.number",
                    new QFilter[]{new QFilter("id", "=", compGroupId)}, null, 1)) {
                ds.forEach(row -> {
                    String compTypeObjNumber = row.getString("compobject.number");
                    String compTypeName = dyn.getString("component.group.name");
                    if (countMap.containsKey(compTypeObjNumber + PARTITION + compTypeName)) {
                        countMap.put(compTypeObjNumber + PARTITION + compTypeName, countMap.get(compTypeObjNumber + PARTITION + compTypeName) + 1);
                    } else {
                        countMap.put(compTypeObjNumber + PARTITION + compTypeName, 1);
                    }
                });
            }
        }

        StringBuffer sb = new StringBuffer();
        countMap.forEach((key, value) -> {
            String compTypeObjNumber = key.split(PARTITION)[0];
            String compTypeName = key.split(PARTITION)[1];
            // Only counts above 1 fail, and the pmm_promotion and pmm_floor types may repeat; each
            // failing group name is appended in brackets, e.g. "[A][B]".
            if (value > 1 && !"pmm_promotion".equals(compTypeObjNumber) && !"pmm_floor".equals(compTypeObjNumber)) {
                sb.append('[').append(compTypeName).append(']');
            }
        });

        // Any failing group makes the method show one tip listing all of them and return false,
        // which makes beforeDoOperation cancel the save.
        if (sb.length() > 0) {
            sb.append(ResManager.loadKDString("类型组件只能存在一个\r\n", "PmmCompconfigEditNew_6", "scm-pmm-formplugin", new Object[0]));
            this.getView().showTipNotification(sb.toString());
            return false;
        }

        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // Only successful operations are processed, and of those only save.
        if (null != result && result.isSuccess()) {
            String key = args.getOperateKey();
            if ("save".equals(key)) {
                //查询新版的组件配置
                DynamicObjectCollection query = QueryServiceHelper.query("pmm_compconfig", "id,rank", new QFilter[]{new QFilter("isnew", "=", Boolean.TRUE)}, "rank desc");
                //配置组件唯一标识
                Object number = this.getModel().getValue("number");
                // Reloads the records carrying this form's number so their rank can be written
                // back.
                DynamicObject[] load = BusinessDataServiceHelper.load("pmm_compconfig", "id,number,name,rank", new QFilter[]{new QFilter("number", "=", number)});
                for (DynamicObject dynamicObject : load) {
                    //后续新增的重置下顺序.
                    if (dynamicObject.getInt("rank") == 0) {
                        dynamicObject.set("rank", query.size());
                    }
                }
                // The loaded records are saved even when no rank changed.
                SaveServiceHelper.save(load);
            }
        }
    }

    /**
     * Returns the platform of each admission record that is enabled, has openstatus "2" and
     * belongs to the current tenant, skipping the self-built platform value; duplicates are kept
     * and no match gives an empty list.
     */
    private List<String> updateClass() {
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("openstatus", "=", "2").and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));
        DynamicObjectCollection ecadmitQuery = QueryServiceHelper.query("pmm_ecadmit", "id,number,name,platform", new QFilter[]{qFilter});
        List<String> list = new ArrayList<>(ecadmitQuery.size());
        if (ecadmitQuery.size() > 0) {
            for (DynamicObject dynamic : ecadmitQuery) {
                String source = dynamic.getString("platform");
                if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                    list.add(source);
                }

            }
        }
        return list;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getProperty().getName();
        if (CATEGORY.equals(key)) {
            ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
            int currentRowIndex = evt.getCurrentRowIndex();
            // currentRowIndex + listSelectedRowCollection.size() - 1; 是当前选中的最终的行号
            for (int i = currentRowIndex + listSelectedRowCollection.size() - 1; i >= currentRowIndex; i--) {
                DynamicObject categoryDyn = (DynamicObject) this.getModel().getValue(CATEGORY, i);
                fillSubCategorys(categoryDyn, i);
            }

            // The rows were written between beginInit and endInit, so the view is refreshed once
            // here to show them.
            this.getView().updateView();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (CATEGORY.equals(evt.getProperty().getName())) {
            int entryRowCount = this.getModel().getEntryRowCount(CATEGORYENTRY);
            // Categories already chosen in any row are excluded, so the same category cannot be
            // picked twice.
            List<Long> categoryList = new ArrayList<>(entryRowCount);
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject categoryDyn = (DynamicObject) this.getModel().getValue(CATEGORY, i);
                if (categoryDyn != null) {
                    categoryList.add(categoryDyn.getLong("id"));
                }
            }
            evt.addCustomQFilter(new QFilter("id", QCP.not_in, categoryList));

            // 商城分类，与商城平台相关联
            String platform = (String) this.getModel().getValue("goodsclass");
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Opens the picker under the pmm app; when a platform is chosen, the list is
            // restricted to that platform's standard id, which is parsed with Long.valueOf and
            // also passed as custom parameter "cmbstandardlst".
            formShowParameter.setAppId("pmm");
            if (StringUtils.isNotBlank(platform)) {
                String standardId = EcApiUtil.getStandard(platform);

                evt.addCustomQFilter(new QFilter("standard", QCP.equals, Long.valueOf(standardId)));
                formShowParameter.setCustomParam("cmbstandardlst", standardId);
            }
        }
    }


}
