package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Sends notices to users through the host's message centre.
 * <p>
 * The message is described by a map: {@code title}, {@code content}, {@code receivers} (user ids),
 * {@code entityNumber} and {@code billId} (the bill the notice is about), {@code formId} (the form
 * that shows the bill), {@code tplScene} (the message template scene) and {@code senderId}
 * (default: the current user).
 */
public class MessageUtil {

    /**
     * Sends a notice to its receivers. With {@code useTemplate} the message centre formats it by
     * the template of its scene ({@code tplScene}); without it the title and content are sent as
     * they are.
     */
    public static void sendMessage(Map<String, Object> msgParam, boolean useTemplate) {
        MessageInfo message = new MessageInfo();
        message.setType(MessageInfo.TYPE_MESSAGE);
        // String.valueOf turns a missing title or content into the text "null".
        message.setTitle(String.valueOf(msgParam.get("title")));
        message.setContent(String.valueOf(msgParam.get("content")));
        // Receivers not given as a collection leave the list empty.
        message.setUserIds(receivers(msgParam.get("receivers")));
        Object sender = msgParam.get("senderId");
        // The sender's text must parse as a long, such as "1001" or 1001L. Any other text throws.
        message.setSenderId(sender == null ? RequestContext.get().getCurrUserId() : Long.parseLong(sender.toString()));
        message.setEntityNumber((String) msgParam.get("entityNumber"));
        message.setFormId((String) msgParam.get("formId"));
        // billId is optional, but when given its text must parse as a long.
        Object billId = msgParam.get("billId");
        if (billId != null) {
            message.setBizDataId(Long.parseLong(billId.toString()));
        }
        // Without a template no scene is set, so the title and content are sent as given.
        if (useTemplate) {
            message.setTplScene((String) msgParam.get("tplScene"));
        }
        MessageCenterServiceHelper.sendMessage(message);
    }

    private static List<Long> receivers(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object id : (Collection<?>) value) {
                // Each receiver's text must parse as a long. A null element throws.
                ids.add(Long.parseLong(id.toString()));
            }
        }
        return ids;
    }
}
