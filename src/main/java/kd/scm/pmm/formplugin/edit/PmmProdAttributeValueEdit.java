/*
 * Edit-page plugin for a product attribute value; it guards the save operation in
 * beforeDoOperation instead of a button click. For a stored record, a save is refused when a
 * pmm_spu sale attribute entry uses this value or when origin is "1". When pmm_prodmanage entries
 * reference the value, the save is cancelled and the user is asked to confirm. A Yes puts
 * "confirmCallBack" = "true" in the page cache and invokes save again; beforeDoOperation lets that
 * one save through unchecked and removes the flag.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.plugin.AbstractMalFormPlugin;

/**
 * desc: 商品属性值-编辑界面插件.
 */
public class PmmProdAttributeValueEdit extends AbstractMalFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on items of the tbmain toolbar are routed to this plugin.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new value gets the current request's org as createorg.
        this.getModel().setValue("createorg", RequestContext.get().getOrgId());
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = getModel();
        if ("1".equals(model.getValue("origin"))) {
            model.setValue("createorg", RequestContext.get().getOrgId());
            // A copy of an origin "1" value is re-owned by the current org and marked origin "2".
            model.setValue("origin", "2");
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // The flag is set only by confirmCallBack just before it re-invokes save.
        String confirmCallBack = this.getPageCache().get("confirmCallBack");
        DynamicObject bill = this.getModel().getDataEntity(true);
        // A confirmed save skips every check; the SPU block and the origin "1" lock were passed before confirming.
        if (!"true".equals(confirmCallBack)
                && Long.parseLong(String.valueOf(bill.getPkValue())) != 0
                && StringUtils.equals(key, "save") && !this.saveCheck()) {
            // Because of short-circuiting, saveCheck and its queries run only for a stored
            // record's save without the flag; new records (key 0) and other operations are never
            // checked.
            args.setCancel(true);
        }
        // The flag is cleared after a single use, so the next save is checked again.
        if ("true".equals(confirmCallBack)) {
            this.getPageCache().remove("confirmCallBack");
        }
    }

    /**
     * 保存之前校验
     * kd.scm.pmm.formplugin.edit.PmmProdAttributeValueEdit.saveCheck
     * @return isCheck
     */
    private boolean saveCheck() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        // The SPU check comes first and shows its own tip, so a value used by an SPU is refused
        // without any confirm.
        if (this.checkSpuIsUsed()) {
            return false;
        }
        // 控制执行保存操作前先进行校验
        Boolean isUsed = this.checkIsUsed();
        // Origin "1" values never get the confirm; they are refused in the else branch.
        if (isUsed && !"1".equals(bill.getString("origin"))) {
            // 如果被商品引用
            final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save", this);// 点击确定回调
            String confirmTip =
                    ResManager.loadKDString("该数据已被商品引用，修改后，对应的商品详情中将全部更新为新数据，确定要更新吗？",
                            "PmmProdAttributeValueEdit_0", "scm-pmm-formplugin");
            this.getView().showConfirm(confirmTip,
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            // Returning false cancels the current save even when the user will confirm; the real
            // save is issued again from confirmCallBack.
            return false;
        } else {
            if ("1".equals(bill.getString("origin"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该数据为供应商创建，可查看引用，不允许修改。", "PmmProdAttributeValueEdit_1", "scm-pmm-formplugin"));
                return false;
            }
        }

        // True only when no SPU and no product references the value and its origin is not "1".
        return true;
    }

    /**
     * 验证商品是否使用属性值
     * kd.scm.pmm.formplugin.edit.PmmProdAttributeValueEdit.checkSpuIsUsed
     * @return exists
     */
    private boolean checkSpuIsUsed() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        // "in" is given a single id here, so it matches entries holding exactly this value.
        QFilter qFilter = new QFilter("saleattributeentry.saleatrvalueentry.saleprodattributevalue", "in", bill.getLong("id"));
        // exists only tests for a match and loads no rows.
        boolean exists = QueryServiceHelper.exists("pmm_spu", qFilter.toArray());
        if (exists) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("商品属性内容已关联商品SPU，不允许修改。", "PmmProdAttributeValueEdit_2", "scm-pmm-formplugin"));
        }
        return exists;
    }

    /**
     * 验证单据是否被引用
     * kd.scm.pmm.formplugin.edit.PmmProdAttributeValueEdit.checkIsUsed
     * @return isUsed
     */
    private Boolean checkIsUsed() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        // The filter reaches into the prodattributeentry entries of pmm_prodmanage; one
        // referencing product is enough.
        QFilter filter = new QFilter("prodattributeentry.prodattributevalue", "=", bill.getLong("id"));
        //判断商品是否引用该属性值
        DynamicObjectCollection prodManageDyoCol = QueryServiceHelper
                .query("pmm_prodmanage", "number", new QFilter[]{filter});
        if (prodManageDyoCol.size() > 0) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("save", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The flag must be in the cache before invokeOperation so the beforeDoOperation run
            // for this save skips the checks.
            this.getPageCache().put("confirmCallBack", "true");
            this.getView().invokeOperation("save");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing the page does not stop to ask about unsaved changes.
        e.setCheckDataChange(false);

    }
}
