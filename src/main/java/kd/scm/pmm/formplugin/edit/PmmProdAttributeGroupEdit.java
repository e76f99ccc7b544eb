/*
 * Edit-page plugin for a product attribute group record. A btnsave click on a stored record checks
 * whether any pmm_prodattribute points at it through prodattributegroup. It then asks for
 * confirmation, refuses an origin "1" record, or saves directly; the save is the same whether it
 * comes from the click or from the confirm callback. Creation and copying set createorg and origin
 * the same way as the attribute page, and closing the page skips the data-change check.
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
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.plugin.AbstractMalFormPlugin;

/**
 * desc: 商品属性分类-编辑界面插件.
 */
public class PmmProdAttributeGroupEdit extends AbstractMalFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button save = (Button) this.getView().getControl("btnsave");// 保存
        // Registering the listener routes btnsave clicks into beforeClick.
        save.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new group gets the current request's org as createorg.
        this.getModel().setValue("createorg", RequestContext.get().getOrgId());
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = getModel();
        if ("1".equals(model.getValue("origin"))) {
            // A copy of an origin "1" record becomes origin "2" under the current org.
            model.setValue("createorg", RequestContext.get().getOrgId());
            model.setValue("origin", "2");
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        DynamicObject bill = this.getModel().getDataEntity(true);
        Control source = (Control) evt.getSource();
        // 控制执行保存操作前先进行校验
        if (Long.parseLong(String.valueOf(bill.getPkValue())) != 0 && StringUtils.equals(source.getKey(), "btnsave")) {
            // Runs only for a stored record (key not 0) and for btnsave; new records save through
            // the button's normal action.
            Boolean isUsed = this.checkIsUsed();
            // Origin "1" records skip the confirm and are refused in the else branch.
            if (isUsed && !"1".equals(bill.getString("origin"))) {
                // 如果被其它数据引用
                final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save", this);// 点击确定回调
                String confirmTip =
                        ResManager.loadKDString("该属性分类已被其他单据引用，修改后，对应的引用数据将全部更新为新数据，确定要更新吗？", "PmmProdAttributeGroupEdit_0",
                                "scm-pmm-formplugin");
                // The save waits for the user's answer; it runs in confirmCallBack if the answer
                // is Yes.
                this.getView().showConfirm(confirmTip,
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                if ("1".equals(bill.getString("origin"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该数据为供应商创建，可查看引用，不允许修改。", "PmmProdAttributeGroupEdit_1", "scm-pmm-formplugin"));
                } else {
                    // Unlike the classification page, the save result is not used and no names are
                    // propagated.
                    this.getView().invokeOperation("save");
                }
            }
            // The click is always cancelled here, so the button's default save never runs on top
            // of invokeOperation.
            evt.setCancel(true);
        }
    }

    /**
     * 验证单据是否被引用
     * kd.scm.pmm.formplugin.edit.PmmProdAttributeGroupEdit.checkIsUsed
     * @return isUsed
     */
    private Boolean checkIsUsed() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        // References are looked up only in pmm_prodattribute by prodattributegroup; one matching
        // row is enough to need confirmation.
        QFilter filter = new QFilter("prodattributegroup", "=", bill.getLong("id"));
        //判断属性是否引用该分类
        DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper
                .query("pmm_prodattribute", "number", new QFilter[] {filter });
        if (prodAttributeDyoCol.size() > 0) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // Only a Yes to the "save" confirm triggers the save; No leaves the edits unsaved.
        if (StringUtils.equals("save", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("save");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turning off the data-change check on close means the page does not stop to ask about
        // unsaved edits.
        e.setCheckDataChange(false);

    }
}
