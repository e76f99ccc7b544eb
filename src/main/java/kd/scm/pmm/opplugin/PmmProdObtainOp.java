/*
 * Gets the goods-obtain service once and runs it on each selected scheme in turn. It builds one
 * report for the whole operation: a localized summary line for each scheme, giving its number and
 * goods count, followed by each obtained goods serialized as JSON on its own line.
 */
package kd.scm.pmm.opplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.business.service.PmmProductObtainService;

/**
 * The "obtain" operation of goods-obtain schemes ({@code pmm_prodobtain}): runs each scheme and
 * tells, in the operation's message, how many goods it yields and which (one line a goods).
 */
public class PmmProdObtainOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        PmmProductObtainService service = PmmBusinessServiceFactory.serviceOf(PmmProductObtainService.class);
        StringBuilder message = new StringBuilder();
        for (DynamicObject scheme : e.getDataEntities()) {
            ProductObtainResult result = service.obtain(new PmmProdObtain(scheme));
            // The line break is added only when the message already has text, so the report never
            // starts with an empty line; {0} takes the scheme number and {1} the result size.
            message.append(message.length() == 0 ? "" : "\n").append(ResManager.loadKDString("方案{0}获取到{1}个商品。",
                    "PmmProdObtainOp_0", "scm-pmm-opplugin", scheme.getString("number"), result.getSize()));
            // Only the map's values are printed, each under the summary line of its own scheme.
            for (Map<String, Object> goods : result.getGoodsObjMap().values()) {
                message.append('\n').append(SerializationUtils.toJsonString(goods));
            }
        }
        // The message is set once, after all schemes have run, so the report covers every scheme
        // of the operation.
        getOperationResult().setMessage(message.toString());
    }
}
