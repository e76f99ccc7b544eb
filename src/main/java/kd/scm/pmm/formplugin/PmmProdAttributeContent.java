/*
 * Backs the add-attribute-content popup: a header holding the creating org and the attribute
 * class, plus an entry grid of content rows with a number and a name. New rows get a number from
 * the code rule for pmm_prodattributevalue, and that field is locked once a number is obtained.
 * Typing a name that another row already uses is rejected as the user types. A cancel closes the
 * popup. After the popup's own save succeeds, every entry row is turned into a separate
 * pmm_prodattributevalue record, and these are saved in one batch.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CodeRuleUtil;
import kd.scm.common.util.CommonUtil;

/**
 * 商品属性-新增属性内容弹窗
 */
public class PmmProdAttributeContent extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(PmmProdAttributeContent.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The creating org is the org of the current request, and the class comes from the
        // "prodAttributeClass" custom parameter that the opener passes in; if the opener omits it,
        // Map.get yields null.
        this.getModel().setValue("createorg", RequestContext.get().getOrgId());
        this.getModel().setValue("prodattributeclass",this.getCustomParams().get("prodAttributeClass"));
    }

    private Map<String, Object> getCustomParams(){
        return this.getView().getFormShowParameter().getShowParameter().getCustomParams();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first change in the set is checked, so the row index always refers to that
        // change.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name){
            case "name":
                checkSameData(model,rowIndex);
                break;
            default:break;
        }
    }
    /**
     * Scans every entry row for the new name. The changed row is found by seq, which is 1-based,
     * so index 2 matches seq 3. For example, setting row index 2 to "Red" while seq 1 already
     * holds "Red" shows a message naming row 1 and clears the name. The loop stops at the first
     * clash.
     */
    private void checkSameData(IDataModel model, int rowIndex) {
        IFormView view = this.getView();
        if(null == model.getValue("name",rowIndex)){
            return;
        }
        Object name = model.getValue("name", rowIndex);
        DynamicObject data = model.getDataEntity(true);
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
        for(DynamicObject row : entrys){
            String rowName = row.getString("name");
            // rowName may be null for rows without a name; such rows never match.
            // The changed row's own name is not null here.
            if(null!=name&&Objects.equals(rowName, name)){
                if(rowIndex+1==row.getInt("seq")){
                    continue;
                }
                String msg = ResManager.loadKDString("在第{0}行存在相同的属性内容。","PmmProdAttributeContent_2","scm-pmm-formplugin",new Object[]{row.getInt("seq")});
                view.showErrorNotification(msg);
                model.setValue("name",null);
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        // The event source is cast to AbstractOperate, which assumes every operation reaching this
        // form is raised by one.
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        switch (operateKey){
            case "cancel":
                // Cancelling the operation stops the platform from running it, and the popup is
                // then closed directly.
                event.setCancel(true);
                this.getView().close();
                break;
            default:break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Attribute values are created only after the popup's own save has succeeded, so a failed
        // save leaves no records behind.
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //保存成功后将分录生成属性值
            saveProduct();
        }
    }

    /**
     * 新增行后设置默认编码
     * @param e
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        int rowIndex = e.getRowDataEntities()[0].getRowIndex();
        setDefaultNumber(rowIndex);
    }

    /**
     * 新行自动编码
     * @param rowIndex
     */
    private void setDefaultNumber(int rowIndex){
        // A code is fetched only when the row does not yet hold a number.
        if (Objects.isNull(this.getModel().getValue("number", rowIndex))
                || this.getModel().getValue("number", rowIndex).toString().isEmpty()) {
            // If the code rule call throws, billno stays null and the finally block writes null,
            // so the row has no number and the field stays editable for manual input.
            String billno = null;
            try {
                //获取编码规则设置
                billno = CodeRuleUtil.getCodeRule("pmm_prodattributevalue");
            } catch (Exception e) {
                log.info("属性值编码设置："+rowIndex+"行"+e.getMessage());
            } finally {
                this.getModel().setValue("number",billno, rowIndex);
                if (billno != null) {
                    //锁定单据编号字段
                    this.getView().setEnable(false, rowIndex, new String[]{"number"});
                }
            }
        }          
    }

    /**
     * Each entry row becomes one new pmm_prodattributevalue carrying the row's number and name,
     * fixed status, enable and origin values, the current user as creator, the header org, and the
     * attribute class as its group. An empty grid creates nothing.
     */
    private void saveProduct() {
        DynamicObject sourceDyo = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) sourceDyo.get("entryentity");
        Object createOrg = this.getModel().getValue("createorg");
        Object prodAttributeClass = this.getModel().getValue("prodattributeclass");
        if (!CollectionUtils.isEmpty(entryDyoCol)) {
            List<DynamicObject> prodAttributeValueList = new ArrayList<>();
            for (DynamicObject entryDyo : entryDyoCol) {
                DynamicObject prodAttributeValue = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributevalue");
                prodAttributeValue.set("number", entryDyo.get("number"));
                prodAttributeValue.set("name", entryDyo.get("name"));
                prodAttributeValue.set("status", "C");
                prodAttributeValue.set("enable","1");
                prodAttributeValue.set("origin","2");
                prodAttributeValue.set("creator", RequestContext.get().getCurrUserId());
                prodAttributeValue.set("createorg", createOrg);
                prodAttributeValue.set("group",prodAttributeClass);
                prodAttributeValueList.add(prodAttributeValue);
            }
            DynamicObject[] prods = prodAttributeValueList.toArray(
                new DynamicObject[0]);
            OperateOption option = OperateOption.create();
            //实体校验
            option.setVariableValue("isStrict", String.valueOf(false));
            // The batch is saved with strict validation off and the rights flag on, the same
            // option pair that the audit plugin uses for its product save.
            option.setVariableValue("ishasright", String.valueOf(true));
            OperationResult saveOpRes = OperationServiceHelper.executeOperate("save",
                "pmm_prodattributevalue", prods,option);
            CommonUtil.check(saveOpRes);
        }
    }

}
