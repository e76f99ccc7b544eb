/*
 * Guards and runs two toolbar actions on a supplier audit bill: confirm and supplierinfo.
 * beforeItemClick checks each action before it runs. afterDoOperation then, after a successful
 * operation, either locks the bill and opens the pmm_supplierauditcfm modal, or opens the
 * supplier's srm_supplierinfo bill read-only in a new tab. The lock id is kept in the page cache
 * and released in closedCallBack, which also reloads the bill, and again in pageRelease. After
 * binding, resetStatus shows confirm only for unconfirmed bills.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BillFormUtil;

public class PmmSupplierAuditEdit extends AbstractBillPlugIn {
    /**
     * Serves as the toolbar item key, the operation key and the mutex operation name.
     */
    private static final String KEY_CONFIRM = "confirm";
    private static final String KEY_SUPPLIERINFO = "supplierinfo";
    private static final String BIZSTATUS = "cfmstatus";
    private static final String BILLID = "billid";
    private static final String SUPPLIERNAME = "suppliername";
    private static final String SUPPLIERID = "supplierid";
    private static final String BIZTYPE = "biztype";
    private static final String PMM_SUPPLIERAUDIT_CFM = "pmm_supplierauditcfm";
    /**
     * Ties the modal's close callback back to the release-and-reload branch in closedCallBack.
     */
    private static final String RESULTCALLBACKID = "confirmActionId";
    private static final String MALLMANAGEBIZAPPID = "/FQ504NB63AY";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.isEmpty(key)) {// 按钮标识没有
            return;
        }
        DynamicObject tempObj = this.getModel().getDataEntity();
        // With no data entity, confirm is cancelled and other items pass without checks.
        if (tempObj == null) {
            if(KEY_CONFIRM.equals(key)) {
                evt.setCancel(true);
                return;
            }
            else {
                return;
            }
        }
        String bizStatus = tempObj.getString(BIZSTATUS);
        switch (key) {
            case KEY_CONFIRM:
                // Confirm runs only when cfmstatus is "A". Any other value cancels it with a hint.
                if(!"A".equals(bizStatus)){
                    this.getView().showTipNotification(ResManager.loadKDString("只有审批状态等于待审批 的资料才能录入审批结果", "PmmSupplierAuditEdit_0", "scm-pmm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case KEY_SUPPLIERINFO:
                Object object = this.getModel().getValue("supplier");
                // A null or non-object supplier value cancels the action without a message.
                if(!(object instanceof DynamicObject )){
                    evt.setCancel(true);
                    return;
                }
                DynamicObject suppInfo = QueryServiceHelper.queryOne("srm_supplierinfo", "id",
                        new QFilter[] {new QFilter("supplier", "=", ((DynamicObject)object).getPkValue())});
                // Cancels when the supplier has no srm_supplierinfo record, which keeps the query
                // in afterDoOperation from coming back empty.
                if(suppInfo == null){
                    this.getView().showMessage(ResManager.loadKDString("非招募渠道的供应商，无商家注册信息", "PmmSupplierAuditEdit_1", "scm-pmm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // Nothing runs after a missing or failed operation result.
        if(null == result || !result.isSuccess()){
            return;
        }
        String itemKey = args.getOperateKey();
        switch(itemKey){
            case KEY_CONFIRM:
                //锁定当前单据
                StringBuilder lockMsg = new StringBuilder("lock");
                // Locks this bill's primary key for the confirm operation. When the lock is
                // refused, whatever text the builder holds is shown and the modal is not opened.
                if (!MutexHelper.require("pmm_supplieraudit", String.valueOf(this.getModel().getDataEntity().getPkValue()), KEY_CONFIRM, lockMsg)) {
                    this.getView().showTipNotification(lockMsg.toString());
                    break;
                }
                // Stores the locked key, so closedCallBack and pageRelease release the same lock.
                this.getPageCache().put("lockId",String.valueOf(this.getModel().getDataEntity().getPkValue()));
                auditResult();
                break;
            case KEY_SUPPLIERINFO:
                // 打开供应商注册信息
                Object object = this.getModel().getValue("supplier");
                if(object instanceof DynamicObject){
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    DynamicObject suppInfo = QueryServiceHelper.queryOne("srm_supplierinfo", "id",
                            new QFilter[] {new QFilter("supplier", "=", ((DynamicObject)object).getPkValue())});
                    billShowParameter.setPkId(suppInfo.getLong("id"));
                    billShowParameter.setBillTypeId("srm_supplierinfo");
                    billShowParameter.setFormId("srm_supplierinfo");
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(billShowParameter);
                }
                break;
        }
    }

    private void auditResult() {
        openDealPage(PMM_SUPPLIERAUDIT_CFM, RESULTCALLBACKID, ShowType.Modal);
    }

    /**
     * 打开动态表单
     */
    private void openDealPage(String pageKey, String actionId, ShowType showType) {
        Map<String, Object> paramMap = new HashMap<>();
        // The modal receives the bill id, the supplier's name and id, and biztype. This needs the
        // supplier field to be set.
        paramMap.put(BILLID, this.getModel().getDataEntity().getPkValue());
        paramMap.put(SUPPLIERNAME, this.getModel().getDataEntity().getDynamicObject("supplier").getString("name"));
        paramMap.put(SUPPLIERID, this.getModel().getDataEntity().getDynamicObject("supplier").getPkValue());
        paramMap.put(BIZTYPE, this.getModel().getDataEntity().getString(BIZTYPE));
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId),
                showType));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        BillModel model = (BillModel)this.getModel();
        switch(actionId){
            case RESULTCALLBACKID:
                // Releases the lock, then reloads the bill so values saved by the modal show, and
                // clears the changed flag that the reload leaves.
                MutexHelper.release("pmm_supplieraudit",KEY_CONFIRM,this.getPageCache().get("lockId"));
                model.load(model.getPKValue());
                view.updateView();
                this.getModel().setDataChanged(false);
                break;

        }

    }

    @Override
    public void pageRelease(EventObject e) {
        //释放锁定当前单据
        MutexHelper.release("pmm_supplieraudit", KEY_CONFIRM, this.getPageCache().get("lockId"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        resetStatus();
    }

    /**
     * 未确认时显示确认按钮，否则隐藏
     */
    public void resetStatus() {
        // Clears the changed flag first. A null status leaves the confirm button as it was.
        this.getModel().setDataChanged(false);
        DynamicObject recruitObject = this.getModel().getDataEntity();
        String bizStatus = recruitObject.getString(BIZSTATUS);
        if(bizStatus == null){
            return;
        }
        if(bizStatus.equals(ConfirmStatusEnum.UNCONFIRM.getVal())) {
            this.getView().setVisible(Boolean.TRUE,KEY_CONFIRM);
        } else {
            this.getView().setVisible(Boolean.FALSE,KEY_CONFIRM);
        }
    }
}
