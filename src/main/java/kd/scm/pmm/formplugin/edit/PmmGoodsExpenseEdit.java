/*
 * Backs the edit form of a pmm_goods_expense record, whose entry rows hold consecutive ranges of
 * either amount or unit price, chosen by the header control type. New rows start where the
 * previous row ended, and each row gets a readable range label in controlview built from the
 * currency sign and precision. Editing a row's upper bound is checked against its lower bound and
 * copied into both the amount and price columns. If rows follow the edited one, a confirm dialog
 * either deletes them or restores the old value, passing row index and old value through the page
 * cache. The expense item and goods use lookups are narrowed to exclude values already in use.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * pmm_goods_expense单据插件
 */
public class PmmGoodsExpenseEdit extends AbstractBillPlugIn implements IDataModelChangeListener, BeforeF7SelectListener {

    /**
     * Entry field keys for the two kinds of range: each row keeps both pairs, and the control type
     * decides which pair is read.
     */
    private static final String QTYFROM = "qtyfrom";
    private static final String QTYTO = "qtyto";
    private static final String PRICEFROM = "pricefrom";
    private static final String PRICETO = "priceto";
    private static final String EXPENSEITEM = "expenseitem";
    private static final String CONTROLTYPE = "controltype";
    /**
     * Header control type values: "0" means ranges are on unit price; the bounds and precision use
     * the price columns only for "0", while the label text uses the amount wording only for "1".
     */
    private static final String CONTROLTYPE_PRICE = "0";
    private static final String CONTROLTYPE_QTY = "1";

    /**
     * Both lookups go to the same beforeF7Select, which tells them apart by field name.
     */
    @Override
    public void registerListener(EventObject e) {
        // 费用项目增加过滤条件
        BasedataEdit expenseitem = (BasedataEdit) getControl(EXPENSEITEM);
        // 添加过滤
        expenseitem.addBeforeF7SelectListener(this::beforeF7Select);
        // 费用适用条目：同一分组下不允许重复选择
        BasedataEdit goodsuse = (BasedataEdit) getControl("gooduse");
        goodsuse.addBeforeF7SelectListener(this::beforeF7Select);

    }

