/*
 * Checks business-parameter entry rows that pair a material group with a price threshold, and
 * fills in their currency. When a row's group or price changes, propertyChanged asks
 * getCountByMaterialgroup whether another row already holds the same group and price. If one does,
 * the new value is cleared and an error is shown; otherwise a changed group also copies its long
 * number onto the row. New data and each added row get the default currency on every row whose
 * currency is empty. The two material lookups are registered for the F7 hook, which limits their
 * pick lists to records whose isdisposable flag is 1.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.MalOrderUtil;

/**
 * 业务参数编辑页面插件
 */
public class PmmBizconfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Field keys of the form; the first two are the material lookups that receive the disposable
     * filter.
     */
    private static final String JDMATERIAL = "jdmaterial";
    private static final String FEEMATERIAL = "feematerial";
    private static final String MATERIALGROUP = "materialgroup";
    private static final String PRICE = "price";
    private static final String MGLONGNUMBER = "mglongnumber";

    /**
     * Runs before a lookup list opens; only the two material fields add the filter, and it is
     * appended to the list's existing filters rather than replacing them.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        QFilter qFilter = new QFilter("isdisposable", QCP.equals, "1");
        if(StringUtils.equals(fieldKey, JDMATERIAL) || StringUtils.equals(fieldKey, FEEMATERIAL)){
            qFilter = new QFilter("isdisposable", QCP.equals, "1");
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * The rows of a new record need a currency; setdefaultCur walks all rows, so rows already
     * filled keep their value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setdefaultCur();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 京东一次性物料
        BasedataEdit jdmaterial = this.getView().getControl(JDMATERIAL);
        // Without this registration beforeF7Select is never called for the field.
        jdmaterial.addBeforeF7SelectListener(this);
        // 费用一次性物料
        BasedataEdit feematerial = this.getView().getControl(FEEMATERIAL);
        feematerial.addBeforeF7SelectListener(this);
    }



    /**
     * A newly added row has no currency yet, so the same fill runs over the whole entry again.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        setdefaultCur();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = getModel();
        DynamicObjectCollection entry = model.getEntryEntity("entryentity");
        // Only the first change in the set is read, so the row index comes from changeSet[0].
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object value = model.getValue(propertyName, rowIndex);
        // Group branch: runs only when both the new group and the row's price are present; a row
        // with no price yet is not checked.
        if (value != null && null != model.getValue(PRICE, rowIndex) && MATERIALGROUP.equals(propertyName)) {
            // The price goes through its string form so any numeric model value becomes a
            // BigDecimal that compareTo can match against other rows.
            BigDecimal price = new BigDecimal(String.valueOf(model.getValue(PRICE, rowIndex)));
            boolean isSame = getCountByMaterialgroup(value, entry, price);
            if (isSame) {
                // The new value is cleared so the duplicate pair does not stay in the entry.
                model.setValue(propertyName, null, rowIndex);
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("不能存在相同的品类和金额阙值", "PmmBizconfigEdit_0", "scm-pmm-formplugin", new Object[0]));
            } else {
                DynamicObject dyn = (DynamicObject) value;
                // The group's long number is stored on the row only when the group is accepted.
                model.setValue(MGLONGNUMBER, dyn.getString("longnumber"), rowIndex);
            }
        } else if (value != null && null != model.getValue(MATERIALGROUP, rowIndex) && PRICE.equals(propertyName)) {
            DynamicObject materialgroup = (DynamicObject) model.getValue(MATERIALGROUP, rowIndex);
            boolean isSame = getCountByMaterialgroup(value, entry, materialgroup);
            if (isSame) {
                model.setValue(propertyName, null, rowIndex);
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("不能存在相同的品类和金额阙值", "PmmBizconfigEdit_0", "scm-pmm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Counts rows whose group id and price both equal the pair under test. The edited row already
     * holds the new value, so it is the first match, and a second match returns true. A
     * DynamicObject value is the group with other as the price; a BigDecimal value is the price
     * with other as the group. Example: rows 0 and 2 both hold group G and price 100; editing row
     * 2 finds row 0 (count becomes 1), then row 2 (count is already 1, so true).
     */
    private boolean getCountByMaterialgroup(Object value, DynamicObjectCollection entry, Object other) {
        DynamicObject dyn = null;
        boolean isSame = false;
        int count = 0;
        for (int i = 0; i < entry.size(); i++) {
            dyn = entry.get(i);
            if (value instanceof DynamicObject) {
                DynamicObject newValue = (DynamicObject) value;
                DynamicObject materialgroup = dyn.getDynamicObject(MATERIALGROUP);
                BigDecimal price = new BigDecimal(String.valueOf(other));
                // Rows with no group cannot clash and are skipped.
                if (null == materialgroup) {
                    continue;
                } else {
                    if (newValue.getPkValue().equals(materialgroup.getPkValue())
                            && price.compareTo(dyn.getBigDecimal("price")) == 0) {
                        if (count == 1) {
                            isSame = true;
                            break;
                        }
                        count++;
                    }
                }
            }
            if (value instanceof BigDecimal) {
                BigDecimal price = new BigDecimal(String.valueOf(value));
                DynamicObject materialgroup = dyn.getDynamicObject(MATERIALGROUP);
                DynamicObject newOther = (DynamicObject) other;
                // Rows without a group, or a null group argument, are not compared.
                if (null != materialgroup && null != newOther) {
                    if (newOther.getPkValue().equals(materialgroup.getPkValue())
                            && price.compareTo(dyn.getBigDecimal("price")) == 0) {
                        if (count == 1) {
                            isSame = true;
                            break;
                        }
                        count++;
                    }
                }
            }
        }
        return isSame;
    }

    /**
     * Gives each entry row whose currency is empty the default currency from MalOrderUtil; rows
     * that have one stay unchanged.
     */
    public void setdefaultCur() {
        //设置默认币种
        int rowCount = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            if (null == getModel().getValue("curr", i)) {
                getModel().setValue("curr", MalOrderUtil.getDefaultCurrency(), i);
            }
        }
    }

}
