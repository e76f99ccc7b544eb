package kd.scm.common.operation.message.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What the bill notices share: their receivers and the parts of a message that come from the
 * bill. A user is disabled when its {@code bos_user} record has {@code enable} "0".
 */
public class SendMsgCommonService {

    /** The creators ({@code creator.id}) of the bills, each once, in bill order. */
    public List<Long> getBillCreators(List<DynamicObject> bills) {
        // LinkedHashSet drops repeats and keeps the order of first sight, e.g. creators 7, 5, 7
        // give [7, 5].
        Set<Long> creators = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            Object creator = bill.get("creator.id");
            if (creator != null) {
                // The creator id is parsed from its text; text that is not a number throws
                // NumberFormatException.
                creators.add(Long.parseLong(creator.toString()));
            }
        }
        return new ArrayList<>(creators);
    }

    /** Those of the users that exist and are not disabled. */
    public Set<Long> filterUnableUser(List<Long> userIds) {
        Set<Long> enabled = new LinkedHashSet<>();
        // An empty input skips the query.
        if (userIds.isEmpty()) {
            return enabled;
        }
        // Ids with no user record are dropped, and so are users whose enable is "0".
        QFilter filter = new QFilter("id", "in", userIds).and(new QFilter("enable", "!=", "0"));
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id", new QFilter[]{filter})) {
            enabled.add(user.getLong("id"));
        }
        return enabled;
    }

    /**
     * The message parts a bill gives: its creator as the receiver, the bill's id and the current
     * user as sender (see {@code MessageUtil} for the keys).
     */
    public Map<String, Object> toCreatorMap(DynamicObject bill) {
        Map<String, Object> msgParam = new HashMap<>();
        // At most one receiver. A bill with no creator gives an empty receiver list.
        List<Long> receivers = new ArrayList<>(1);
        Object creator = bill.get("creator.id");
        if (creator != null) {
            receivers.add(Long.parseLong(creator.toString()));
        }
        msgParam.put("receivers", receivers);
        msgParam.put("billId", bill.get("id"));
        // The sender is whoever is the current user when this map is built.
        msgParam.put("senderId", RequestContext.get().getCurrUserId());
        return msgParam;
    }
}