    /**
     * Sets the currency by record id 1, then builds the label of the first row, which needs that
     * currency's sign and precision.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 币种默认值
        getModel().setValue("curr", 1L);
        // 条件描述默认描述第一行
        setControlViewValue(0);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // An enabled record ("1") cannot be saved or cancelled from this form.
        if("1".equals(this.getModel().getValue("enable"))){
            this.getView().setEnable(false,new String[] {"btn_cancel","btn_save"});
        }else {
            this.getView().setEnable(true,new String[] {"btn_cancel","btn_save"});
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each branch adds a QFilter to the lookup list, so the extra conditions narrow the
        // organization-based list rather than replace it.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (EXPENSEITEM.equals(fieldKey)) {
            QFilter qFilter = getExpenseItemQFilter();
            // 获取基础资料列表的form参数，跟普通参数表单参数不同
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }else if("gooduse".equals(fieldKey)){
            // The organization filter needs a creating organization; its id is parsed from the
            // model value's text.
            Object orgId = getModel().getValue("createorg_id");
            // 查询当前组织可用的费用适用条目
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("pmm_goods_use",Long.parseLong(orgId.toString()));
            qFilter.and("enable","=","1");
            List<Long> goodsUseIds = new ArrayList<>();
            // 添加过滤，费用模型中不允许选择已经选过的费用适用条目
            DynamicObject group = (DynamicObject) this.getModel().getValue("group");
            // With no group chosen, nothing is excluded. With a group, every pmm_goods_expense
            // record in that group, this one included once saved, adds its goods use to the
            // excluded ids.
            if (group != null) {
                QFilter qFilter1 = new QFilter("group", "=", group.getLong("id"));
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(),
                        "pmm_goods_expense", "gooduse", qFilter1.toArray(), "gooduse")) {
                    dataSet.forEach(row -> goodsUseIds.add(row.getLong("gooduse")));
                }
            }
            // 获取可选择的费用适用条目
            qFilter.and("id","not in",goodsUseIds);
            // 获取基础资料列表的form参数，跟普通参数表单参数不同
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    private QFilter getExpenseItemQFilter() {
        Object orgId = getModel().getValue("createorg_id");
        // 查询当前组织可用的费用项目权限表中的行
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", Long.parseLong(orgId.toString()));
        // 过滤掉已经选择的费用项目
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Rows with no expense item have id 0 and are skipped, so only filled rows exclude their
        // item from the lookup.
        List<Long> expenseItemIds = entryEntity.stream().filter(entry -> entry.getLong("expenseitem_id") != 0)
                .map(entry -> entry.getLong("expenseitem_id")).collect(Collectors.toList());
        qFilter.and(new QFilter("id", "not in", expenseItemIds));
        return qFilter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the delete-row and new-row operations are checked here; other operations pass
        // through unchanged.
        FormOperate operate = (FormOperate) args.getSource();
        // 校验按钮
        String operateKey = operate.getOperateKey();
        // 删除分录时不允许删除首行
        if ("deleteentry".equals(operateKey)) {
            deleteEntryOp(args);
        }
        if ("newentry".equals(operateKey)) {
            addEntryOp(args);
        }
    }

    private void deleteEntryOp(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        // Selecting the first row cancels the whole delete, even when other rows are selected with
        // it, because the form must keep at least one row.
        for (int index : selectRows) {
            if (index == 0) {
                args.setCancel(true);
                String msg = ResManager.loadKDString("必须存在一行数据，首行不允许删除。", "PmmGoodsExpenseEdit_0", "scm-pmm-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
        }
    }

    private void addEntryOp(BeforeDoOperationEventArgs args) {
        // 校验最大值是否不为0
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The last row's qtyto is read whatever the control type. This works because qtyToChange
        // writes each upper bound into both qtyto and priceto.
        DynamicObject endEntry = entries.get(entries.size() - 1);
        // An empty or zero upper bound means the last range is open-ended (shown as ">= from"), so
        // no row may follow it.
        if (endEntry.getBigDecimal(QTYTO) == null || BigDecimal.ZERO.compareTo(endEntry.getBigDecimal(QTYTO)) == 0) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("请将上一行数据补充完整后新增行。", "PmmGoodsExpenseEdit_1", "scm-pmm-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first added row is handled, and the previous row is taken as the one just above
        // it.
        int curIndex = e.getRowDataEntities()[0].getRowIndex();
        int beforeIndex = curIndex - 1;
        IDataModel model = this.getModel();
        BigDecimal newQtyto = BigDecimal.ZERO;
        String toField = QTYTO;
        // The previous row's bound is read from the price column for control type "0", otherwise
        // from the amount column.
        if(CONTROLTYPE_PRICE.equals(this.getModel().getValue(CONTROLTYPE))){
            toField = PRICETO;
        }
        if(null != (model.getValue(toField, beforeIndex))){
            newQtyto = new BigDecimal(String.valueOf(model.getValue(toField, beforeIndex)));
        }
        // The start is copied into both from columns. For example, if the row above ends at 100,
        // the new row starts at 100 in qtyfrom and pricefrom.
        model.setValue(QTYFROM,newQtyto,curIndex);
        model.setValue(PRICEFROM,newQtyto,curIndex);
        setControlViewValue(curIndex);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A control type change is copied into each row's entryctrltype so the rows follow the
        // header.
        if (StringUtils.equals(e.getProperty().getName(), CONTROLTYPE)) {
            IDataModel model = this.getModel();
            Object controltype = model.getValue(CONTROLTYPE);

            DynamicObjectCollection dynamics =
                    getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (int index =0; index < dynamics.size(); index++) {
                model.setValue("entryctrltype", controltype, index);
            }
        }
        if (StringUtils.equals(e.getProperty().getName(), QTYTO) || StringUtils.equals(e.getProperty().getName(), PRICETO)) {
            qtyToChange(e);
        }
        // Labels depend on the control type (which columns, which wording) and on the currency
        // (sign, precision), so a change to either rebuilds every row's label.
        if (StringUtils.equals(e.getProperty().getName(), CONTROLTYPE) || StringUtils.equals(e.getProperty().getName(), "curr")) {
            int entrySize = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
            for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                setControlViewValue(rowIndex);
            }
            this.getView().updateView("entryentity");
        }
    }

    private void qtyToChange(PropertyChangedArgs e) {
        String changeField = e.getProperty().getName();
        // A priceto edit is compared with pricefrom, a qtyto edit with qtyfrom.
        String compareField = QTYFROM;
        if(PRICETO.equals(changeField)){
            compareField = PRICEFROM;
        }
        // 获取当前行索引
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
        BigDecimal oldValue = (BigDecimal) e.getChangeSet()[0].getOldValue();
        BigDecimal fromValue = (BigDecimal) this.getModel().getValue(compareField, rowIndex);
        // Zero is allowed as an open-ended bound; any other value must be above the start. For
        // example, with a start of 100, entering 50 or 100 is rejected and the old value is put
        // back.
        if(newValue.compareTo(BigDecimal.ZERO) != 0 && newValue.compareTo(fromValue) <= 0){
            // The restore runs between beginInit and endInit so it does not run this change
            // handling again; the grid is refreshed afterwards to show the value.
            this.getModel().beginInit();
            String msg = CONTROLTYPE_PRICE.equals(this.getModel().getValue(CONTROLTYPE)) ?
                    ResManager.loadKDString("单价至需大于单价从，请重新输入。", "PmmGoodsExpenseEdit_13", "scm-pmm-formplugin", new Object[0])
                    : ResManager.loadKDString("金额至需大于金额从，请重新输入。", "PmmGoodsExpenseEdit_7", "scm-pmm-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            this.getModel().setValue(changeField, oldValue);
            setControlViewValue(rowIndex);
            this.getModel().endInit();
            this.getView().updateView("entryentity");
            return;
        }
        this.setControlViewValue(rowIndex);

        // The accepted value is written to both upper-bound columns, so qtyto and priceto stay
        // equal whatever the control type.
        this.getModel().beginInit();
        this.getModel().setValue(QTYTO, newValue);
        this.getModel().setValue(PRICETO, newValue);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        // 如果下方存在数据那么需要二次确认
        DynamicObjectCollection dynamics = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Editing the last row needs no confirmation. Otherwise the old value and row index go
        // into the page cache, because confirmCallBack handles the answer in a later call and
        // reads them from there.
        if (rowIndex != dynamics.size() - 1) {
            this.getPageCache().put("qtyToChangeOldValue", oldValue.toString());
            this.getPageCache().put("qtyToChangeIndex", String.valueOf(rowIndex));
            String msg = ResManager.loadKDString("下方已存在数据，修改数据将同时删除下方所有行，是否修改？", "PmmGoodsExpenseEdit_2", "scm-pmm-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("qtyToChange"));
        }
    }

    /**
     * Formats the range label for one row, with 2 decimals and the ¥ sign when no currency is set.
     */
    private void setControlViewValue(int rowIndex) {
        String sign = "￥";
        String controlViewValue = "";
        Object controlTypeValue = this.getModel().getValue(CONTROLTYPE);
        DynamicObject curr = (DynamicObject) this.getModel().getValue("curr");
        int scale = 2;
        if (curr != null) {
            sign = curr.getString("sign");
            if (CONTROLTYPE_PRICE.equals(controlTypeValue)) {
                // 价格精度
                scale = curr.getInt("priceprecision");
            } else {
                // 币别精度
                scale = curr.getInt("amtprecision");
            }
        }
        String fromValueField = QTYFROM;
        String toValueField = QTYTO;
        if(CONTROLTYPE_PRICE.equals(controlTypeValue)){
            fromValueField = PRICEFROM;
            toValueField = PRICETO;
        }
        // Both bounds are rounded half-up to the precision. For example, a precision of 2 turns 10
        // into "10.00" and 20.5 into "20.50", giving "¥10.00<=金额<¥20.50" for amount ranges.
        String fromValue = ((BigDecimal)this.getModel().getValue(fromValueField, rowIndex)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        BigDecimal toValue = ((BigDecimal) this.getModel().getValue(toValueField, rowIndex)).setScale(scale, RoundingMode.HALF_UP);
        // A zero upper bound is shown as an open range such as "金额>=¥10.00".
        if (toValue.compareTo(BigDecimal.ZERO) == 0) {
            // 金额>={0}
            controlViewValue = CONTROLTYPE_QTY.equals(controlTypeValue) ?
                    ResManager.loadKDString("金额>={0}{1}", "PmmGoodsExpenseEdit_11", "scm-pmm-formplugin", new Object[]{sign, fromValue})
                    // 单价>={0}
                    : ResManager.loadKDString("单价>={0}{1}", "PmmGoodsExpenseEdit_10", "scm-pmm-formplugin", new Object[]{sign, fromValue});
        } else {
            // {0}{1}<=金额<{2}{3}
            controlViewValue = CONTROLTYPE_QTY.equals(controlTypeValue) ?
                    ResManager.loadKDString("{0}{1}<=金额<{2}{3}", "PmmGoodsExpenseEdit_9", "scm-pmm-formplugin", new Object[]{sign, fromValue, sign, toValue.toPlainString()})
                    // {0}{1}<=单价<{2}{3}
                    : ResManager.loadKDString("{0}{1}<=单价<{2}{3}", "PmmGoodsExpenseEdit_8", "scm-pmm-formplugin", new Object[]{sign, fromValue, sign, toValue.toPlainString()});
        }
        this.getModel().setValue("controlview", controlViewValue, rowIndex);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("qtyToChange".equals(messageBoxClosedEvent.getCallBackId())) {
            // The row index stored by qtyToChange is read in both branches.
            int qtyToChangeIndex = Integer.parseInt(this.getPageCache().get("qtyToChangeIndex"));
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 删除qtyToChangeIndex之后的所有行
                int entrySize = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
                // The dialog confirms deleting every row below the edited one. For example, with 5
                // rows and the edit on row 1, deleteSize is 3 and rows 2, 3 and 4 are removed.
                int deleteSize = entrySize - qtyToChangeIndex - 1;
                int[] rows = new int[deleteSize];
                for (int row = 0; row < deleteSize; row++) {
                    rows[row] = qtyToChangeIndex + 1 + row;
                }
                this.getModel().deleteEntryRows("entryentity", rows);
            } else {
                // 取消
                this.getModel().beginInit();
                // On any other result, the cached old value goes back into both upper-bound
                // columns of that row and its label is rebuilt, without firing change handling.
                BigDecimal qtyToChangeOldValue = new BigDecimal(this.getPageCache().get("qtyToChangeOldValue"));
                this.getModel().setValue(QTYTO, qtyToChangeOldValue, qtyToChangeIndex);
                this.getModel().setValue(PRICETO, qtyToChangeOldValue, qtyToChangeIndex);
                setControlViewValue(qtyToChangeIndex);
                this.getModel().endInit();
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * Closing the form skips the unsaved-changes check, so no save prompt appears.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 不判断数据改变
        e.setCheckDataChange(false);
    }
}
