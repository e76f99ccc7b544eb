/*
 * Drives the edit form of a price protocol bill: propertyChanged sends each edited field to a
 * handler that checks it against related header or row fields, writes the old value back on
 * failure and recalculates row amounts through the shared ICal instance. The material entry
 * entryentity1 holds per-row ladder prices in subentryentity, and entryentity holds organisations.
 * Before save or submit, the bill's materials are compared with the same supplier's other
 * protocols, and the operation is cancelled on overlap. Page-cache keys carry state between a
 * change handler and a later confirm or close callback, so those pairs must be changed together.
 */
package kd.scm.pmm.formplugin.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.cal.ICal;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.pmm.business.model.protocol.ProtocolInfo;
import kd.scm.pmm.business.validator.PmmProtocolValidatorService;
import kd.scm.pmm.common.util.PmmProtocolCalImpl;

/**
 * 价格协议插件
 */
public class PmmProtocolEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener,
    HyperLinkClickListener, RowClickEventListener {
    /**
     * Logger written to only when saving the recreated purchase plans fails in doCopysetPurPlan.
     */
    private static Log log = LogFactory.getLog(PmmProtocolEdit.class);
    /**
     * Static, so one calculator instance serves every form using this plug-in; handlers call its
     * calEntry* methods with the entry key rather than a row index, after changing an input field.
     */
    private static ICal cal = new PmmProtocolCalImpl();
    /**
     * Keys into the map built by PmmProtocolValidatorService.getProtocolGroupInfosByPurMode; the
     * check methods read the all-org group with KEY_ALL, the partial-org group with KEY_PART and
     * the area group with KEY_AREA, and each group is filtered against the current bill before
     * use.
     */
    private static String KEY_ALL = "A";
    private static String KEY_PART = "B";
    private static String KEY_AREA = "C";

    /**
     * Runs the loop body once per entry in the change set, so a batch edit of several rows calls
     * the matching handler once per row, with that row's index. After the switch, the cached
     * entity types are dropped whether or not any handler ran.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        for (ChangeData changeData : e.getChangeSet()) {
            // Header fields report a negative row index and skip this. For a row edit on a row
            // other than the current one, the grid selection moves to the edited row, so handlers
            // and dialogs that work on the selected or current row see the row that changed.
            int rowIndex = changeData.getRowIndex();
            int currentRowIndex = model.getEntryCurrentRowIndex("entryentity1");
            if (rowIndex >= 0 && currentRowIndex != rowIndex) {
                EntryGrid grid = this.getControl("entryentity1");
                grid.selectRows(rowIndex, true);
            }
            // Header-field handlers ignore the row index and read the model or the change data
            // directly.
            switch (name) {
                case "partyb":
                    doSupplierChange(model);
                    break;
                case "handlor":
                    this.doHandlorChange(model);
                    break;
                case "invaliddate":
                case "effectdate":
                    this.doDateChange(model, e, name);
                    break;
                case "material":
                    this.doMaterialChange(model, rowIndex);
                    break;
                case "materialname":
                    this.doCheckMaterialChange(model, rowIndex);
                    break;
                case "taxrateid":
                    this.doTaxrateidChange(model, rowIndex);
                    break;
                case "qty":
                    // The previous qty is passed along so doQtyChange can write it back when the
                    // new quantity is below the minimum order quantity.
                    Object oldValue = changeData.getOldValue();
                    doQtyChange(model, rowIndex, "entryentity1", oldValue);
                    break;
                case "taxprice":
                    this.doTaxpriceChange(model, "entryentity1", rowIndex, e);
                    break;
                case "discounttype":
                case "dctrate":
                    // Both the discount type and the rate route here; name tells doDctrateChange
                    // which field to roll back when a range check fails.
                    this.doDctrateChange(model, "entryentity1", rowIndex, changeData, name);
                    break;
                case "purmode":
                    // purmode and differentarea changes may both clear the entries, so each goes
                    // through a confirm flow coordinated by the oldPurMode and differentareaVal
                    // page-cache keys.
                    doCheckEntryByDifferentareaChangeByPurMode(changeData);
                    break;
                case "exratetable":
                case "curr":
                    doCurrChange(model);
                    break;
                case "differentarea":
                    doCheckEntryByDifferentareaChange(changeData);
                    break;
                case "priceeffectdate":
                    doPriceEffectDateChange(changeData);
                    break;
                case "priceinvaliddate":
                    doPriceInvalidDateChange(changeData);
                    break;
                case "minorderqty":
                    doMinorderqtyChange(changeData);
                    break;
                case "entrypricetype":
                    doPriceTypeChange(changeData);
                    break;
                default:
                    break;
            }
        }
        // Drops the framework's cached types for the four protocol entities after every property
        // change, whichever field changed.
        this.saveAndRemoveCache();
    }

    /**
     * 当价格类型变更
     * 
     * @param changeData
     */
    private void doPriceTypeChange(ChangeData changeData) {
        // Only a switch to price type "B" acts: the row's tax price is seeded from its ladder rows
        // through setTaxpriceByLadprice. Switching to any other value leaves taxprice and the
        // ladder rows as they are.
        Object newValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        if ("B".equals(newValue)) {
            setTaxpriceByLadprice(rowIndex);
        }
    }

    /**
     * Sets the row's taxprice to the ladprice of its first ladder row in stored order, with no
     * sorting by qtyfrom. Nothing happens when the row has zero or one ladder row. Example: ladder
     * rows 0–10 at 5 and 10–0 at 4 give taxprice 5. The currency argument of LadderPriceInfo is 0
     * here because only the price is read.
     */
    private void setTaxpriceByLadprice(int rowIndex) {
        DynamicObjectCollection entryCol =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        if (subentryentity.size() > 1) {
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
            for (DynamicObject subRow : subentryentity) {
                LadderPriceInfo info = new LadderPriceInfo(subRow.getBigDecimal("qtyfrom"),
                    subRow.getBigDecimal("qtyto"), subRow.getBigDecimal("ladprice"), 0L);
                ladderPriceInfos.add(info);
            }
            if (ladderPriceInfos.size() > 0) {
                this.getModel().setValue("taxprice", ladderPriceInfos.get(0).getLadprice(),
                    rowIndex);
            }
        }
    }

    /**
     * 起订量变更
     * 
     * @param changeData
     */
    private void doMinorderqtyChange(ChangeData changeData) {
        // Validates a new minimum order quantity against the row's qty, stores it floored to a
        // whole number, then keeps the first ladder row in line with it. When the minimum reaches
        // or passes the first tier's upper bound, the ladder rows are cleared directly for price
        // type "A", or after a Yes/No confirm handled in confirmCallBack under id "minorderqty"
        // for other types.
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // Floored to scale 0 before any check, so 7.9 becomes 7 and the comparison with qty below
        // uses 7.
        BigDecimal newMinOrderQty = CommonUtil.getBigDecimalPro(newValue).setScale(0, RoundingMode.FLOOR);
        // Compares the unfloored new and old values; an equal value stops the handler before any
        // write.
        if (CommonUtil.getBigDecimalPro(newValue).compareTo(CommonUtil.getBigDecimalPro(oldValue)) == 0) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        BigDecimal qty = CommonUtil.getBigDecimalPro(model.getValue("qty", rowIndex));
        // The check applies only when both qty and the floored minimum are positive: qty 5 with
        // minimum 8 restores the old minimum and shows an error, while qty 0 or minimum 0 passes.
        if (qty.compareTo(BigDecimal.ZERO) > 0 && newMinOrderQty.compareTo(BigDecimal.ZERO) > 0
            && newMinOrderQty.compareTo(qty) > 0) {
            String msg = ResManager.loadKDString("起订量应小于等于数量。", "PmmProtocolEdit_25", "scm-pmm-formplugin");
            this.getView().showErrorNotification(msg);
            model.setValue("minorderqty", oldValue, rowIndex);
            return;
        }
        model.setValue("minorderqty", newMinOrderQty, rowIndex);
        DynamicObjectCollection entryCol =
            model.getDataEntity(true).getDynamicObjectCollection("entryentity1");
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        // Ladder adjustments need at least two ladder rows, the number setLadderPrice builds by
        // default; a row with one or no ladder row is left untouched.
        if (subentryentity.size() > 1) {
            DynamicObject subrow = subentryentity.get(0);
            // setValue with two indexes targets ladder row 0 under parent row rowIndex; a zero
            // minimum makes the first tier start at 0.
            if (newMinOrderQty.compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
            } else {
                // Re-reads the raw new value and floors it again, giving the same number as
                // newMinOrderQty for a numeric input.
                BigDecimal minqty = new BigDecimal(String.valueOf(newValue)).setScale(0, RoundingMode.FLOOR);
                BigDecimal qtyto = subrow.getBigDecimal("qtyto");
                if (minqty.compareTo(BigDecimal.ZERO) == 0) {
                    model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
                    return;
                }
                // A minimum below the first tier's qtyto becomes its lower bound: minimum 3 with a
                // first tier of 0–10 gives 3–10. At or above qtyto the first tier would be empty
                // or inverted, so the ladder has to be rebuilt.
                if (minqty.compareTo(qtyto) < 0) {
                    model.setValue("qtyfrom", minqty, 0, rowIndex);
                } else {
                    if ("A".equals(model.getValue("entrypricetype"))) {
                        // Clears the ladder rows under the current entryentity1 row, the one
                        // propertyChanged selected, without asking.
                        IEntryOperate entryOperate = this.getModel();
                        entryOperate.deleteEntryData("subentryentity");
                    } else {
                        ConfirmCallBackListener confirmCallBacks =
                            new ConfirmCallBackListener("minorderqty", this);
                        String confirmTip = ResManager.loadKDString("已存在阶梯价，修改起订量后清空阶梯价，需重设。",
                            "PmmProtocolEdit_27", "scm-pmm-formplugin");
                        // The old minimum and the row index are cached as strings so the No branch
                        // of confirmCallBack can restore the minimum on the right row; the new
                        // minimum stays in place while the dialog is open.
                        this.getPageCache().put("minorderqty", String.valueOf(oldValue));
                        this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            confirmCallBacks);
                    }
                }
            }
        }
    }

    /**
     * 供应协议价格生效日期变更
     * 
     * @param changeData
     */
    private void doPriceEffectDateChange(ChangeData changeData) {
        // Checks a row's new price effective date against three bounds in order: not before the
        // start of the protocol's effectdate day, not after the end of its invaliddate day, and
        // not after the end of the row's priceinvaliddate day. The first failing bound shows its
        // error and writes the old value back. Because the bounds are widened to whole days, a
        // price effective date at noon on the protocol's effective day passes.
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        // A cleared price date is accepted without checks.
        if (null == newValue) {
            return;
        }
        Object effectdate = this.getModel().getValue("effectdate");
        Object invaliddate = this.getModel().getValue("invaliddate");
        Object priceinvaliddate = this.getModel().getValue("priceinvaliddate", rowIndex);
        if (null != effectdate) {
            Date protocolEffectDate = DateUtil.getDayStart((Date)effectdate);
            if (protocolEffectDate.after((Date)newValue)) {
                this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能早于协议生效日期。",
                    "PmmProtocolEdit_17", "scm-pmm-formplugin"));
                this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
                return;
            }
            if (invaliddate != null) {
                Date protocolInvaliDate = DateUtil.getEndDate((Date)invaliddate);
                if (protocolInvaliDate.before((Date)newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能晚于协议失效日期。",
                        "PmmProtocolEdit_18", "scm-pmm-formplugin"));
                    this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
                    return;
                }
                if (priceinvaliddate != null) {
                    Date entryPriceinvaliddate = DateUtil.getEndDate((Date)priceinvaliddate);
                    if (entryPriceinvaliddate.before((Date)newValue)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能晚于价格失效日期。",
                            "PmmProtocolEdit_19", "scm-pmm-formplugin"));
                        this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
                    }
                }
                return;
            } else {
                // With no protocol invalid date the value is rolled back even when it is in range.
                // The "addrow" key, put by afterAddRow while it copies header dates into a new
                // row, suppresses the error message and is removed here, so only the first such
                // rollback after an add is silent.
                if (null == this.getPageCache().get("addrow")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先维护协议失效日期。",
                        "PmmProtocolEdit_21", "scm-pmm-formplugin"));
                } else {
                    this.getPageCache().remove("addrow");
                }
                this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
                return;
            }
        } else {
            // With no protocol effect date the same rollback applies, again silent once when
            // "addrow" is pending.
            if (null == this.getPageCache().get("addrow")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先维护协议生效日期。",
                    "PmmProtocolEdit_20", "scm-pmm-formplugin"));
            } else {
                this.getPageCache().remove("addrow");
            }
            this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
        }
    }

    /**
     * 供应协议价格失效日期变更
     * 
     * @param changeData
     */
    private void doPriceInvalidDateChange(ChangeData changeData) {
        // Mirrors the price effective date handler for the price invalid date: the new value must
        // fall between the start of the protocol's effect day and the end of its invalid day, and
        // must not be before the start of the row's price effective day. A cleared value passes; a
        // failure shows its message and restores the old value.
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        Object effectdate = this.getModel().getValue("effectdate");
        Object invaliddate = this.getModel().getValue("invaliddate");
        Object priceeffectdate = this.getModel().getValue("priceeffectdate", rowIndex);
        if (null == newValue) {
            return;
        }
        if (null != effectdate) {
            Date protocolEffectDate = DateUtil.getDayStart((Date)effectdate);
            if (protocolEffectDate.after((Date)newValue)) {
                this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能早于协议生效日期。",
                    "PmmProtocolEdit_22", "scm-pmm-formplugin"));
                this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
                return;
            }
            if (invaliddate != null) {
                Date protocolInvaliDate = DateUtil.getEndDate((Date)invaliddate);
                if (protocolInvaliDate.before((Date)newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能晚于协议失效日期。",
                        "PmmProtocolEdit_23", "scm-pmm-formplugin"));
                    this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
                    return;
                }
                // The row's price effective date is taken at day start, so an effective and an
                // invalid date on the same day are accepted whatever their times.
                if (priceeffectdate != null) {
                    Date entryPriceeffectdate = DateUtil.getDayStart((Date)priceeffectdate);
                    if (entryPriceeffectdate.after((Date)newValue)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能早于价格生效日期。",
                            "PmmProtocolEdit_24", "scm-pmm-formplugin"));
                        this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
                        return;
                    }
                }
                return;
            } else {
                // Missing protocol invalid date: the value is rolled back, silently once if
                // afterAddRow left the "addrow" key.
                if (null == this.getPageCache().get("addrow")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先维护协议失效日期。",
                        "PmmProtocolEdit_21", "scm-pmm-formplugin"));
                    this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
                } else {
                    this.getPageCache().remove("addrow");
                }
                this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
                return;
            }
        } else {
            if (null == this.getPageCache().get("addrow")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先维护协议生效日期。",
                    "PmmProtocolEdit_20", "scm-pmm-formplugin"));
            } else {
                this.getPageCache().remove("addrow");
            }
            this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
        }
    }

    /**
     * 校验采购组织类型
     * 
     * @param changeData 数据
     */
    private void doCheckEntryByDifferentareaChangeByPurMode(ChangeData changeData) {
        // Handles a purmode change. The oldPurMode key both stores the value to restore and marks
        // a rollback in progress: when confirmCallBack writes the old mode back, this handler runs
        // again, finds purmode equal to the cached value, removes the key and returns without a
        // second dialog. The confirm is shown only when differentarea is on and some entryentity1
        // row has a material name.
        IDataModel model = this.getModel();
        if (null != this.getPageCache().get("oldPurMode")) {
            String oldpurmode = this.getPageCache().get("oldPurMode");
            if (oldpurmode.equals(model.getValue("purmode"))) {
                this.getPageCache().remove("oldPurMode");
                return;
            }
        }
        // Caches the previous purmode so the No branch of confirmCallBack can restore it.
        this.getPageCache().put("oldPurMode",
            String.valueOf(changeData.getOldValue()));
        DynamicObjectCollection entryCol =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
        boolean isExistData = false;
        // Only rows with a non-empty materialname count as data; blank rows do not lead to a
        // confirm.
        for (DynamicObject row : entryCol) {
            if (!StringUtils.isEmpty(row.getString("materialname"))) {
                isExistData = true;
                break;
            }
        }
        Object differentarea = this.getModel().getValue("differentarea");
        if (isExistData && Boolean.parseBoolean(String.valueOf(differentarea))) {
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("purmode", this);
            String confirmTip = ResManager.loadKDString("已存在协议清单，切换采购模式会同步清除清单，要切换吗？",
                "PmmProtocolEdit_12", "scm-pmm-formplugin");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                confirmCallBacks);
        } else {
            // Without a confirm the new mode is applied at once, the cache key is dropped and
            // differentarea is reset to false; the advconap visibility is set from differentarea
            // before that reset.
            this.doPurmodeChange(model);
            this.getPageCache().remove("oldPurMode");
            this.getView().setVisible(
                !Boolean.parseBoolean(String.valueOf(this.getModel().getValue("differentarea"))),
                "advconap");
            this.getModel().setValue("differentarea", false);
        }
    }

    /**
     * 校验采购组织类型是否更改
     * 
     * @param changeData 变更数据
     */
    private void doCheckEntryByDifferentareaChange(ChangeData changeData) {
        // Handles a differentarea change. A pending oldPurMode key means this change came from the
        // purmode flow resetting differentarea, so the key is consumed and nothing else happens.
        // Otherwise differentareaVal holds the value to restore on No, the opposite of the new
        // value: ticking to true caches "false"; writing "false" back re-enters here, the values
        // match, and the key is removed.
        IDataModel model = this.getModel();
        if (null != this.getPageCache().get("oldPurMode")) {
            this.getPageCache().remove("oldPurMode");
            return;
        }
        if (null != this.getPageCache().get("differentareaVal")) {
            String differentareaVal = this.getPageCache().get("differentareaVal");
            if (Boolean.parseBoolean(differentareaVal) == Boolean
                .parseBoolean(String.valueOf(model.getValue("differentarea")))) {
                this.getPageCache().remove("differentareaVal");
                return;
            }
        }
        this.getPageCache().put("differentareaVal", changeData.getNewValue().equals(true)
            ? String.valueOf(false) : String.valueOf(true));
        DynamicObjectCollection entryCol =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
        boolean isExistData = false;
        for (DynamicObject row : entryCol) {
            if (!StringUtils.isEmpty(row.getString("materialname"))) {
                isExistData = true;
                break;
            }
        }
        // Any named material row leads to a confirm with id "differentarea"; otherwise both
        // entries are cleared at once, and advconap is shown only while differentarea is false.
        if (isExistData) {
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("differentarea", this);
            String confirmTip = ResManager.loadKDString("已存在协议清单，修改参数会同步清除清单，要切换吗？",
                "PmmProtocolEdit_11", "scm-pmm-formplugin");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                confirmCallBacks);
        } else {
            this.getPageCache().remove("differentareaVal");
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("entryentity1");
            this.getView().setVisible(
                !Boolean.parseBoolean(String.valueOf(model.getValue("differentarea"))),
                "advconap");
        }
    }

    /**
     * Finishes the three confirm flows by callback id. differentarea: Yes clears both entries, No
     * writes the cached opposite value back, which re-enters the differentarea handler to consume
     * the key. purmode: Yes clears both entries, applies the mode and resets differentarea, whose
     * handler then removes oldPurMode; No restores the cached mode. minorderqty: Yes clears the
     * current row's ladder rows, No restores the cached minimum on the cached row.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (callBackId.equals("differentarea")) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("entryentity1");
                this.getModel().deleteEntryData("entryentity");
                this.getPageCache().remove("differentareaVal");
            } else {
                this.getModel().setValue("differentarea",
                    this.getPageCache().get("differentareaVal"));
            }
            // Runs after either answer so advconap follows the final differentarea value.
            this.getView().setVisible(
                !Boolean.parseBoolean(String.valueOf(this.getModel().getValue("differentarea"))),
                "advconap");
        }
        if (callBackId.equals("purmode")) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("entryentity1");
                this.getModel().deleteEntryData("entryentity");
                this.doPurmodeChange(this.getModel());
                this.getModel().setValue("differentarea", false);
            } else {
                String oldpurmode = this.getPageCache().get("oldPurMode");
                this.getModel().setValue("purmode", oldpurmode);
            }
            this.getView().setVisible(
                !Boolean.parseBoolean(String.valueOf(this.getModel().getValue("differentarea"))),
                "advconap");
        }
        if (callBackId.equals("minorderqty")) {
            if (e.getResult() == MessageBoxResult.Yes) {
                IEntryOperate entryOperate = this.getModel();
                entryOperate.deleteEntryData("subentryentity");
            } else {
                String qtyStr = this.getPageCache().get("minorderqty");
                String rowIndex = this.getPageCache().get("rowIndex");
                // The restored minimum passes through doMinorderqtyChange again like any other
                // edit.
                this.getModel().setValue("minorderqty", new BigDecimal(qtyStr),
                    Integer.parseInt(rowIndex));
            }
        }
    }

    /**
     * 币别改变的触发事件
     * 
     * @param model 数据
     */
    private void doCurrChange(IDataModel model) {
        // Decides whether the exchange rate field can be edited after a currency or exchange rate
        // table change. A currency equal to the local currency locks exchrate; a different
        // currency, or no currency, leaves the decision to doExrateTable. With a currency but no
        // local currency, an error names the org and the field is left as it is; with no org
        // either, nothing happens.
        if (null != model.getValue("curr")) {
            DynamicObject curr = (DynamicObject)model.getValue("curr");
            if (null == model.getValue("loccurr")) {
                if (null != model.getValue("org")) {
                    DynamicObject org = (DynamicObject)model.getValue("org");
                    String msg = ResManager.loadKDString("{0}未维护本位币，请前往【核算组织本位币设置】维护。",
                        "PmmProtocolEdit_6", "scm-pmm-formplugin", org.getString("name"));
                    this.getView().showErrorNotification(msg);
                    return;
                }
            } else {
                DynamicObject loccurr = (DynamicObject)model.getValue("loccurr");
                // Compares by id, so two loaded copies of the same currency count as equal.
                if (curr.getLong("id") == loccurr.getLong("id")) {
                    this.getView().setEnable(Boolean.FALSE, "exchrate");
                } else {
                    this.doExrateTable();
                }
            }
        } else {
            this.doExrateTable();
        }
    }

    /**
     * 汇率表触发事件
     */
    private void doExrateTable() {
        // exchrate stays editable unless an exchange rate table is set and its forbidmodifyrate
        // flag is on.
        Object exratetable = this.getModel().getValue("exratetable");
        if (null != exratetable) {
            DynamicObject exratetableDyn = (DynamicObject)exratetable;
            if (exratetableDyn.getBoolean("forbidmodifyrate")) {
                this.getView().setEnable(Boolean.FALSE, "exchrate");
            } else {
                this.getView().setEnable(Boolean.TRUE, "exchrate");
            }
        } else {
            this.getView().setEnable(Boolean.TRUE, "exchrate");
        }
    }

    /**
     * 清除缓存
     */
    private void saveAndRemoveCache() {
        // newDynamicObject is used only to reach each entity's DynamicObjectType, which
        // removeCache takes as its key; the four entities are the protocol and protocol-entry
        // types under the ent_ and pmm_ prefixes.
        BusinessDataServiceHelper.removeCache(
            BusinessDataServiceHelper.newDynamicObject("ent_protocolentry_bd").getDynamicObjectType());
        BusinessDataServiceHelper.removeCache(
            BusinessDataServiceHelper.newDynamicObject("ent_priceprotocol_bd").getDynamicObjectType());
        BusinessDataServiceHelper
            .removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_protocol_bd").getDynamicObjectType());
        BusinessDataServiceHelper
            .removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_protocolentry_bd").getDynamicObjectType());
    }

    /**
     * 产品名称是否重复
     * 
     * @param model
     * @param rowIndex
     */
    private void doCheckMaterialChange(IDataModel model, int rowIndex) {
        // Guards free-text products: it runs only when the row has no material, and compares the
        // new materialname with rows that also lack a material. Rows are told apart by seq, which
        // is rowIndex + 1. The first other row with the same name raises an error quoting its seq,
        // and the name is cleared.
        if (null != model.getValue("material", rowIndex)) {
            return;
        }
        Object materialName = model.getValue("materialname", rowIndex);
        DynamicObjectCollection entrys = model.getDataEntity(true)
            .getDynamicObjectCollection("entryentity1");
        IFormView view = this.getView();
        for (DynamicObject row : entrys) {
            String srcMaterialName = row.getString("materialname");
            // A null new name never matches, so clearing the name raises no duplicate error.
            if (null != materialName && null == row.getDynamicObject("material")
                && srcMaterialName.equals(materialName) && rowIndex + 1 != row.getInt("seq")) {
                String msg = ResManager.loadKDString("在第{0}行存在相同的产品名称", "PmmProtocolEdit_1",
                    "scm-pmm-formplugin", row.getInt("seq"));
                view.showErrorNotification(msg);
                model.setValue("materialname", null);
                break;
            }
        }
    }

    /**
     * 采购模式触发事件
     * 
     * @param model 数据model
     */
    private void doPurmodeChange(IDataModel model) {
        // purmode "1" sets isgoodvisible true, any other non-null mode sets it false, and a null
        // mode leaves it unchanged.
        if (null != model.getValue("purmode")) {
            Object purmode = model.getValue("purmode");
            if ("1".equals(purmode)) {
                model.setValue("isgoodvisible", Boolean.TRUE);
            } else {
                model.setValue("isgoodvisible", Boolean.FALSE);
            }
        }
    }

    /**
     * After a copy the source references are cleared, so the copy keeps no link to the original's
     * source documents. For bills with prosource "2" and purmode "2" or "3", the toolbar and
     * condition-panel state is recomputed from the source contract after every operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = ((AbstractOperate)e.getSource()).getOperateKey();
        if ("copy".equals(operate)) {
            this.clearData();
        }
        Object purmode = this.getModel().getValue("purmode");
        Object prosource = this.getModel().getValue("prosource");
        if ("2".equals(prosource) && ("2".equals(purmode) || "3".equals(purmode))) {
            this.setBtnStatusByComn();
        }
    }

    /**
     * On save or submit, checks that no other protocol of the same supplier overlaps this one. The
     * check needs partyb, both dates, purmode and at least one entryentity1 row; otherwise it is
     * skipped and the operation goes on. The rule set is chosen by purmode: "1" uses
     * checkAllOrgProtocol, "2" with differentarea uses checkAreaProtocol, and any other case, "3"
     * included, uses checkPartOrgProtocol.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate)e.getSource()).getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            IDataModel model = this.getModel();
            if (null != model.getValue("partyb")
                && null != model.getValue("effectdate")
                && null != model.getValue("invaliddate")
                && null != model.getValue("purmode")) {
                DynamicObject partyb = (DynamicObject)model.getValue("partyb");
                Long partbId = partyb.getLong("id");
                String purmode = (String)model.getValue("purmode");
                DynamicObject dataEntity = model.getDataEntity(true);
                DynamicObjectCollection materialEntry = dataEntity.getDynamicObjectCollection("entryentity1");
                if (materialEntry.size() == 0) {
                    return;
                }
                // Maps material id to the material object for message text; a material repeated on
                // several rows keeps one entry.
                Map<Long, DynamicObject> materialMap = new HashMap<>(1024);
                for (DynamicObject row : materialEntry) {
                    if (null != row.getDynamicObject("material")) {
                        Long materialId = row.getDynamicObject("material").getLong("id");
                        materialMap.put(materialId, row.getDynamicObject("material"));
                    }
                }
                PmmProtocolValidatorService service = new PmmProtocolValidatorService();
                HashSet<Long> supIds = new HashSet<>();
                supIds.add(partbId);
                // Loads protocols for this supplier id and groups them; the check methods then
                // filter each group again against the current bill.
                List<ProtocolInfo> protocolInfoList = service.getProtocolList(supIds);
                Map<String, ArrayList<ProtocolInfo>> protocolGroupInfos =
                    service.getProtocolGroupInfosByPurMode(protocolInfoList);
                boolean differentarea = dataEntity.getBoolean("differentarea");
                if (purmode.equals("1")) {
                    this.checkAllOrgProtocol(protocolGroupInfos, e, materialMap);
                } else if (purmode.equals("2") && differentarea) {
                    this.checkAreaProtocol(protocolGroupInfos, e, materialMap);
                } else {
                    this.checkPartOrgProtocol(protocolGroupInfos, e, materialMap);
                }
            }
        }
        // orgentryset needs a saved bill and opens the purchase-org entry form; setladderprice
        // opens the ladder price form. Both may cancel the operation.
        if ("orgentryset".equals(operateKey)) {
            this.showPurOrgEntrySetForm(e);
        }
        if (StringUtils.equals(operateKey, "setladderprice")) {
            setLadderPrice(e);
        }
    }

    /**
     * 点击分录行
     * 
     * @param evt 事件
     */
    public void entryRowClick(RowClickEvent evt) {
        // Remembers the last clicked entryentity1 row under page-cache key "row". setLadderPrice
        // uses it in place of the grid selection, and doSetladderprice reads and removes it when
        // the ladder dialog closes.
        Control source = (Control)evt.getSource();
        if (StringUtils.equals("entryentity1", source.getKey())) {
            int row = evt.getRow();
            getPageCache().put("row", String.valueOf(row));
        }
    }

    /**
     * 设置阶梯价
     * 
     * @param args 事件
     */
    private void setLadderPrice(BeforeDoOperationEventArgs args) {
        // Prepares and opens pbd_ladderprice as a modal for one entryentity1 row. Rows of price
        // type "A" are refused. Existing ladder rows with a positive ladprice are passed on,
        // sorted by qtyfrom; with fewer than two, two default tiers are built from the minimum
        // order quantity and the tax price. The dialog's result is applied in doSetladderprice.
        EntryGrid grid = this.getView().getControl("entryentity1");
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol =
            dataEntity.getDynamicObjectCollection("entryentity1");
        // The row cached by entryRowClick overrides the selection, and it is consumed later in
        // doSetladderprice.
        int rowIndex = selectRows.length > 0 ? selectRows[0] : -1;
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
        }
        if (rowIndex < 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要设置阶梯价的分录行。", "PmmProtocolEdit_29",
                "scm-pmm-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObject row = entryCol.get(rowIndex);
        if ("A".equals(row.getString("entrypricetype"))) {
            String msg = ResManager.loadKDString("只有价格类型为阶梯价才能设置阶梯价。", "PmmProtocolEdit_28",
                "scm-pmm-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        BigDecimal minorderqty = row.getBigDecimal("minorderqty");
        // A zero of any scale, such as 0.000, is replaced by plain zero before it is used as the
        // first tier's lower bound.
        if (minorderqty.compareTo(BigDecimal.ZERO) == 0) {
            minorderqty = BigDecimal.ZERO;
        }
        DynamicObjectCollection subEntryRows = row.getDynamicObjectCollection("subentryentity");
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
        for (DynamicObject subrow : subEntryRows) {
            if (subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                LadderPriceInfo info = new LadderPriceInfo(subrow.getBigDecimal("qtyfrom"),
                    subrow.getBigDecimal("qtyto"), subrow.getBigDecimal("ladprice"),
                    dataEntity.getDynamicObject("curr").getLong("id"));
                ladderPriceInfos.add(info);
            }
        }
        BigDecimal price = row.getBigDecimal("taxprice");
        // Default tiers: minimum 10 and tax price 5 give 10–11 at 5 and 11–0 at 5, where qtyto 0
        // marks an open upper end, the way doQtyChange and doSetladderprice read it. Existing
        // tiers are discarded when fewer than two have a positive price.
        if (ladderPriceInfos.size() < 2) {
            ladderPriceInfos.clear();
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty, minorderqty.add(BigDecimal.ONE), price,
                dataEntity.getDynamicObject("curr").getLong("id")));
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty.add(BigDecimal.ONE), BigDecimal.ZERO, price,
                dataEntity.getDynamicObject("curr").getLong("id")));
        }
        // Sorting by qtyfrom puts the tiers in ascending order whatever their stored order.
        ladderPriceInfos = ladderPriceInfos.stream()
            .sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
        Object billstatus = this.getModel().getValue("billstatus");
        boolean differentarea =
            Boolean.parseBoolean(String.valueOf(this.getModel().getValue("differentarea")));
        // status "0" is sent when differentarea is off and the bill is in status "A" or not yet
        // saved (id 0); every other case sends "1".
        if (!differentarea && (("A").equals(billstatus) || this.getModel().getDataEntity().getLong("id") == 0L)) {
            detailParamMap.put("status", "0");
        } else {
            detailParamMap.put("status", "1");
        }
        // The close callback id "setladderprice" routes the result through closedCallBack to
        // doSetladderprice.
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 校验部分组织中的协议
     * 
     * @param protocolGroupInfos 自定义实体集合
     * @param e 提交事件
     * @param materialMap 物料集合
     */
    private void checkPartOrgProtocol(Map<String, ArrayList<ProtocolInfo>> protocolGroupInfos,
        BeforeDoOperationEventArgs e, Map<Long, DynamicObject> materialMap) {
        // Conflict rules for a bill restricted to the orgs listed in entryentity. Existing
        // protocols are checked group by group: an all-org protocol conflicts on any shared
        // material; a partial-org protocol conflicts when it shares both an org and a material; an
        // area protocol conflicts on any shared org_material pair. The first conflict shows that
        // protocol's bill number with the overlapping materials, cancels the operation and ends
        // the check.
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection materialEntrys =
            dynamicObject.getDynamicObjectCollection("entryentity1");
        Set<Long> materialSet = new HashSet<>(1024);
        for (DynamicObject row : materialEntrys) {
            if (null != row.getDynamicObject("material")) {
                materialSet.add(row.getDynamicObject("material").getLong("id"));
            }
        }
        DynamicObjectCollection orgEntrys =
            dynamicObject.getDynamicObjectCollection("entryentity");
        // Org ids and objects come from the orgname column; orgMap supplies the org names in area
        // conflict messages.
        Set<Long> orgIdSet = new HashSet<>(1024);
        Map<Long, DynamicObject> orgMap = new HashMap<>(1024);
        for (DynamicObject row : orgEntrys) {
            if (null != row.getDynamicObject("orgname")) {
                orgIdSet.add(row.getDynamicObject("orgname").getLong("id"));
                orgMap.put(row.getDynamicObject("orgname").getLong("id"),
                    row.getDynamicObject("orgname"));
            }
        }
        PmmProtocolValidatorService service = new PmmProtocolValidatorService();
        ArrayList<ProtocolInfo> protocolInfoAllOrgs =
            service.filterProtocol(protocolGroupInfos.get(KEY_ALL), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoPartOrgs =
            service.filterProtocol(protocolGroupInfos.get(KEY_PART), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoAreas =
            service.filterProtocol(protocolGroupInfos.get(KEY_AREA), dynamicObject);
        boolean isExit = false;
        if (protocolInfoAllOrgs.size() > 0) {
            for (ProtocolInfo info : protocolInfoAllOrgs) {
                // An existing protocol without a material list, or a bill without materials, is
                // skipped here, so all-org protocols conflict only through an explicit material
                // overlap.
                if (materialSet.size() <= 0 || null == info.getMaterialIds() || info.getMaterialIds().size() <= 0) {
                    continue;
                }
                Set<Long> diffMaterialIdSet = this.getSharedIdSet(materialSet, info.getMaterialIds());
                if (diffMaterialIdSet.size() <= 0) {
                    continue;
                }
                String msg = ResManager.loadKDString("协议有效期内存在全集团共享且物料清单重复的协议（{0}），不允许交叉。",
                    "PmmProtocolEdit_13", "scm-pmm-formplugin", info.getProtocolBillNo());
                String content = this.getMaterialNumber(diffMaterialIdSet, materialMap);
                this.getView().showMessage(msg, content, MessageTypes.Default);
                e.setCancel(true);
                isExit = true;
                break;
            }
            if (isExit) {
                return;
            }
        }
        if (protocolInfoPartOrgs.size() > 0) {
            for (ProtocolInfo info : protocolInfoPartOrgs) {
                List<Long> orgIds = info.getOrgIds();
                // Partial-org protocols conflict only when they share an org; a protocol without
                // orgs shares all of them via getSharedIdSet.
                Set<Long> diffOrgIdSet = this.getSharedIdSet(orgIdSet, orgIds);
                if (diffOrgIdSet.size() <= 0) {
                    continue;
                }
                // An org overlap alone is not enough; a protocol with no material list is skipped.
                if (materialSet.size() <= 0 || null == info.getMaterialIds() || info.getMaterialIds().size() <= 0) {
                    continue;
                }
                Set<Long> diffMaterialIdSet = this.getSharedIdSet(materialSet, info.getMaterialIds());
                if (diffMaterialIdSet.size() <= 0) {
                    continue;
                }
                String msg = ResManager.loadKDString("协议有效期内存在按组织隔离及物料清单重复的协议（{0}），不允许交叉。",
                    "PmmProtocolEdit_8", "scm-pmm-formplugin", info.getProtocolBillNo());
                String content = this.getMaterialNumber(diffMaterialIdSet, materialMap);
                this.getView().showMessage(msg, content, MessageTypes.Default);
                e.setCancel(true);
                isExit = true;
                break;
            }
            if (isExit) {
                return;
            }
        }
        // Area protocols are compared as org_material strings: with orgs {1} and materials {7, 8}
        // the bill yields "1_7" and "1_8", and an existing protocol listing "1_8" conflicts. An
        // existing protocol with no pairs matches every pair of the bill.
        if (protocolInfoAreas.size() > 0 && materialSet.size() > 0) {
            List<String> srcOrgId_materialIds = this.getOrgIdMaterialIds(materialSet, orgIdSet);
            for (ProtocolInfo info : protocolInfoAreas) {
                List<String> orgId_materialIds = info.getOrgId_materialIds();
                List<String> diffMaterialOrgId = this.getDiffMaterialOrgId(srcOrgId_materialIds, orgId_materialIds);
                if (diffMaterialOrgId.size() <= 0) {
                    continue;
                }
                String msg = ResManager.loadKDString("协议有效期内存在按组织隔离及物料清单重复的协议（{0}），不允许交叉。",
                    "PmmProtocolEdit_8", "scm-pmm-formplugin", info.getProtocolBillNo());
                String content = this.getOrgMaterialNumber(diffMaterialOrgId, materialMap, orgMap);
                this.getView().showMessage(msg, content, MessageTypes.Default);
                e.setCancel(true);
                break;
            }
        }
    }

    /**
     * 获取与已有协议重复的组织ID_物料ID，已有集合为空时返回源集合
     * 
     * @param srcIdList 组织ID_物料id 数据集合
     * @param tarIdList 已存在数据集合
     * @return 重复的集合
     */
    private List<String> getDiffMaterialOrgId(List<String> srcIdList, List<String> tarIdList) {
        // Keeps the source strings that also appear in the target list, in source order. A null or
        // empty target returns the source list itself, so the caller reports every pair of the
        // bill. contains on a list means one scan of the target per key.
        List<String> diffMaterialIds = new ArrayList<>(1024);
        if (null == tarIdList || tarIdList.size() == 0) {
            return srcIdList;
        }
        for (String key : srcIdList) {
            if (tarIdList.contains(key)) {
                diffMaterialIds.add(key);
            }
        }
        return diffMaterialIds;
    }

    /**
     * 根据物料集合、组织id集合生成组织ID_物料id的集合
     * 
     * @param materialSet 物料集合
     * @param orgSet 组织id集合
     * @return 组织ID_物料id的集合
     */
    private List<String> getOrgIdMaterialIds(Set<Long> materialSet, Set<Long> orgSet) {
        // Builds the cross product of the two sets as "orgId_materialId" strings, one per
        // combination: 2 materials and 3 orgs give 6 keys. An empty set on either side gives an
        // empty list. The builder is reset before each key and reused.
        StringBuilder strBuffer = new StringBuilder();
        List<String> srcOrgId_materialIds = new ArrayList<>(1024);
        for (Long materialId : materialSet) {
            for (Long orgId : orgSet) {
                strBuffer.setLength(0);
                strBuffer.append(orgId).append('_').append(materialId);
                srcOrgId_materialIds.add(strBuffer.toString());
            }
        }
        return srcOrgId_materialIds;
    }

    /**
     * 校验指定组织类型的价格协议
     * 
     * @param protocolGroupInfos 自定义实体集合
     * @param e 提交事件
     * @param materialMap 物料集合
     */
    private void checkAreaProtocol(Map<String, ArrayList<ProtocolInfo>> protocolGroupInfos,
        BeforeDoOperationEventArgs e, Map<Long, DynamicObject> materialMap) {
        // Conflict rules for a bill whose rows each carry their own purorg. Pairs are taken row by
        // row, so only the org set on a material's own row counts. An all-org protocol conflicts
        // on any shared material; a partial-org protocol conflicts when one of its orgs appears on
        // the bill and one of its org_material combinations matches a row pair; an area protocol
        // conflicts on a shared pair. The first conflict cancels the operation.
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection materialEntrys =
            dynamicObject.getDynamicObjectCollection("entryentity1");
        Set<Long> materialSet = new HashSet<>(1024);
        Set<Long> orgSet = new HashSet<>(1024);
        Map<Long, DynamicObject> orgMap = new HashMap<>(1024);
        List<String> srcOrgId_materialIds = new ArrayList<>(1024);
        StringBuilder strBuffer = new StringBuilder();
        for (DynamicObject row : materialEntrys) {
            if (null != row.getDynamicObject("material")) {
                long materialId = row.getDynamicObject("material").getLong("id");
                materialSet.add(row.getDynamicObject("material").getLong("id"));
                if (null != row.getDynamicObject("purorg")) {
                    strBuffer.setLength(0);
                    // A row with a material but no purorg contributes no org/material pair.
                    strBuffer.append(row.getDynamicObject("purorg").getLong("id")).append('_')
                        .append(materialId);
                    srcOrgId_materialIds.add(strBuffer.toString());
                }
            }
            // orgSet and orgMap take every row with a non-zero purorg, rows without a material
            // included, and supply the org names in the messages.
            if (null != row.getDynamicObject("purorg") && 0L != row.getDynamicObject("purorg").getLong("id")) {
                orgSet.add(row.getDynamicObject("purorg").getLong("id"));
                orgMap.put(row.getDynamicObject("purorg").getLong("id"),
                    row.getDynamicObject("purorg"));
            }
        }
        PmmProtocolValidatorService service = new PmmProtocolValidatorService();
        ArrayList<ProtocolInfo> protocolInfoAllOrgs =
            service.filterProtocol(protocolGroupInfos.get(KEY_ALL), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoPartOrgs =
            service.filterProtocol(protocolGroupInfos.get(KEY_PART), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoAreas =
            service.filterProtocol(protocolGroupInfos.get(KEY_AREA), dynamicObject);
        boolean isExit = false;
        if (protocolInfoAllOrgs.size() > 0) {
            for (ProtocolInfo info : protocolInfoAllOrgs) {
                // An existing all-org protocol without a material list is skipped; an empty
                // materialSet yields no shared ids and so no conflict.
                if (info.getMaterialIds() == null || info.getMaterialIds().size() <= 0) {
                    continue;
                }
                Set<Long> diffMaterialIdSet = this.getSharedIdSet(materialSet, info.getMaterialIds());
                if (diffMaterialIdSet.size() <= 0) {
                    continue;
                }
                String msg = ResManager.loadKDString("协议有效期内存在全集团共享且物料清单重复的协议（{0}），不允许交叉。",
                    "PmmProtocolEdit_13", "scm-pmm-formplugin", info.getProtocolBillNo());
                String content = this.getMaterialNumber(diffMaterialIdSet, materialMap);
                this.getView().showMessage(msg, content, MessageTypes.Default);
                e.setCancel(true);
                isExit = true;
                break;
            }
            if (isExit) {
                return;
            }
        }
        if (protocolInfoPartOrgs.size() > 0) {
            for (ProtocolInfo info : protocolInfoPartOrgs) {
                Set<Long> diffOrgIdSet = this.getSharedIdSet(orgSet, info.getOrgIds());
                if (diffOrgIdSet.size() <= 0 || null == info.getMaterialIds() || info.getMaterialIds().size() <= 0) {
                    continue;
                }
                // The existing protocol's orgs and materials are crossed into pairs: orgs [1, 2]
                // and material [7] give "1_7" and "2_7", so a bill row with purorg 2 and material
                // 7 conflicts while a row with purorg 3 does not.
                List<String> tarOrgId_materialIds =
                    this.getOrgIdMaterialIds(new HashSet<>(info.getMaterialIds()), new HashSet<>(info.getOrgIds()));
                List<String> diffOrgMaterials = this.getDiffMaterialOrgId(srcOrgId_materialIds, tarOrgId_materialIds);
                if (diffOrgMaterials.size() <= 0) {
                    continue;
                }
                String msg = ResManager.loadKDString("协议有效期内存在按组织隔离及物料清单重复的协议（{0}），不允许交叉。",
                    "PmmProtocolEdit_8", "scm-pmm-formplugin", info.getProtocolBillNo());
                String content = this.getOrgMaterialNumber(diffOrgMaterials, materialMap, orgMap);
                this.getView().showMessage(msg, content, MessageTypes.Default);
                e.setCancel(true);
                isExit = true;
                break;
            }
            if (isExit) {
                return;
            }
        }
        // An area protocol with no pairs matches every pair of the bill through
        // getDiffMaterialOrgId.
        if (protocolInfoAreas.size() > 0) {
            for (ProtocolInfo info : protocolInfoAreas) {
                List<String> diffOrgMaterials =
                    this.getDiffMaterialOrgId(srcOrgId_materialIds, info.getOrgId_materialIds());
                if (diffOrgMaterials.size() <= 0) {
                    continue;
                }
                String msg = ResManager.loadKDString("协议有效期内存在按组织隔离及物料清单重复的协议（{0}），不允许交叉。",
                    "PmmProtocolEdit_8", "scm-pmm-formplugin", info.getProtocolBillNo());
                String content = this.getOrgMaterialNumber(diffOrgMaterials, materialMap, orgMap);
                this.getView().showMessage(msg, content, MessageTypes.Default);
                e.setCancel(true);
                break;
            }
        }
    }

    /**
     * 校验全组织的价格协议信息
     * 
     * @param protocolGroupInfos 自定义实体
     * @param e 单据保存事件
     * @param materialMap 物料集合
     */
    private void checkAllOrgProtocol(Map<String, ArrayList<ProtocolInfo>> protocolGroupInfos,
        BeforeDoOperationEventArgs e, Map<Long, DynamicObject> materialMap) {
        // Conflict rules for a bill that covers all orgs, so the org scope of the other protocols
        // is not compared: a protocol in any group sharing a material with this bill conflicts.
        // All three groups use the same message, which names the conflicting protocol's bill
        // number and lists the shared material numbers.
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection materialEntrys =
            dynamicObject.getDynamicObjectCollection("entryentity1");
        Set<Long> materialSet = new HashSet<>(1024);
        for (DynamicObject row : materialEntrys) {
            if (null != row.getDynamicObject("material")) {
                materialSet.add(row.getDynamicObject("material").getLong("id"));
            }
        }
        PmmProtocolValidatorService service = new PmmProtocolValidatorService();
        ArrayList<ProtocolInfo> protocolInfoAllOrgs =
            service.filterProtocol(protocolGroupInfos.get(KEY_ALL), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoPartOrgs =
            service.filterProtocol(protocolGroupInfos.get(KEY_PART), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoAreas =
            service.filterProtocol(protocolGroupInfos.get(KEY_AREA), dynamicObject);
        boolean isExit = false;
        if (protocolInfoAllOrgs.size() > 0) {
            for (ProtocolInfo info : protocolInfoAllOrgs) {
                // Existing protocols without a material list are skipped, as is this group when
                // the bill has no materials.
                if (materialSet.size() <= 0 || null == info.getMaterialIds() || info.getMaterialIds().size() <= 0) {
                    continue;
                }
                Set<Long> diffMaterialIdSet = this.getSharedIdSet(materialSet, info.getMaterialIds());
                if (diffMaterialIdSet.size() <= 0) {
                    continue;
                }
                String msg = ResManager.loadKDString("协议有效期内存在物料清单重复的协议（{0}），不允许交叉。", "PmmProtocolEdit_7",
                    "scm-pmm-formplugin", info.getProtocolBillNo());
                String content = this.getMaterialNumber(diffMaterialIdSet, materialMap);
                this.getView().showMessage(msg, content, MessageTypes.Default);
                e.setCancel(true);
                isExit = true;
                break;
            }
            if (isExit) {
                return;
            }
        }
        // Partial-org and area groups are checked only when the bill lists materials; partial-org
        // protocols without a material list are skipped.
        if ((protocolInfoPartOrgs.size() > 0 || protocolInfoAreas.size() > 0) && materialSet.size() > 0) {
            for (ProtocolInfo info : protocolInfoPartOrgs) {
                if (null == info.getMaterialIds() || info.getMaterialIds().size() == 0) {
                    continue;
                }
                Set<Long> diffIdSet = this.getSharedIdSet(materialSet, info.getMaterialIds());
                if (diffIdSet.size() <= 0) {
                    continue;
                }
                String msg = ResManager.loadKDString("协议有效期内存在物料清单重复的协议（{0}），不允许交叉。", "PmmProtocolEdit_7",
                    "scm-pmm-formplugin", info.getProtocolBillNo());
                String content = this.getMaterialNumber(diffIdSet, materialMap);
                this.getView().showMessage(msg, content, MessageTypes.Default);
                e.setCancel(true);
                isExit = true;
                break;
            }
            if (isExit) {
                return;
            }
            for (ProtocolInfo info : protocolInfoAreas) {
                // Area protocols are not skipped for an empty material list: getSharedIdSet then
                // returns all of the bill's materials, so such a protocol conflicts.
                Set<Long> diffIdSet = this.getSharedIdSet(materialSet, info.getMaterialIds());
                if (diffIdSet.size() <= 0) {
                    continue;
                }
                String msg = ResManager.loadKDString("协议有效期内存在物料清单重复的协议（{0}），不允许交叉。", "PmmProtocolEdit_7",
                    "scm-pmm-formplugin", info.getProtocolBillNo());
                String content = this.getMaterialNumber(diffIdSet, materialMap);
                this.getView().showMessage(msg, content, MessageTypes.Default);
                e.setCancel(true);
                break;
            }
        }
    }

    /**
     * 显示采购组织录入表单
     * 
     * @param args 事件参数详细信息
     */
    private void showPurOrgEntrySetForm(BeforeDoOperationEventArgs args) {
        // Opens pmm_purorgentryset modally with the rows of entryentity1 grouped by purchase plan,
        // plus the protocol id, org id, currencies and dates. An unsaved bill (id 0) is refused
        // and the operation cancelled. The form's result comes back through closedCallBack under
        // "orgentryset", where allotEntryData replaces entryentity1 with it.
        if (0L == this.getModel().getDataEntity().getLong("id")) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先保存协议。", "PmmProtocolEdit_15", "scm-pmm-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObjectCollection entryCol =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
        Map<Long, List<Map<String, Object>>> purPlan_rowProsMap = new HashMap<>(1024);
        if (entryCol.size() > 0) {
            Map<String, List<Map<String, Object>>> purPlanOrg_rowProsMap = new HashMap<>(1024);
            Set<String> purPlanIds = new HashSet<>(1024);
            for (DynamicObject row : entryCol) {
                // Each row becomes a map of its query fields, and its ladder rows are attached
                // under "subentryentity" so allotEntryData can rebuild them.
                Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(row);
                DynamicObjectCollection subEntry =
                    row.getDynamicObjectCollection("subentryentity");
                List<Object> subRows = new ArrayList<>(1024);
                for (DynamicObject subRow : subEntry) {
                    Map<String, Object> subRowMap = DynamicObjectUtil.object2MapByQuery(subRow);
                    subRows.add(subRowMap);
                }
                String purPlanId = row.getString("purplanid.id");
                String purorgId = row.getString("purorg.id");
                // Rows are grouped by "planId_orgId". Each plan then receives the rows of one
                // matching key, and further keys for the same plan are skipped. The match is on
                // the key's plan part.
                String key = purPlanId + '_' + purorgId;
                List<Map<String, Object>> rowsPros = new ArrayList<>();
                if (null != purPlanOrg_rowProsMap.get(key)) {
                    rowsPros = purPlanOrg_rowProsMap.get(key);
                }
                objectMap.put("subentryentity", subRows);
                rowsPros.add(objectMap);
                purPlanOrg_rowProsMap.put(key, rowsPros);
                purPlanIds.add(purPlanId);
            }
            // Keys are matched with the trailing "_", so plan 12 does not pick up keys of plan
            // 123.
            for (String purPlanId : purPlanIds) {
                for (Map.Entry<String, List<Map<String, Object>>> map : purPlanOrg_rowProsMap.entrySet()) {
                    if (map.getKey().startsWith(purPlanId + '_')) {
                        List<Map<String, Object>> rowsPros = new ArrayList<>();
                        if (null != purPlan_rowProsMap.get(Long.parseLong(purPlanId))) {
                            continue;
                        }
                        rowsPros.addAll(map.getValue());
                        purPlan_rowProsMap.put(Long.parseLong(purPlanId), rowsPros);
                    }
                }
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmm_purorgentryset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        DynamicObject info = this.getModel().getDataEntity();
        detailParamMap.put("entrypros", purPlan_rowProsMap);
        detailParamMap.put("orgId", info.getDynamicObject("org").getLong("id"));
        detailParamMap.put("protocolId", info.getPkValue());
        // Missing currencies are sent as 0 rather than null.
        detailParamMap.put("loccurr", info.getDynamicObject("loccurr") == null ? 0L
            : info.getDynamicObject("loccurr").getPkValue());
        detailParamMap.put("curr", info.getDynamicObject("curr") == null ? 0L
            : info.getDynamicObject("curr").getPkValue());
        detailParamMap.put("effectdate", info.getDate("effectdate"));
        detailParamMap.put("invaliddate", info.getDate("invaliddate"));
        String billstatus = this.getModel().getDataEntity().getString("billstatus");
        // lock is true for bill status "B" or "C" and false for any other status.
        if (!billstatus.equals("B") && !billstatus.equals("C")) {
            detailParamMap.put("lock", false);
        } else {
            detailParamMap.put("lock", true);
        }
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "orgentryset"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取物料编码集合
     * 
     * @param diffMaterialIdSet 已存在的重复的物料信息
     * @param materialMap 物料集合
     * @return 物料编码拼接字符串
     */
    private String getMaterialNumber(Set<Long> diffMaterialIdSet, Map<Long, DynamicObject> materialMap) {
        // Formats one line per id found in materialMap: the localized label, the material number
        // and a newline. Ids missing from the map are skipped. When getSharedIdSet returned the
        // whole source set, every material of the bill is listed.
        StringBuilder stringBuilder = new StringBuilder();
        String msg = ResManager.loadKDString("物料编码：", "PmmProtocolEdit_9", "scm-pmm-formplugin");
        for (Long id : diffMaterialIdSet) {
            if (null != materialMap.get(id)) {
                DynamicObject material = materialMap.get(id);
                stringBuilder.append(msg).append(material.getString("number")).append('\n');
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 获取组织+_+物料拼接
     * 
     * @param diffMaterialIdSet 已存在的重复物料及组织信息
     * @param materialMap 物料集合
     * @param orgMap 组织集合
     * @return 物料编码及组织名称拼接字符串
     */
    private String getOrgMaterialNumber(List<String> diffMaterialIdSet, Map<Long, DynamicObject> materialMap,
        Map<Long, DynamicObject> orgMap) {
        // Splits each "orgId_materialId" key at "_" and writes the material number and the org
        // name on one line; keys whose material is not in materialMap are skipped. Example: "5_7"
        // prints material 7's number and org 5's name.
        StringBuilder stringBuilder = new StringBuilder();
        String msg = ResManager.loadKDString("物料编码：", "PmmProtocolEdit_9", "scm-pmm-formplugin");
        String orgMsg = ResManager.loadKDString("组织名称：", "PmmProtocolEdit_14", "scm-pmm-formplugin");
        for (String key : diffMaterialIdSet) {
            String[] keyArr = key.split("_");
            Long orgId = Long.parseLong(keyArr[0]);
            Long materialId = Long.parseLong(keyArr[1]);
            if (null != materialMap.get(materialId)) {
                DynamicObject material = materialMap.get(materialId);
                DynamicObject org = orgMap.get(orgId);
                stringBuilder.append(msg).append(material.getString("number")).append(' ').append(orgMsg)
                    .append(org.getString("name")).append('\n');
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 获取与目标集合重复的ID，目标集合为空时返回源集合
     * 
     * @param srcMaterialIdSet 源集合
     * @param tarMaterials 目标集合
     * @return 重复的ID集合
     */
    private Set<Long> getSharedIdSet(Set<Long> srcMaterialIdSet, List<Long> tarMaterials) {
        // Returns the intersection: ids of the source set also present in the target list. An
        // empty or null target returns the source set itself (the same instance, not a copy), so
        // an unrestricted protocol overlaps with every id. Example:
        // src {1,2,3}, tar [2,4] gives {2}; tar [] gives {1,2,3}.
        Set<Long> diffMaterialIds = new HashSet<>(1024);
        if (null == tarMaterials || tarMaterials.size() == 0) {
            return srcMaterialIdSet;
        }
        for (Long id : srcMaterialIdSet) {
            if (tarMaterials.contains(id)) {
                diffMaterialIds.add(id);
            }
        }
        return diffMaterialIds;
    }

    /**
     * 清除数据
     */
    private void clearData() {
        // Used after a copy operation and when afterBindData finds a copy option from the parent
        // page.
        IDataModel model = this.getModel();
        this.clearSrcData(model);
    }

    /**
     * 清除源数据
     *
     * @param model
     */
    private void clearSrcData(IDataModel model) {
        // 来源单类型
        model.setValue("srcbilltype", null);
        // 来源单单据编号
        model.setValue("srcbillbillno", null);
        // 来源单ID
        model.setValue("srcid", null);
        // 原协议单号
        model.setValue("continueprobillno", null);
        // The bill's source links are removed on two levels: the header fields above, then, for
        // each row of entryentity (the org entry, not entryentity1), the four source-row fields,
        // each written only when it holds a value. afterBindData also calls this directly when a
        // bill continues an earlier protocol.
        DynamicObjectCollection entry =
            model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entry.size(); i++) {
            // 来源系统
            if (null != model.getValue("srcbillentity", i)) {
                model.setValue("srcbillentity", null, i);
            }
            // 来源单单据ID
            if (null != model.getValue("srcbillid", i)) {
                model.setValue("srcbillid", null, i);
            }
            // 来源单分录ID
            if (null != model.getValue("srcbillentryid", i)) {
                model.setValue("srcbillentryid", null, i);
            }
            // 来源单分录行号
            if (null != model.getValue("srcbillentryseq", i)) {
                model.setValue("srcbillentryseq", null, i);
            }
        }
    }

    /**
     * 折扣率触发事件
     * 
     * @param model 数据model
     * @param entryKey 分录key
     * @param rowIndex 行索引
     * @param changeData 字段改变内容
     * @param name 字段名称
     */
    private void doDctrateChange(IDataModel model, String entryKey, int rowIndex, ChangeData changeData, String name) {
        // Clears rate and amount when the discount type is "NULL" or empty, then applies the range
        // checks for types "A" and "B"; name decides which field a failed check rolls back, so a
        // change of the type itself can be undone. The four recalculations run afterwards whether
        // or not a rollback happened.
        if ("NULL".equals(model.getValue("discounttype", rowIndex))
            || "".equals(model.getValue("discounttype", rowIndex))) {
            model.setValue("dctrate", null, rowIndex);
            model.setValue("dctamount", null, rowIndex);
        }
        if ("A".equals(model.getValue("discounttype", rowIndex))) {
            // Type "A" is a percentage with an upper limit of 100. Type "B" is an amount per unit
            // that may not exceed the tax price. An invalid value rolls the changed field back to
            // its old value.
            BigDecimal dctrate = new BigDecimal(String.valueOf(model.getValue("dctrate", rowIndex)));
            if (dctrate.compareTo(CalConstant.BIGDECIMAL_ONEHUNDRED) > 0) {
                String msg = ResManager.loadKDString("折扣方式为单位折扣率(%)时，单位折扣(率)值范围[0,100]。",
                    "PmmProtocolEdit_3", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                model.setValue(name, changeData.getOldValue(), rowIndex);
            }
        }
        if ("B".equals(model.getValue("discounttype", rowIndex))) {
            BigDecimal taxprice = new BigDecimal(String.valueOf(model.getValue("taxprice", rowIndex)));
            BigDecimal dctrate = new BigDecimal(String.valueOf(model.getValue("dctrate", rowIndex)));
            if (dctrate.compareTo(taxprice) > 0) {
                String msg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
                    "PmmProtocolEdit_4", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                model.setValue(name, changeData.getOldValue(), rowIndex);
            }
        }
        cal.calEntryDiscountAmount(model, entryKey);
        cal.calEntryTaxAmount(model, entryKey);
        cal.calEntryTax(model, entryKey);
        cal.calEntryAmount(model, entryKey);
    }

    /**
     * 金额精度
     * 
     * @param datamodel 数据model
     * @param entryKey 分录key
     * @return 金额精度
     */
    protected int getAmtPrecision(IDataModel datamodel, String entryKey) {
        // Returns the currency's amtprecision when curr holds a currency object, otherwise 6.
        int amtPrecision = 6;
        Object currency = datamodel.getValue("curr");
        if (null != currency && currency instanceof DynamicObject) {
            DynamicObject curr = (DynamicObject)currency;
            amtPrecision = curr.getInt("amtprecision");
        }
        return amtPrecision;
    }

    /**
     * 获取实体对应字段的BigDecimal值
     * 
     * @param datamodel 数据model
     * @param index 行号
     * @param fieldName 字段名称
     * @return 字段的BigDecimal值
     */
    protected BigDecimal getEntryBigDecimalValue(IDataModel datamodel, int index, String fieldName) {
        // Returns zero for a null field name or an empty cell; otherwise the cell value is cast to
        // BigDecimal.
        if (StringUtils.equals(null, fieldName)) {
            return BigDecimal.ZERO;
        }
        Object obj = datamodel.getValue(fieldName, index);
        return obj == null ? BigDecimal.ZERO : (BigDecimal)obj;
    }

    /**
     * 含税单价触发事件
     * 
     * @param model 数据model
     * @param entryKey 分录key
     * @param rowIndex 行索引
     * @param e 字段改变内容
     */
    private void doTaxpriceChange(IDataModel model, String entryKey, int rowIndex, PropertyChangedArgs e) {
        // For discount type "B", a tax price below the discount amount is refused: tax price 40
        // with discount 50 writes back the old tax price taken from the first change-set entry.
        // doTaxpriceCal then recalculates the entry in every case.
        if ("B".equals(model.getValue("discounttype", rowIndex))) {
            BigDecimal taxprice = new BigDecimal(String.valueOf(model.getValue("taxprice", rowIndex)));
            BigDecimal dctrate = new BigDecimal(String.valueOf(model.getValue("dctrate", rowIndex)));
            if (dctrate.compareTo(taxprice) > 0) {
                String msg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
                    "PmmProtocolEdit_4", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                model.setValue("taxprice", e.getChangeSet()[0].getOldValue(), rowIndex);
            }
        }
        this.doTaxpriceCal(model, entryKey);

    }

    /**
     * 含税单价字段的计算
     * 
     * @param model 数据model
     * @param entryKey 分录key
     */
    private void doTaxpriceCal(IDataModel model, String entryKey) {
        // Starting from the tax price: price first, then the discount, which the totals and tax
        // read.
        cal.calEntryPriceByTaxPrice(model, entryKey);
        cal.calEntryDiscountAmount(model, entryKey);
        cal.calEntryTaxAmount(model, entryKey);
        cal.calEntryTax(model, entryKey);
        cal.calEntryAmount(model, entryKey);
    }

    /**
     * 数量变更
     * 
     * @param model 数据model
     * @param rowIndex 行索引
     * @param entryKey 分录key
     * @param oldValue 变更前的值
     */
    private void doQtyChange(IDataModel model, int rowIndex, String entryKey, Object oldValue) {
        // Reacts to a new quantity on one row; a null qty does nothing. A positive qty below a
        // positive minimum order quantity is refused and replaced by oldValue. With price type "B"
        // and the latestladderprice parameter on, taxprice follows the ladder. baseqty is then
        // derived and the entry amounts are recalculated.
        if (null != model.getValue("qty", rowIndex)) {
            BigDecimal qty = new BigDecimal(String.valueOf(model.getValue("qty")));
            BigDecimal minorderqty =
                CommonUtil.getBigDecimalPro(model.getValue("minorderqty", rowIndex));
            if (qty.compareTo(BigDecimal.ZERO) > 0 && minorderqty.compareTo(BigDecimal.ZERO) > 0
                && minorderqty.compareTo(qty) > 0) {
                String msg = ResManager.loadKDString("数量应大于等于起订量。", "PmmProtocolEdit_26", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                this.getModel().setValue("qty", oldValue, rowIndex);
                return;
            }
            // The same system control parameter decides the visibility of the ladder columns in
            // afterBindData.
            String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
            if ("B".equals(model.getValue("entrypricetype", rowIndex)) && Boolean.parseBoolean(param)) {
                DynamicObjectCollection entryCol =
                    model.getDataEntity(true).getDynamicObjectCollection("entryentity1");
                DynamicObject row = entryCol.get(rowIndex);
                DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
                // The tier match is qtyfrom ≤ qty < qtyto, with qtyto 0 meaning no upper end. The
                // loop does not stop at a match, so the last matching tier sets the price: tiers
                // 0–10 at 5 and 10–0 at 4 give 4 for qty 12 and also for qty 10. No match leaves
                // taxprice unchanged.
                for (DynamicObject subrow : subentryentity) {
                    BigDecimal qtyfrom = subrow.getBigDecimal("qtyfrom");
                    BigDecimal qtyto = subrow.getBigDecimal("qtyto");
                    BigDecimal ladprice = subrow.getBigDecimal("ladprice");
                    if (qty.compareTo(qtyfrom) >= 0 && (qty.compareTo(qtyto) < 0 || qtyto.compareTo(BigDecimal.ZERO)==0)) {
                        this.getModel().setValue("taxprice", ladprice, rowIndex);
                    }
                }
            }
            DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
            DynamicObject unit = (DynamicObject)model.getValue("unit", rowIndex);
            DynamicObject basicunit = (DynamicObject)model.getValue("baseunit", rowIndex);
            // baseqty comes from CommonUtil.getDesQtyConv when material, unit and base unit are
            // all set, and is written as 0 otherwise.
            BigDecimal baseQty = BigDecimal.ZERO;
            if (null != material && null != unit && null != basicunit) {
                baseQty = CommonUtil.getDesQtyConv(material, unit, qty, basicunit);
            }
            model.setValue("baseqty", baseQty, rowIndex);
            cal.calEntryDiscountAmount(model, entryKey);
            cal.calEntryTaxAmount(model, entryKey);
            cal.calEntryTax(model, entryKey);
            cal.calEntryAmount(model, entryKey);
        }

    }

    /**
     * 税率触发事件
     * 
     * @param model 数据model
     * @param rowIndex 行索引
     */
    private void doTaxrateidChange(IDataModel model, int rowIndex) {
        // Copies the selected tax rate record's taxrate into the row, or clears it when the record
        // is removed, then recalculates the price from the tax price, the tax and the amount. The
        // discount amount is not recalculated here.
        if (null != model.getValue("taxrateid", rowIndex)) {
            DynamicObject taxrateid = (DynamicObject)model.getValue("taxrateid");
            BigDecimal taxrate = taxrateid.getBigDecimal("taxrate");
            model.setValue("taxrate", taxrate, rowIndex);
        } else {
            model.setValue("taxrate", null, rowIndex);
        }
        String entryKey = "entryentity1";
        cal.calEntryPriceByTaxPrice(model, entryKey);
        cal.calEntryTax(model, entryKey);
        cal.calEntryAmount(model, entryKey);
    }

    /**
     * 物料触发事件
     * 
     * @param model 数据model
     * @param rowIndex 行索引
     */
    private void doMaterialChange(IDataModel model, int rowIndex) {
        // Choosing a material fills product name, group, base unit and pricing unit from the
        // material and locks the name and group cells on that row; the pricing unit starts equal
        // to the base unit. Clearing the material unlocks those cells and empties them along with
        // the units and auxpty, leaving the row as a free-text product that doCheckMaterialChange
        // checks.
        if (null != model.getValue("material", rowIndex)) {
            DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
            DynamicObject group = material.getDynamicObject("group");
            DynamicObject baseunit = material.getDynamicObject("baseunit");
            String name = material.getString("name");
            // 产品名称
            model.setValue("materialname", name, rowIndex);
            // 产品分类
            model.setValue("materialgroup", group, rowIndex);
            // 基本单位
            model.setValue("baseunit", baseunit, rowIndex);
            // 计价单位
            model.setValue("unit", baseunit, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, "materialname", "materialgroup");
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "materialname", "materialgroup");
            model.setValue("materialname", null, rowIndex);
            model.setValue("materialgroup", null, rowIndex);
            model.setValue("baseunit", null, rowIndex);
            model.setValue("unit", null, rowIndex);
            model.setValue("auxpty", null, rowIndex);
        }
    }

    /**
     * 日期触发事件
     * 
     * @param model 数据model
     * @param e 字段数据
     * @param name 字段名称
     */
    private void doDateChange(IDataModel model, PropertyChangedArgs e, String name) {
        // Runs for either header date. The invalid date is pushed to the end of its day by
        // formatting and parsing, so an effect date later on the same day still passes; an effect
        // date on a later day than the invalid date restores the changed field from the first
        // change-set entry and shows an error. Nothing is checked while either date is empty.
        if (null != model.getValue("effectdate")
            && null != model.getValue("invaliddate")) {
            Date effectdate = (Date)this.getModel().getValue("effectdate");
            Date invaliddate = (Date)this.getModel().getValue("invaliddate");
            invaliddate = DateUtil.string2date(DateUtil.getFormatEndDate(invaliddate), "yyyy-MM-dd HH:mm:ss");
            if (effectdate.after(invaliddate)) {
                model.setValue(name, e.getChangeSet()[0].getOldValue());
                String msg = ResManager.loadKDString("生效日期不能晚于失效日期", "PmmProtocolEdit_5", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
            }
        }
    }

    /**
     * 经办人触发事件
     * 
     * @param model 数据model
     */
    private void doHandlorChange(IDataModel model) {
        // Takes the department of the handler's first job row that is not part-time and has a
        // dept; if none qualifies, handledept keeps its previous value. Having a handler enables
        // handledept; clearing the handler disables and empties it.
        Object value = model.getValue("handlor");
        if (null != value) {
            DynamicObject user = (DynamicObject)value;
            DynamicObjectCollection entrys =
                user.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                if (!entry.getBoolean("ispartjob") && null != entry.getDynamicObject("dpt")) {
                    model.setValue("handledept", entry.getDynamicObject("dpt"));
                    break;
                }
            }
            this.getView().setEnable(Boolean.TRUE, "handledept");
        } else {
            this.getView().setEnable(Boolean.FALSE, "handledept");
            model.setValue("handledept", null);
        }
    }

    /**
     * 供应商字段触发事件
     * 
     * @param model 数据model
     */
    private void doSupplierChange(IDataModel model) {
        // Copies the supplier's issuppcolla flag into issrm and looks up its business partner into
        // bizpartner_id. issupgood is shown and set true for a collaborating supplier, hidden and
        // set false otherwise. A cleared supplier leaves all of these as they were.
        if (null != model.getValue("partyb")) {
            DynamicObject partyb = (DynamicObject)model.getValue("partyb");
            boolean issuppcolla = partyb.getBoolean("issuppcolla");
            model.setValue("issrm", issuppcolla);
            model.setValue("bizpartner_id", BizPartnerUtil.getBizPartnerBySupplier(partyb.getPkValue()));
            IFormView view = this.getView();
            if (issuppcolla) {
                view.setVisible(Boolean.TRUE, "issupgood");
                model.setValue("issupgood", Boolean.TRUE);
            } else {
                view.setVisible(Boolean.FALSE, "issupgood");
                model.setValue("issupgood", Boolean.FALSE);
            }
        }
    }

    /**
     * Five base-data fields share beforeF7Select, which branches on the property name.
     * entryentity1 also reports hyperlink clicks to hyperLinkClick and row clicks to
     * entryRowClick, which feeds the ladder price flow.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit handlor = this.getView().getControl("handlor");
        handlor.addBeforeF7SelectListener(this);
        BasedataEdit partyb = this.getView().getControl("partyb");
        partyb.addBeforeF7SelectListener(this);
        BasedataEdit orgname = this.getView().getControl("orgname");
        orgname.addBeforeF7SelectListener(this);
        BasedataEdit handledept = this.getView().getControl("handledept");
        handledept.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getView().getControl("material");
        material.addBeforeF7SelectListener(this);
        this.addTabSelectListener(this, "tabmain");
        EntryGrid entryGrid = this.getView().getControl("entryentity1");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }

    /**
     * 添加tab选中监听事件
     * 
     * @param form
     * @param tabName
     */
    protected void addTabSelectListener(TabSelectListener form, String... tabName) {
        // Adds the listener to each named tab that exists; names with no control are skipped
        // silently.
        Tab tab = null;
        for (int i = 0, len = tabName.length; i < len; i++) {
            tab = this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    /**
     * Adds list filters to the F7 pickers by field; a field without a case gets no extra filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (name) {
            case "handlor":
                doHandlorBeforeF7Select(e, model);
                break;
            case "partyb":
                doPartybBeforeF7Select(e, model);
                break;
            case "orgname":
                doOrgnameBeforeF7Select(e, model);
                break;
            case "handledept":
                doHandledeptBeforeF7Select(e, model);
                break;
            case "material":
                doMaterialBeforeF7Select(e, model);
                break;
            default:
                break;
        }
    }

    /**
     * 物料过滤选择
     * 
     * @param e
     * @param model
     */
    private void doMaterialBeforeF7Select(BeforeF7SelectEvent e, IDataModel model) {
        // Excludes every material already on a row of entryentity1, the edited row's current
        // material included, so the picker does not offer a material twice. No filter is added
        // while no row has a material.
        DynamicObjectCollection entrys =
            model.getDataEntity(true).getDynamicObjectCollection("entryentity1");

        Set<Long> idSet = new HashSet<>(1024);
        for (DynamicObject row : entrys) {
            DynamicObject srcMaterial = row.getDynamicObject("material");
            if (null != srcMaterial) {
                idSet.add(srcMaterial.getLong("id"));
            }
        }
        if (idSet.size() > 0) {
            ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("id", "not in", idSet));
        }
    }

    /**
     * 经办人部门过滤
     * 
     * @param e
     * @param model
     */
    private void doHandledeptBeforeF7Select(BeforeF7SelectEvent e, IDataModel model) {
        // Restricts departments to those on the handler's job rows, part-time jobs included,
        // unlike doHandlorChange, which picks a non-part-time one. Without a handler the list is
        // unfiltered.
        Object value = model.getValue("handlor");
        if (null != value) {
            DynamicObject user = (DynamicObject)value;
            DynamicObjectCollection entrys =
                user.getDynamicObjectCollection("entryentity");
            Set<Long> deptIdSet = new HashSet<>(1024);
            for (DynamicObject entry : entrys) {
                if (null != entry.getDynamicObject("dpt")) {
                    deptIdSet.add(entry.getDynamicObject("dpt").getLong("id"));
                }
            }
            ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", deptIdSet));
        }
    }

    /**
     * Hides orgs already listed in entryentity so the same org is not picked twice.
     */
    private void doOrgnameBeforeF7Select(BeforeF7SelectEvent e, IDataModel model) {
        if (this.getAllOrgIDs().size() > 0) {
            ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("id", "not in", this.getAllOrgIDs()));
        }
    }

    /**
     * Collects the orgname ids of entryentity rows, skipping rows without an org.
     */
    private Set<Long> getAllOrgIDs() {
        IDataModel model = this.getModel();
        DynamicObject pricePro = model.getDataEntity(true);
        DynamicObjectCollection entrys =
            pricePro.getDynamicObjectCollection("entryentity");
        Set<Long> orgIds = new HashSet<>(1024);
        for (DynamicObject entry : entrys) {
            DynamicObject org = entry.getDynamicObject("orgname");
            if (null == org) {
                continue;
            }
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * Returns the row's orgname id, and when iscontainorg is true also the ids
     * OrgUnitServiceHelper.getAllSubordinateOrgs returns for it; a row without orgname yields an
     * empty list.
     */
    private List<Long> getAllOrgIDsByRowIndex(int index) {
        IDataModel model = this.getModel();
        List<Long> orgIncludeIds = new ArrayList<>(1024);
        if (null == model.getValue("orgname", index)) {
            return orgIncludeIds;
        }
        DynamicObject org = (DynamicObject)model.getValue("orgname", index);

        Object iscontainorg = model.getValue("iscontainorg", index);
        if (Boolean.parseBoolean(String.valueOf(iscontainorg))) {
            orgIncludeIds.add(org.getLong("id"));
            List<Long> allSubordinateOrgs =
                OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIncludeIds, Boolean.TRUE);
            orgIncludeIds.addAll(allSubordinateOrgs);
        } else {
            orgIncludeIds.add(org.getLong("id"));
        }
        return orgIncludeIds;
    }

    private void doPartybBeforeF7Select(BeforeF7SelectEvent e, IDataModel model) {

    }

    // 控制主页签导航的显示，隐藏时切回内容页签
    private void updateTabMainHideNavigation(boolean bool) {
        if (bool) {
            Tab tab = (Tab)this.getControl("tabmain");
            if (tab != null) {
                if (!"tabcontent".equals(tab.getCurrentTab())) {
                    tab.selectTab("tabcontent");
                    tab.activeTab("tabcontent");
                }
            }
        }
        // hideNav is pushed into tabmain's metadata; afterBindData passes false only for a saved
        // bill that has reject records, so the navigation is shown just then.
        Map<String, Object> propertiesMap = new HashMap<>();
        propertiesMap.put("hideNav", bool);
        this.getView().updateControlMetadata("tabmain", propertiesMap);
    }

    /**
     * Sets field states after data is bound: handledept follows handlor, the attachment panel
     * follows prosource, continued or copied bills opened from a parent page are cleaned, tab
     * navigation follows the reject count, issupgood follows issrm, contract-sourced bills get
     * their button state, advconap follows differentarea and the ladder columns follow the
     * latestladderprice parameter.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object handlor = this.getModel().getValue("handlor");
        if (null == handlor) {
            this.getView().setEnable(Boolean.FALSE, "handledept");
        } else {
            this.getView().setEnable(Boolean.TRUE, "handledept");
        }
        Object prosource = this.getModel().getValue("prosource");
        // Bills with prosource "2" get a read-only attachment panel; any other source makes it
        // editable.
        if ("2".equals(prosource)) {
            this.getView().setEnable(Boolean.FALSE, "attachmentpanel");
        } else {
            this.getView().setEnable(Boolean.TRUE, "attachmentpanel");
        }
        // For prosource "1", the parent page's AppCache entry tells the bill how it was opened.
        // With continue true and no option, the bill continues protocol number protocolnum: its
        // source fields are cleared and continueprobillno is set, then the cache entry is cleared
        // so a later bind does not repeat it. With option "copy", the source fields are cleared
        // instead.
        if ("1".equals(prosource)) {
            if (null != this.getView().getParentView()
                && null != AppCache.get(this.getView().getParentView().getPageId())) {
                if (Boolean.parseBoolean(AppCache.get(this.getView().getParentView().getPageId())
                    .get("continue", String.class))) {
                    if (AppCache.get(this.getView().getParentView().getPageId()).get("option", String.class) == null) {
                        String id = String.valueOf(AppCache.get(this.getView().getParentView().getPageId())
                            .get("protocolnum", String.class));
                        this.clearSrcData(this.getModel());
                        this.getModel().setValue("continueprobillno", Long.parseLong(id));
                        AppCache.get(this.getView().getParentView().getPageId()).clear();
                    }
                }
            }
            if (null != this.getView().getParentView()) {
                if (String.valueOf(AppCache.get(this.getView().getParentView().getPageId()).get("option", String.class))
                    .equals("copy")) {
                    this.clearData();
                    AppCache.get(this.getView().getParentView().getPageId()).clear();
                }
            }
        }
        // getReject queries the reject records on each call; with at least one on a loaded bill
        // the tab navigation is shown, otherwise it is hidden and tabcontent is selected.
        if (null != this.getModel().getValue("id") && this.getReject() > 0) {
            this.updateTabMainHideNavigation(false);
        } else {
            this.updateTabMainHideNavigation(true);
        }
        IDataModel model = this.getModel();
        // Uses the stored issrm flag instead of re-reading the supplier, so binding changes only
        // the visibility of issupgood, not its value.
        if (null != model.getValue("partyb")) {
            boolean issuppcolla = Boolean.parseBoolean(String.valueOf(model.getValue("issrm")));
            IFormView view = this.getView();
            if (issuppcolla) {
                view.setVisible(Boolean.TRUE, "issupgood");
            } else {
                view.setVisible(Boolean.FALSE, "issupgood");
            }
        }
        // Same contract-based button state as after operations.
        Object purmode = model.getValue("purmode");
        if ("2".equals(prosource) && ("2".equals(purmode) || "3".equals(purmode))) {
            this.setBtnStatusByComn();
        }
        this.getView().setVisible(
            !Boolean.parseBoolean(String.valueOf(this.getModel().getValue("differentarea"))),
            "advconap");
        // A true parameter shows entrypricetype and ladderprice; otherwise both are hidden.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        if (Boolean.parseBoolean(param)) {
            this.getView().setVisible(Boolean.TRUE, "entrypricetype",
                "ladderprice");
        } else {
            this.getView().setVisible(Boolean.FALSE, "entrypricetype",
                "ladderprice");
        }
    }

    /**
     * For rows added to entryentity1, sets the "addrow" page-cache key once, then copies the
     * header dates into each new row's price dates. When a header date is missing, the rollback in
     * the price-date handlers finds "addrow", skips the error message and removes the key;
     * otherwise the key stays in the cache until such a rollback happens.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if (rowDataEntities.length > 0) {
            if (rowDataEntities[0].getDataEntity().getDataEntityType().getName()
                .equals("entryentity1")) {
                this.getPageCache().put("addrow", "addrow");
                for (RowDataEntity row : rowDataEntities) {
                    int rowIndex = row.getRowIndex();
                    Object effectdate = this.getModel().getValue("effectdate");
                    Object invaliddate = this.getModel().getValue("invaliddate");
                    this.getModel().setValue("priceeffectdate", effectdate, rowIndex);
                    this.getModel().setValue("priceinvaliddate", invaliddate, rowIndex);
                }
            }
        }
    }

    /**
     * 设置普通采购合同来源操作状态
     */
    private void setBtnStatusByComn() {
        // srcid must hold the source contract id as a number. The query returns one row per
        // applicable-org entry of that conm_purcontract; any non-zero org disables tb_new, tb_del
        // and advconap, otherwise they are enabled.
        Object srcid = this.getModel().getValue("srcid");
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(srcid)));
        DynamicObjectCollection conmPurcontracts = QueryServiceHelper.query("conm_purcontract",
            "suitentry.suitorg", qFilter.toArray());
        Set<Long> comnOrgIds = new HashSet<>(1024);
        for (DynamicObject row : conmPurcontracts) {
            if (0L != row.getLong("suitentry.suitorg")) {
                comnOrgIds.add(row.getLong("suitentry.suitorg"));
            }
        }
        if (comnOrgIds.size() > 0) {
            this.getView().setEnable(Boolean.FALSE, "tb_new", "tb_del", "advconap");
        } else {
            this.getView().setEnable(Boolean.TRUE, "tb_new", "tb_del", "advconap");
        }
    }

    /**
     * Defaults for a new bill: the current user becomes handlor, and handledept and isgoodvisible
     * are derived by calling their handlers directly. When an org is set, its company's accounting
     * info supplies the base currency for both loccurr and curr and the exchange rate table;
     * without that info these fields stay empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        DynamicObject bos_user = BusinessDataServiceHelper
            .loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
        model.setValue("handlor", bos_user);
        this.doHandlorChange(this.getModel());
        this.doPurmodeChange(this.getModel());
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            Long orgID = (Long)org.getPkValue();
            Map<String, Long> currencyAndExRateMap = this.getCurrencyAndExRateTable(orgID);
            if (currencyAndExRateMap != null) {
                model.setValue("loccurr", currencyAndExRateMap.get("baseCurrencyID"));
                model.setValue("curr", currencyAndExRateMap.get("baseCurrencyID"));
                model.setValue("exratetable", currencyAndExRateMap.get("exchangeRateTableID"));
            }
        }
    }

    /**
     * Adjusts a copied bill. For prosource "1" with rows, taxtype becomes "1" and amounts are
     * recalculated from the tax price. With differentarea on, purchase plans are recreated by
     * doCopysetPurPlan and rows without a plan are removed. If both dates were set, the copy
     * starts the day after the old invalid date, and the invalid date and every row's price dates
     * are cleared; otherwise effectdate is cleared too.
     */
    public void afterCopyData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String proSource = (String)this.getModel().getValue("prosource");
        DynamicObjectCollection entry =
            dataEntity.getDynamicObjectCollection("entryentity1");
        if ("1".equals(proSource) && entry.size() > 0) {
            this.getModel().setValue("taxtype", "1");
            this.doTaxpriceCal(this.getModel(), "entryentity1");
        }
        if (dataEntity.getBoolean("differentarea")) {
            this.doCopysetPurPlan();
            List<Integer> indexs = new ArrayList<>(1024);
            for (DynamicObject row : entry) {
                if (null == row.getDynamicObject("purplanid")) {
                    // Indexes are collected against the unchanged entry and removed in one call,
                    // so no deletion shifts the positions of the others.
                    indexs.add(row.getInt("seq") - 1);
                }
            }
            if (indexs.size() > 0) {
                this.getModel().deleteEntryRows("entryentity1",
                    indexs.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        IDataModel model = this.getModel();
        if (null != model.getValue("effectdate")
            && null != model.getValue("invaliddate")) {
            Date invaliddate = (Date)model.getValue("invaliddate");
            model.setValue("invaliddate", null);
            // Example: an old invalid date on day D gives an effect date on day D + 1.
            model.setValue("effectdate", DateUtil.addDays(invaliddate, 1));
            for (DynamicObject row : entry) {
                this.getModel().setValue("priceeffectdate", null,
                    row.getInt("seq") - 1);
                this.getModel().setValue("priceinvaliddate", null, row.getInt("seq") - 1);
            }
        } else {
            model.setValue("effectdate", null);
        }
        model.setValue("invaliddate", null);
    }

    /**
     * Queries the plans referenced by the rows; the query returns one row per plan org entry, so
     * org ids are grouped by plan name, and plans sharing a name merge into one. Each name gets a
     * new enabled pmm_purchaseplan with those orgs, saved with isStrict false and ishasright true.
     * A failed save is logged and thrown as KDBizException, which stops the copy adjustment. Rows
     * then get the new plan whose name matches their old plan.
     */
    private void doCopysetPurPlan() {
        // 按采购方案名称重新保存采购方案，并将新方案回写到分录
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entry =
            dataEntity.getDynamicObjectCollection("entryentity1");
        Set<Long> purPlanIds = new HashSet<>(1024);
        for (DynamicObject row : entry) {
            if (null != row.getDynamicObject("purplanid")) {
                purPlanIds.add(row.getDynamicObject("purplanid").getLong("id"));
            }
        }
        QFilter qfilter = new QFilter("id", "in", purPlanIds);
        String selectors = "id,name,entryentity.org";
        DynamicObjectCollection pmm_purchaseplans =
            QueryServiceHelper.query("pmm_purchaseplan", selectors, qfilter.toArray());
        Map<String, List<Long>> name_orgsMap = new HashMap<>(1024);
        for (DynamicObject row : pmm_purchaseplans) {
            String name = row.getString("name");
            Long orgId = row.getLong("entryentity.org");
            List<Long> orgIds = new ArrayList<>(1024);
            if (null != name_orgsMap.get(name)) {
                orgIds = name_orgsMap.get(name);
            }
            orgIds.add(orgId);
            name_orgsMap.put(name, orgIds);
        }
        List<DynamicObject> purPlanDyn = new ArrayList<>(1024);
        for (Map.Entry<String, List<Long>> map : name_orgsMap.entrySet()) {
            String name = map.getKey();
            List<Long> orgIds = map.getValue();
            DynamicObject purPlan =
                BusinessDataServiceHelper.newDynamicObject("pmm_purchaseplan");
            purPlan.set("name", name);
            purPlan.set("enable", "1");
            DynamicObjectCollection purPlacEntrys =
                purPlan.getDynamicObjectCollection("entryentity");
            purPlacEntrys.clear();
            for (Long orgId : orgIds) {
                DynamicObject entryInfo = purPlacEntrys.addNew();
                entryInfo.set("org_id", orgId);
            }
            purPlanDyn.add(purPlan);
        }
        if (purPlanDyn.size() > 0) {
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isStrict", "false");
            saveOption.setVariableValue("ishasright", "true");
            OperationResult saveResullt =
                OperationServiceHelper.executeOperate("save", "pmm_purchaseplan",
                    purPlanDyn.toArray(new DynamicObject[] {}), saveOption);
            if (!saveResullt.isSuccess()) {
                // Error details go to the log, while the thrown message carries the operation's
                // own message text.
                log.error(ExceptionUtil.getErrorInfoDetails(saveResullt.getAllErrorOrValidateInfo()));
                String msg = ResManager.loadKDString("采购方案保存失败,原因：", "PmmProtocolEdit_16", "scm-pmm-formplugin");
                throw new KDBizException(msg + saveResullt.getMessage());
            }
            // Saved ids are queried back for their names; a name seen twice keeps the last id in
            // name_PurPlanIdMap.
            List<Object> successPkIds = saveResullt.getSuccessPkIds();
            QFilter qFilter = new QFilter("id", "in", successPkIds);
            DynamicObjectCollection pmm_purchaseplan =
                QueryServiceHelper.query("pmm_purchaseplan", "name,id", qFilter.toArray());
            Map<String, Long> name_PurPlanIdMap = new HashMap<>(1024);
            for (DynamicObject info : pmm_purchaseplan) {
                name_PurPlanIdMap.put(info.getString("name"),
                    info.getLong("id"));
            }
            for (DynamicObject row : entry) {
                if (null == row.getDynamicObject("purplanid")) {
                    continue;
                }
                String name =
                    row.getDynamicObject("purplanid").getString("name");
                if (null != name_PurPlanIdMap.get(name)) {
                    this.getModel().setValue("purplanid_id", name_PurPlanIdMap.get(name),
                        row.getInt("seq") - 1);
                }
            }
        }
    }

    /**
     * 根据所选组织，获取到对应的币别及汇率表
     * 
     * @param orgId 组织主键ID
     */
    private static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // Looks up the company of the org, then that company's accounting info; afterCreateNewData
        // reads its baseCurrencyID and exchangeRateTableID entries. Returns null when the org id
        // is null, no company is found or the accounting info is empty.
        if (orgId != null) { // 根据组织获取所属公司
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            if (mapOrg != null && mapOrg.get("id") != null) { // 根据对应的公司id，查询会计信息
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
                if (map != null && map.size() != 0) { // 返回本位币, 汇率表
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * 经办人按部门过滤
     * 
     * @param e
     * @param model
     */
    private void doHandlorBeforeF7Select(BeforeF7SelectEvent e, IDataModel model) {
        // With a department chosen, only users having a job row in that department are offered;
        // without one the picker is unfiltered.
        Object handledept = model.getValue("handledept");
        if (null != handledept) {
            DynamicObject dept = (DynamicObject)handledept;
            ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("entryentity.dpt", "=",
                dept.getLong("id")));
        }
    }

    /**
     * 创建附件
     * 
     * @param attachment 附件信息
     * @param formId 表单名称
     * @param pageId 页面ID
     * @return
     */
    private static DynamicObject createBdAttachment(Map<String, Object> attachment, String formId, String pageId) {
        // Saves a single attachment record for the given form and page and returns the first saved
        // object; loadRejectData uses it when no record exists for an attachment's uid.
        List<Map<String, Object>> attachments = new ArrayList<>();
        attachments.add(attachment);
        List<DynamicObject> attObjs =
            AttachmentFieldServiceHelper.saveAttachments(formId, pageId, attachments);
        return attObjs.get(0);
    }

    @Override
    public void tabSelected(TabSelectEvent e) {

    }

    /**
     * Reject rows are rebuilt only for a bill with an id and at least one reject record.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (null != this.getModel().getValue("id")) {
            if (this.getReject() > 0) {
                this.loadRejectData();
            }
        }

    }

    /**
     * 加载驳回后的数据
     */
    private void loadRejectData() {
        // Fills entryentity2 with one row per ent_reject record of this protocol, copying
        // rejector, phone, date and reason. Attachments are fetched per reject id; each is
        // resolved to an attachment record by uid, created first if missing, and dropped if still
        // not found. A reject row gets attachments only when its id has an entry in the map.
        String id = this.getModel().getDataEntity(true).getString("id");
        String selectors = "id,rejector,origin,priceproid,rejectdate,rejectreason,rejectphone";
        QFilter qFilter = new QFilter("priceproid", "=", id);
        DynamicObject[] rejects = BusinessDataServiceHelper.load("ent_reject", selectors, qFilter.toArray());
        Map<String, List<Map<String, Object>>> attachments = this.getAttachmentMap();
        Map<String, List<DynamicObject>> id_attachsMap = new HashMap<>(1024);
        List<DynamicObject> attachList = null;
        for (Map.Entry<String, List<Map<String, Object>>> bill : attachments.entrySet()) {
            if (id_attachsMap.containsKey(bill.getKey())) {
                attachList = id_attachsMap.get(bill.getKey());
            } else {
                attachList = new ArrayList<>(1024);
            }
            for (Map<String, Object> attachment : bill.getValue()) {
                // A null lookup leads to creating the record and looking it up once more.
                DynamicObject attObj = AttachmentFieldServiceHelper.getAttCreatorByUID((String)attachment.get("uid"));
                if (null == attObj) {
                    createBdAttachment(attachment, this.getModel().getDataEntityType().getName(),
                        this.getView().getPageId());
                    attObj = AttachmentFieldServiceHelper.getAttCreatorByUID((String)attachment.get("uid"));
                }
                if (null == attObj) {
                    continue;
                }
                attachList.add(attObj);
            }
            id_attachsMap.put(bill.getKey(), attachList);
        }
        IDataModel model = this.getModel();
        for (int i = 0; i < rejects.length; i++) {
            DynamicObject tempRow =
                model.getDataEntity(true).getDynamicObjectCollection("entryentity2").addNew();
            // Reading the model by index i relies on entryentity2 being empty before this loop, so
            // index i is the row just added.
            DynamicObjectCollection attachRows =
                (DynamicObjectCollection)model.getValue("rejectattachment", i);
            DynamicObject dyn = rejects[i];
            if (id_attachsMap.containsKey(dyn.getString("id"))) {
                List<DynamicObject> srcattachs = id_attachsMap.get(dyn.getString("id"));
                for (DynamicObject attDyn : srcattachs) {
                    DynamicObject attachRow = attachRows.addNew();
                    attachRow.set("fbasedataid", attDyn);
                }
                tempRow.set("rejectattachment", attachRows);
            }

            tempRow.set("rejector", dyn.getString("rejector"));
            tempRow.set("rejectorphone", dyn.getString("rejectphone"));
            tempRow.set("rejectdate", dyn.getDate("rejectdate"));
            tempRow.set("rejectreason", dyn.getString("rejectreason"));
        }
    }

    /**
     * 获取附件集合
     * 
     * @return 集合Map
     */
    private Map<String, List<Map<String, Object>>> getAttachmentMap() {

        // Collects the ids of this protocol's reject records and returns the attachments of panel
        // attachmentpanelap1 for them, keyed by reject id as a string, which loadRejectData
        // matches against each record's id.
        String id = this.getModel().getDataEntity(true).getString("id");
        String selectors = "id,rejector,origin,priceproid,rejectdate,rejectreason";
        QFilter qFilter = new QFilter("priceproid", "=", id);
        DynamicObject[] rejects = BusinessDataServiceHelper.load("ent_reject", selectors, qFilter.toArray());
        Set<String> idSet = new HashSet<>(1024);
        for (DynamicObject dyn : rejects) {

            idSet.add(dyn.getString("id"));

        }
        Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("ent_reject",
            idSet.toArray(), "attachmentpanelap1", false);
        return attachments;
    }

    /**
     * 获取驳回记录数
     * 
     * @return 驳回记录数
     */
    private int getReject() {
        // Counts reject records whose priceproid equals this protocol's id; it runs a query on
        // every call, from both afterLoadData and afterBindData.
        String id = this.getModel().getDataEntity(true).getString("id");
        String selectors = "id,rejector,origin,priceproid,rejectdate,rejectreason";
        QFilter qFilter = new QFilter("priceproid", "=", id);
        return QueryServiceHelper.query("ent_reject", selectors, qFilter.toArray()).size();
    }

    /**
     * Validates an imported bill before it is applied. A missing header date cancels the import.
     * An effect date after the end of the invalid day cancels too, but rows are still checked.
     * Each row is checked in order: quantity against minimum, type "B" discount against tax price,
     * type "A" rate against 100, then the price dates against the protocol dates and each other;
     * only the first failing check adds a message for that row.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Object effectdate = e.getSourceData().get("effectdate");
        Object invaliddate = e.getSourceData().get("invaliddate");
        if (null == effectdate) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请先维护协议生效日期。", "PmmProtocolEdit_20",
                "scm-pmm-formplugin"));
            e.setFireAfterImportData(false);
        }
        if (null == invaliddate) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请先维护协议失效日期。", "PmmProtocolEdit_21",
                "scm-pmm-formplugin"));
            e.setFireAfterImportData(false);
        }
        // The date comparisons below need both header dates, so a missing one ends the validation
        // after its cancel message.
        if (null == effectdate || null == invaliddate) {
            return;
        }
        // Header dates are parsed as yyyy-MM-dd; the invalid date is moved to the end of its day,
        // while the effect date stays at its start.
        Date effect = DateUtil.string2date(String.valueOf(effectdate), "yyyy-MM-dd");
        Date invalid = DateUtil.getEndDate(DateUtil.string2date(String.valueOf(invaliddate), "yyyy-MM-dd"));
        if (effect.after(invalid)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("生效日期大于失效日期", "PmmProtocolEdit_2",
                "scm-pmm-formplugin"));
            e.setFireAfterImportData(false);
        }
        Object entryentity1 = e.getSourceData().get("entryentity1");
        if (null != entryentity1) {
            JSONArray entrys = (JSONArray)entryentity1;
            for (int i = 0; i < entrys.size(); i++) {
                JSONObject row = (JSONObject)entrys.get(i);
                String discounttype = row.getString("discounttype");
                // A missing qty or minimum becomes zero, which makes the quantity check pass.
                BigDecimal qty = row.getBigDecimal("qty");
                if (null == qty) {
                    qty = BigDecimal.ZERO;
                }
                BigDecimal minorderqty = row.getBigDecimal("minorderqty");
                if (null == minorderqty) {
                    minorderqty = BigDecimal.ZERO;
                }
                if (qty.compareTo(BigDecimal.ZERO) > 0 && minorderqty.compareTo(BigDecimal.ZERO) > 0
                    && minorderqty.compareTo(qty) > 0) {
                    String msg = ResManager.loadKDString("数量应大于等于起订量。", "PmmProtocolEdit_26",
                        "scm-pmm-formplugin");
                    e.setCancel(true);
                    e.addCancelMessage(0, i, msg);
                    e.setFireAfterImportData(false);
                    continue;
                }
                if ("B".equals(discounttype)) {
                    BigDecimal taxprice = row.getBigDecimal("taxprice");
                    BigDecimal dctrate = row.getBigDecimal("dctrate");
                    if (null != taxprice && null != dctrate && dctrate.compareTo(taxprice) > 0) {
                        String msg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
                            "PmmProtocolEdit_4", "scm-pmm-formplugin");
                        e.setCancel(true);
                        e.addCancelMessage(0, i, msg);
                        e.setFireAfterImportData(false);
                        continue;
                    }
                }
                if ("A".equals(discounttype)) {
                    BigDecimal dctrate = row.getBigDecimal("dctrate");
                    if (null != dctrate && dctrate.compareTo(CalConstant.BIGDECIMAL_ONEHUNDRED) > 0) {
                        String msg = ResManager.loadKDString("折扣方式为单位折扣率(%)时，单位折扣(率)值范围[0,100]。",
                            "PmmProtocolEdit_3", "scm-pmm-formplugin");
                        e.setCancel(true);
                        e.addCancelMessage(0, i, msg);
                        e.setFireAfterImportData(false);
                        continue;
                    }
                }
                // Price dates are widened the same way as header dates, effective at day start and
                // invalid at day end, so equal days pass.
                Date priceeffectdateStr = row.getDate("priceeffectdate");
                Date priceinvaliddateStr = row.getDate("priceinvaliddate");
                if (null != priceeffectdateStr) {
                    Date priceeffectdate = DateUtil.getDayStart(priceeffectdateStr);
                    if (effect.after(priceeffectdate)) {
                        e.setCancel(true);
                        e.addCancelMessage(0, i,
                            ResManager.loadKDString("价格生效日期不能早于协议生效日期。",
                                "PmmProtocolEdit_17", "scm-pmm-formplugin"));
                        e.setFireAfterImportData(false);
                        continue;
                    }
                    if (invalid.before(priceeffectdate)) {
                        e.setCancel(true);
                        e.addCancelMessage(0, i,
                            ResManager.loadKDString("价格生效日期不能晚于协议失效日期。",
                                "PmmProtocolEdit_18", "scm-pmm-formplugin"));
                        e.setFireAfterImportData(false);
                        continue;
                    }
                }
                if (null != priceinvaliddateStr) {
                    Date priceinvaliddate = DateUtil.getEndDate(priceinvaliddateStr);
                    if (effect.after(priceinvaliddate)) {
                        e.setCancel(true);
                        e.addCancelMessage(0, i,
                            ResManager.loadKDString("价格失效日期不能早于协议生效日期。",
                                "PmmProtocolEdit_22", "scm-pmm-formplugin"));
                        e.setFireAfterImportData(false);
                        continue;
                    }
                    if (invalid.before(priceinvaliddate)) {
                        e.setCancel(true);
                        e.addCancelMessage(0, i,
                            ResManager.loadKDString("价格失效日期不能晚于协议失效日期。",
                                "PmmProtocolEdit_23", "scm-pmm-formplugin"));
                        e.setFireAfterImportData(false);
                        continue;
                    }
                }
                // With both price dates present, the start of the effective day must not be after
                // the end of the invalid day, so both on the same day pass.
                if (null != priceeffectdateStr && null != priceinvaliddateStr) {
                    Date priceinvaliddate = DateUtil.getEndDate(priceinvaliddateStr);
                    Date priceeffectdate = DateUtil.getDayStart(priceeffectdateStr);
                    if (priceeffectdate.after(priceinvaliddate)) {
                        e.setCancel(true);
                        e.addCancelMessage(0, i,
                            ResManager.loadKDString("价格失效日期不能早于价格生效日期。",
                                "PmmProtocolEdit_24", "scm-pmm-formplugin"));
                        e.setFireAfterImportData(false);
                    }
                }
            }
        }
    }

    /**
     * Applies the header handlers for purmode and partyb, then, for each entryentity1 row, makes
     * it the current row and reruns the row logic: discount reset for type "NULL", material
     * fields, tax rate, quantity checks with ladder price and base quantity, recalculation from
     * the tax price, and a floored minimum order quantity.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        Object purmode = this.getModel().getValue("purmode");
        if (null != purmode) {
            this.doPurmodeChange(model);
        }
        this.doSupplierChange(model);
        DynamicObjectCollection billentrys =
            (DynamicObjectCollection)this.getModel().getValue("entryentity1");
        for (DynamicObject row : billentrys) {
            int seq = row.getInt("seq") - 1;
            // Setting the current row lets handlers that read fields without a row index, such as
            // doQtyChange reading qty, see this row.
            model.setEntryCurrentRowIndex("entryentity1", seq);
            if ("NULL".equals(model.getValue("discounttype", seq))) {
                model.setValue("dctrate", null, seq);
                model.setValue("dctamount", null, seq);
            }
            if (null != row.get("material")) {
                this.doMaterialChange(model, seq);
            }
            this.doTaxrateidChange(model, seq);
            // oldValue is zero here, so a quantity below the minimum order quantity is replaced by
            // 0 instead of an earlier value; beforeImportData already rejects such rows.
            this.doQtyChange(model, seq, "entryentity1", BigDecimal.ZERO);
            this.doTaxpriceCal(model, "entryentity1");
            BigDecimal minorderqty = row.getBigDecimal("minorderqty");
            if (null != minorderqty) {
                // Floors the minimum as doMinorderqtyChange does: 12.6 becomes 12.
                this.getModel().setValue("minorderqty",
                    minorderqty.setScale(0, RoundingMode.FLOOR), seq);
            }
        }
    }

    /**
     * orgentryset: the returned returnEntrys replace entryentity1, the bill is stored through
     * SRMStoreDataTraceHelper and the view is refreshed; a null return changes nothing.
     * setladderprice is handled by doSetladderprice.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("orgentryset".equals(actionId)) {
            Object returnData = e.getReturnData();
            if (null != returnData) {
                Map<String, Object> paramMap = (Map<String, Object>)e.getReturnData();
                List<Map<String, Object>> allDataList = (List<Map<String, Object>>)paramMap.get("returnEntrys");
                this.allotEntryData(allDataList);
                SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] {this.getModel().getDataEntity(true)});
                this.getView().invokeOperation("refresh");
            }
        }
        if (StringUtils.equals(actionId, "setladderprice")) {
            this.doSetladderprice(e);
        }
    }

    /**
     * 设置阶梯价回调
     * 
     * @param e 回调事件
     */
    private void doSetladderprice(ClosedCallBackEvent e) {
        // Writes the ladder tiers returned under "entry" into the row's subentryentity, replacing
        // the old tiers, and sets taxprice from them. The row comes from the "row" cache key,
        // which is consumed here, or else from the first selected grid row. The new tiers are
        // created in one batch between beginInit and endInit, and the grid is refreshed before
        // taxprice is written.
        Object returnData = e.getReturnData();
        if (null != returnData) {
            Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
            List<LadderPriceInfo> entryList = (List<LadderPriceInfo>)returnDataMap.get("entry");
            TableValueSetter vs = new TableValueSetter();
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.deleteEntryData("subentryentity");
            EntryGrid grid = this.getView().getControl("entryentity1");
            int[] selectRows = grid.getSelectRows();
            int rowIndex = selectRows[0];
            if (null != this.getPageCache().get("row")) {
                rowIndex = Integer.parseInt(this.getPageCache().get("row"));
                this.getPageCache().remove("row");
            }
            int index = 0;
            BigDecimal price = BigDecimal.ZERO;
            BigDecimal qty =
                CommonUtil.getBigDecimalPro(this.getModel().getValue("qty", rowIndex));
            for (LadderPriceInfo info : entryList) {
                vs.set("qtyfrom", info.getQtyfrom(), index);
                vs.set("qtyto", info.getQtyto(), index);
                vs.set("ladprice", info.getLadprice(), index);
                // The tier with qtyfrom ≤ qty < qtyto, or qtyto 0 for an open end, sets the price,
                // and a later match overrides an earlier one: tiers 0–10 at 5 and 10–0 at 4 with
                // qty 3 give 5.
                if (qty.compareTo(info.getQtyfrom()) >= 0 && (qty.compareTo(info.getQtyto()) < 0 || info.getQtyto().compareTo(BigDecimal.ZERO)==0)) {
                    price = info.getLadprice();
                }
                index++;
            }
            // When no tier matched, or the matching tier's price is 0, the tier with the lowest
            // qtyfrom sets the price: qty 2 against tiers starting at 10 uses the tier starting at
            // 10.
            if (price.compareTo(BigDecimal.ZERO) == 0 && entryList.size() > 0) {
                entryList = entryList.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom))
                    .collect(Collectors.toList());
                price = entryList.get(0).getLadprice();
            }
            model.beginInit();
            model.batchCreateNewEntryRow("subentryentity", vs);
            model.endInit();
            this.getView().updateView("subentryentity");
            this.getModel().setValue("taxprice", price, rowIndex);
        }
    }

    /**
     * 更新表体数据
     * 
     * @param allDataList 分录数据
     */
    private void allotEntryData(List<Map<String, Object>> allDataList) {
        // Rebuilds entryentity1 from the maps returned by the purchase-org entry form; a null or
        // empty list just clears the entry. Keys containing "_id" and the keys id, seq and
        // subentryentity are skipped; the others are matched to entry properties after every "1"
        // in them is removed, so "taxprice1" maps to taxprice. seq is renumbered from 1 in list
        // order.
        String entryEntityKey = "entryentity1";
        this.getModel().deleteEntryData(entryEntityKey);
        if (null == allDataList || allDataList.size() == 0) {
            this.getView().updateView(entryEntityKey);
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        List<String> propertiesentity = DynamicObjectUtil
            .getEntryentityProperties(model.getEntityEntity(entryEntityKey).getDynamicObjectType());
        TableValueSetter vs = new TableValueSetter();
        int rowCount = 0;
        Map<Integer, Object> seq_subrowsMap = new HashMap<>(1024);
        for (Map<String, Object> paramMap : allDataList) {
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                if (entry.getKey().contains("_id") || "id".equals(entry.getKey()) || "seq".equals(entry.getKey())
                    || "subentryentity".equals(entry.getKey())) {
                    continue;
                }
                String entryKey = entry.getKey().replace("1", "");
                if (propertiesentity.contains(entryKey)) {
                    vs.set(entryKey, entry.getValue(), rowCount);
                }
            }
            vs.set("seq", rowCount + 1, rowCount);
            // Ladder rows are kept by new row index and written only after the parent rows exist.
            if (null != paramMap.get("subentryentity")) {
                seq_subrowsMap.put(rowCount, paramMap.get("subentryentity"));
            }
            rowCount++;
        }
        model.beginInit();
        model.batchCreateNewEntryRow(entryEntityKey, vs);
        model.endInit();
        this.getView().updateView(entryEntityKey);
        IEntryOperate entryOperate = this.getModel();
        // For each parent row, the current row is set so subentryentity operations act under it;
        // its ladder rows are cleared and recreated one by one. Sub-row maps may use plain names
        // or names ending in "1": without a qtyfrom key, qtyfrom1, qtyto1 and ladprice1 are read.
        // subkey receives the qtyfrom value.
        for (Map.Entry<Integer, Object> map : seq_subrowsMap.entrySet()) {
            List<Object> subRows = (List<Object>)map.getValue();
            entryOperate.setEntryCurrentRowIndex(entryEntityKey, map.getKey());
            entryOperate.deleteEntryData("subentryentity");
            for (Object subRow : subRows) {
                entryOperate.setEntryCurrentRowIndex(entryEntityKey, map.getKey());
                Map<String, Object> subRowMap = (Map<String, Object>)subRow;
                String subDataIndex = "";
                if (!subRowMap.containsKey("qtyfrom")) {
                    subDataIndex = "1";
                }
                int subIndex = entryOperate.createNewEntryRow("subentryentity");
                this.getModel().setValue("qtyfrom", subRowMap.get("qtyfrom" + subDataIndex), subIndex, map.getKey());
                this.getModel().setValue("qtyto", subRowMap.get("qtyto" + subDataIndex), subIndex, map.getKey());
                this.getModel().setValue("ladprice", subRowMap.get("ladprice" + subDataIndex), subIndex,
                    map.getKey());
                this.getModel().setValue("subkey", subRowMap.get("qtyfrom" + subDataIndex), subIndex, map.getKey());
            }
        }
    }

    /**
     * A click on a row's purplanid link opens pmm_purchaseorgshow modally with that plan's id;
     * clicks on other hyperlink fields do nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int rowIndex = e.getRowIndex();
        if (("purplanid").equals(fieldName)) {
            DynamicObject purplanDyn =
                (DynamicObject)this.getModel().getValue("purplanid", rowIndex);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pmm_purchaseorgshow");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> detailParamMap = new HashMap<>();
            detailParamMap.put("purplanId", purplanDyn.getLong("id"));
            showParameter.setCustomParams(detailParamMap);
            showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "purplanid"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }
}
