/*
 * Creates a product change bill from a product edit form and then hands the user over to it.
 * Before the "create" operation, checkValid checks the current user's add permission on
 * pmm_prodchange_manage and that the product is audited, and withSave copies both rich-text
 * editors' text into tag fields. After a successful create, the newest draft change bill this user
 * made for the product is loaded. If MalProdInfoChangeUtil says the change touches SPU data, a
 * confirmation is shown and the bill id is parked in the page cache for confirmCallBack; otherwise
 * the bill is opened at once. Opening the bill then either closes this form or deletes the bill,
 * depending on a second permission check.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

public class PmmInfoChangeEdit extends GoodsManageEdit implements BeforeF7SelectListener {

    private static final String RICHTEXTEDITORAP = "richtexteditorap";
    private static final String RICHTEXTEDITORAP1 = "richtexteditorap1";

    private static final String INFO_CHANGE_CONFIRM = "infoChangeConfirm";
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object hasOrder = customParams.get("hasOrder");
        // hasOrder must be the string "true"; a Boolean true or any other value leaves every field
        // editable. When it matches, the descriptive fields, both rich-text editors, the attribute
        // entry and its row buttons are locked.
        if("true".equals(hasOrder)){
            this.getView().setEnable(Boolean.FALSE, "name", "model", "taxrateid", "richtexteditorap","prodattribute","prodattributevalue","attributeremark","richtexteditorap1","packinglist","guarantee","btnaddrow","btndelrow");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read the key, and only "create" gets extra
        // handling; every other operation passes through unchanged.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        switch (key){
            case "create":
                withSave(model, args);
                break;
        }
    }

    private void withSave(IDataModel model, BeforeDoOperationEventArgs args) {
        // A false result cancels the create, so no change bill is written. A missing permission
        // does not return false: checkValid throws a KDBizException instead.
        if(!checkValid()){
            args.setCancel(true);
            return;
        }
        RichTextEditor richTextEditor = this.getControl(RICHTEXTEDITORAP);
        String text = richTextEditor.getText();
        // The editor text is stored only in content_tag and specification_tag, and the content and
        // specification fields are set to empty strings.
        model.setValue("content_tag",text);
        model.setValue("content","");
        RichTextEditor richTextEditor1 = this.getControl(RICHTEXTEDITORAP1);
        String text1 = richTextEditor1.getText();
        model.setValue("specification_tag",text1);
        model.setValue("specification","");
    }
    /**
     * 校验新增商品变更权限及商品是否已审核
     * @return
     */
    private boolean checkValid() {
        //设置应用ID
        String appId = AppMetadataCache.getAppInfo("pmm").getId();
        //是否允许新增商品变更
        boolean hasPermResult = PermissionServiceHelper.checkPermission(Long.valueOf(UserServiceHelper.getCurrentUserId()), appId, "pmm_prodchange_manage", "47156aff000000ac");
        if (!hasPermResult) {
            throw new KDBizException(ResManager.loadKDString("无“商品变更管理”的“新增”权限，请联系管理员。","PmmInfoChangeEdit_0","scm-pmm-formplugin",new Object[0]));
        }
        //商品Id
        Long prodId = (Long) this.getModel().getValue("id");
        // The product is looked up by this form's own id. If no row matches, the loop below never
        // runs and the check passes.
        QFilter prodQFilter = new QFilter("id","=",prodId);
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "id,status", prodQFilter.toArray());
        //判断商品是否已审核
        for (DynamicObject prod : prods) {
            String status = prod.getString("status");
            // Any status other than the audited value, including null, fails the check and shows a
            // tip instead of throwing.
            if(!BillStatusEnum.AUDIT.getVal().equals(status)){
                this.getView().showTipNotification(ResManager.loadKDString("商品状态不为已审核，无法变更。","PmmInfoChangeEdit_1","scm-pmm-formplugin",new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a successful create goes on; a failed create leaves the form as it is.
        if (afterDoOperationEventArgs.getOperateKey().equals("create")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //打开商品变更状态为暂存的单据的id
            Long prodId = (Long) this.getModel().getValue("id");
            //定义条件
            QFilter qFilter = new QFilter("prod", "=", prodId);
            //创建人为当前用户
            qFilter.and(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
            //单据状态为暂存
            qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getVal()));
            // The filter on product, creator and draft status, sorted by createtime descending
            // with a limit of 1, returns only the most recent draft this user made for the
            // product; older drafts are ignored.
            DynamicObject[] dynamicObject = BusinessDataServiceHelper
                    .load("pmm_prodchange_manage", "id,prod,oldthumbnail,thumbnail,oldpicture1,picture1,oldpicture2,picture2,oldpicture3,picture3,oldpicture4,picture4,entryentity.oldvalue,entryentity.newvalue,entryentity.fieldname,entryentity.srcdata,entryentity.entryname,entryentity.srcbillentryid", qFilter.toArray(), "createtime desc", 1);
            // If no such draft is found, nothing is opened and this form stays open.
            if (dynamicObject.length == 0) {
                return;
            }
            DynamicObject prodChgDyn = dynamicObject[0];
            //调用商品变更接口，属性变更是否影响SPU接口
            if (MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(prodChgDyn)) {
                //弹出提示框
                this.getView().showConfirm(ResManager.loadKDString("变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。","PmmInfoChangeEdit_2","scm-pmm-formplugin",new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(INFO_CHANGE_CONFIRM, this));
                // The id is cached as a string because confirmCallBack runs as a separate event
                // and reads it back with Long.valueOf.
                this.getPageCache().put("prodChangeId", prodChgDyn.getString("id"));
            }else{
                openProdChangeManage(prodChgDyn.getLong("id"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (INFO_CHANGE_CONFIRM.equals(callBackId)) {
            // The id is read before the answer is checked because both branches need it.
            Long prodChangeId = Long.valueOf(this.getPageCache().get("prodChangeId"));
            // Yes opens the change bill. Any other result deletes the draft, so a change the user
            // did not confirm is not kept.
            if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
                openProdChangeManage(prodChangeId);
            }else{
                //删除该单据
                DeleteServiceHelper.delete("pmm_prodchange_manage", new QFilter[]{new QFilter("id", "=", prodChangeId)});
            }
        }
    }

    private void openProdChangeManage(Long prodChangeId) {
        Map<String,Object> paramMap = new HashMap<>();
        //打开商品变更管理
        OpenFormUtil.openBasePage(this.getView(),"pmm_prodchange_manage",prodChangeId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, paramMap,null);
        //设置应用ID
        String appId = AppMetadataCache.getAppInfo("pmm").getId();
        //是否允许新增商品变更
        boolean hasPermResult = PermissionServiceHelper.checkPermission(Long.valueOf(UserServiceHelper.getCurrentUserId()), appId, "pmm_prodchange_manage", "47156aff000000ac");
        // This is the same permission check as in checkValid, but it runs after the form is
        // opened. With permission, this form closes; without it, the bill just opened is deleted.
        if(hasPermResult){
            this.getView().close();
        }else{
            DeleteServiceHelper.delete("pmm_prodchange_manage", new QFilter[]{new QFilter("id", "=", prodChangeId)});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check lets close() from openProdChangeManage go through even
        // though withSave changed the model.
        e.setCheckDataChange(false);
    }
}
