/*
 * Edit-page plugin for a product attribute classification record. Clicks on btnsave for a stored
 * record are intercepted: the record is checked for references from pmm_prodattributevalue and
 * pmm_prodattribute, and the plugin then either asks for confirmation, refuses origin "1" records,
 * or saves directly. After a successful save, from the click or from the confirm callback, the
 * record's name is copied onto every pmm_prodattribute whose prodattributename holds a saved id.
 * New records get the current request's org as createorg.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * desc: 商品属性分类-编辑界面插件.
 */
public class PmmProdAttributeClassEdit extends AbstractMalFormPlugin {
    private static Log log = LogFactory.getLog("PmmProdAttributeClassEdit");//日志

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adding the plugin as click listener is what routes btnsave clicks into beforeClick
        // below.
        Button save = (Button) this.getView().getControl("btnsave");// 保存
        save.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // createorg defaults to the org of the current request context.
        this.getModel().setValue("createorg", RequestContext.get().getOrgId());
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        DynamicObject bill = this.getModel().getDataEntity(true);
        Control source = (Control) evt.getSource();
        // 控制执行保存操作前先进行校验
        if (Long.parseLong(String.valueOf(bill.getPkValue())) != 0 && StringUtils.equals(source.getKey(), "btnsave")) {
            // Only reached for a stored record (primary key not 0) clicking btnsave; a new record
            // with key 0 skips this block and the click runs normally.
            Boolean isUsed = this.checkIsUsed();
            // An origin "1" record never gets the confirm, even when referenced; it falls to the
            // else branch and is refused there.
            if (isUsed && !"1".equals(bill.getString("origin"))) {
                // 如果被其它数据引用
                final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save", this);// 点击确定回调
                String confirmTip =
                        ResManager.loadKDString("该属性值分类已被其他单据引用，修改后，对应的引用数据将全部更新为新数据，确定要更新吗？", "PmmProdAttributeClassEdit_0", "scm-pmm-formplugin");
                // showConfirm does not save; the save happens later in confirmCallBack, matched by
                // the callback id "save", only if the user answers Yes.
                this.getView().showConfirm(confirmTip,
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                //更新属性规格名称到属性名称
                if ("1".equals(bill.getString("origin"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该数据为供应商创建，可查看引用，不允许修改。", "PmmProdAttributeClassEdit_1", "scm-pmm-formplugin"));
                } else {
                    // invokeOperation runs the save itself and returns its result, which
                    // updatePrdAttributeName needs to know which ids were saved.
                    OperationResult opRet = this.getView().invokeOperation("save");
                    updatePrdAttributeName(opRet, bill);
                }
            }
            // The click is cancelled in every branch so its default action never runs; saving
            // happens only through invokeOperation here or in confirmCallBack.
            evt.setCancel(true);
        }
    }

    /**
     * 验证单据是否被引用
     * kd.scm.pmm.formplugin.edit.PmmProdAttributeClassEdit.checkIsUsed
     * @return isUsed
     */
    private Boolean checkIsUsed() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        // The record's id is matched against two entities: attribute values by group and
        // attributes by prodattributename; only number is fetched because just the row counts
        // matter.
        QFilter filter = new QFilter("group", "=", bill.getLong("id"));//商品属性值分类
        DynamicObjectCollection prodAttributeValueDyoCol = QueryServiceHelper
                .query("pmm_prodattributevalue", "number", new QFilter[]{filter});
        //判断属性是否引用该分类
        QFilter idFilter = new QFilter("prodattributename", "=", bill.getLong("id"));//商品属性分类
        DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper
                .query("pmm_prodattribute", "number", new QFilter[]{idFilter});

        // FALSE only when both queries are empty; for example 0 values and 2 attributes gives
        // TRUE.
        if (prodAttributeValueDyoCol.size() <= 0 && prodAttributeDyoCol.size() <= 0) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    private void updatePrdAttributeName(OperationResult opRet, DynamicObject bill){
        // If the save failed nothing is propagated, so referencing attributes keep their old name.
        if(opRet.isSuccess()){
            // The filter uses the ids the save reported as successful, not the id read from the
            // model.
            QFilter prodAttributeFilter = new QFilter("prodattributename", "in", opRet.getSuccessPkIds());
            DynamicObject[] prodAttributeObjects = BusinessDataServiceHelper.load("pmm_prodattribute","name",new QFilter[]{prodAttributeFilter});
            if (Objects.nonNull(prodAttributeObjects)){
                for (DynamicObject prodAttributeObject : prodAttributeObjects){
                    prodAttributeObject.set("name",bill.getString("name"));
                }
                // The renamed attributes are stored in one call and the returned objects are only
                // logged.
                Object[] objs = SRMStoreDataTraceHelper.saveStoreData(prodAttributeObjects);
                log.info("save success:" + Arrays.toString(objs));
            }
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        DynamicObject bill = this.getModel().getDataEntity(true);
        // Any answer other than Yes, or another callback id, leaves the record unsaved.
        if (StringUtils.equals("save", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperationResult opRet = this.getView().invokeOperation("save");
            updatePrdAttributeName(opRet, bill);
        }
    }
}
