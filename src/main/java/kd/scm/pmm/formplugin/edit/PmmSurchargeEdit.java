/*
 * Keeps a surcharge bill's bizpartner field in step with the chosen supplier, and refreshes the
 * cached surcharge data through MalFeeHandleHelper after each successful save.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.MalFeeHandleHelper;

public class PmmSurchargeEdit extends AbstractBillPlugIn {
    private static final String BIZPARTER="bizpartner";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        if(e.getProperty().getName().equals("supplier")){
            DynamicObject supplierdy=this.getModel().getDataEntity().getDynamicObject("supplier");
            // Clearing the supplier leaves bizpartner unchanged.
            if (supplierdy == null) {
                return;
            }
            QFilter enterFilter = new QFilter("id", "=", supplierdy.getLong("id"));
            // Loads the supplier by id, so at most one record is returned. A supplier without a
            // business partner leaves the field unchanged.
            DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,name,number,bizpartner", new QFilter[] { enterFilter });
            for (DynamicObject dyn : suppliers) {
                DynamicObject bizpartnerdy=(DynamicObject) dyn.get(BIZPARTER);
                if(null != bizpartnerdy){
                    this.getModel().setValue(BIZPARTER,bizpartnerdy.getLong("id"));
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey =((AbstractOperate)afterDoOperationEventArgs.getSource()).getOperateKey();
        OperationResult operationResult=afterDoOperationEventArgs.getOperationResult();
        if (operateKey.equals("save")&&operationResult.isSuccess()){
            // Only the first saved primary key is used. Its cache entry is cleared and then
            // rebuilt from a one-element id set.
            String extFeeId = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0).toString();
            MalFeeHandleHelper.clearRedisCacheByExtFeeKey(extFeeId);
            Set<String> idSet = new HashSet<>(1);
            idSet.add(extFeeId);
            MalFeeHandleHelper.updateCacheExtFee(idSet);
        }


    }
}
