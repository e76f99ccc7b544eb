// Stand-in for the host platform: the message centre: a message is kept as a wf_message record (title, content, receivers, sender, entity, billid) and printed.
package kd.bos.servicehelper.workflow;

import host.Out;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("wf_message");
        rec.set("title", message.getTitle());
        rec.set("content", message.getContent());
        rec.set("receivers", new java.util.ArrayList<>(message.getUserIds()));
        rec.set("sender", message.getSenderId());
        rec.set("entity", message.getEntityNumber());
        rec.set("billid", message.getBizDataId());
        Store.save(rec);
        Out.print("notice", message.getTitle() + " -> " + message.getUserIds() + ": " + message.getContent());
        return (Long) rec.getPkValue();
    }
}
