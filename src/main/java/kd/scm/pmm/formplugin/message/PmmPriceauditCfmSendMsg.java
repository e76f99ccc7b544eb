/*
 * Notifies the creators of price adjustment request bills when an audit result is confirmed.
 * confirm takes the bills and the confirm result from the base class and passes them to
 * sendEditMsg. Any exception is caught and logged at info level, so a messaging failure is not
 * raised to the caller.
 */
package kd.scm.pmm.formplugin.message;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.operation.message.base.AbstractPurRelSubSendMsgEditService;
import kd.scm.common.util.MessageUtil;

public class PmmPriceauditCfmSendMsg extends AbstractPurRelSubSendMsgEditService {
    private static Log log = LogFactory.getLog(PmmPriceauditCfmSendMsg.class);

    @Override
    public void confirm() {
        try{
            List<DynamicObject> objects = getMsgBaseDynamicObject();
            boolean ret = getComfirmResult();
            sendEditMsg(objects, ret);
        } catch (Exception e){
            log.info("send msg error message:" + e.getMessage());
        }
    }

    @Override
    public void sendEditMsg(List<DynamicObject> objects,boolean ret) {
        List<Long> userIds = SEND_MSG_COMMON_SERVICE.getBillCreators(objects);
        // Enabled creators are looked up once for all bills rather than once per bill.
        Set<Long> enableUserId = SEND_MSG_COMMON_SERVICE.filterUnableUser(userIds);
        for (DynamicObject obj : objects){
            Map<String, Object> msgParam = SEND_MSG_COMMON_SERVICE.toCreatorMap(obj);
            Object creator = obj.get("creator.id");
            Object name = obj.get("org.name");
            Object billno = obj.get("billno");
            // Bills whose creator is not in the enabled set are skipped; the creator id is cast to
            // Long for the lookup.
            if(!enableUserId.contains((Long) creator)) continue;
            msgParam.put("title", ResManager.loadKDString("调价申请审批通知", "PmmPriceauditCfmSendMsg_0", "scm-pmm-formplugin", new Object[0]));
            msgParam.put("entityNumber", "pmm_priceaudit");
            msgParam.put("formId", "ent_pricerequest");
            // ret selects the scene and text: on approval, the message states that bill {0} of
            // organization {1} was approved, and on rejection, that bill {0} was sent back by
            // organization {1}.
            if(ret){
                msgParam.put("tplScene", "pmmPriceauditcomfirm");
                msgParam.put("content", MessageFormat.format(ResManager.loadKDString("您提交的调价申请{0}{1}已审批通过，请知悉。",  "PmmPriceauditCfmSendMsg_1", "scm-pmm-formplugin", new Object[0]), billno, name));
            } else {
                msgParam.put("tplScene", "pmmPriceauditreject");
                msgParam.put("content", MessageFormat.format(ResManager.loadKDString("您提交的调价申请{0}被{1}打回，请关注",  "PmmPriceauditCfmSendMsg_2", "scm-pmm-formplugin", new Object[0]), billno, name));
            }
            // Each enabled creator gets a separate message, one per bill.
            MessageUtil.sendMessage(msgParam, true);
        }
    }

    @Override
    public String getEntryType() {
        return "pmm_priceaudit";
    }
}
