package kd.scm.common.operation.message.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * Base of the plug-ins that notify the creators of requests once the buyer has entered the audit
 * result. It sits on the result dialog, which is opened with the comma-joined ids of the bills of
 * {@link #getEntryType()} ({@code billidlist}). When the dialog's {@code confirm} operation has
 * decided bills that were waiting for a result ({@code cfmstatus} "A" when the dialog opened, set
 * and no longer "A" now), it calls {@link #confirm()}; the subclass reads those bills with
 * {@link #getMsgBaseDynamicObject()} and the result with {@link #getComfirmResult()}, and sends
 * its notices.
 */
public abstract class AbstractPurRelSubSendMsgEditService extends AbstractFormPlugin {

    /** Receivers and bill-based message parts. */
    protected static final SendMsgCommonService SEND_MSG_COMMON_SERVICE = new SendMsgCommonService();

    private static final String KEY_CONFIRM = "confirm";

    /**
     * Ids of the bills that were waiting when the dialog opened. After a confirm that decided
     * some, this is narrowed to those decided ones, which getMsgBaseDynamicObject reads.
     */
    private final List<Object> billIds = new ArrayList<>();

    /** The entity of the bills this service notifies about. */
    public abstract String getEntryType();

    /** Sends the notices of the decided bills. */
    public abstract void confirm();

    /** Sends the notices of the given bills; {@code approved} tells the result. */
    public abstract void sendEditMsg(List<DynamicObject> bills, boolean approved);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Cleared so that a repeated call does not keep ids from an earlier load.
        billIds.clear();
        for (DynamicObject bill : bills(waitingOrDecided(true))) {
            billIds.add(bill.get("id"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // If nothing was waiting at open, there is nothing to notify.
        if (!KEY_CONFIRM.equals(e.getOperateKey()) || billIds.isEmpty()) {
            return;
        }
        List<Object> decided = new ArrayList<>();
        // The bills are read again after the operation, to see which now hold a decided status.
        for (DynamicObject bill : bills(waitingOrDecided(false))) {
            decided.add(bill.get("id"));
        }
        // Only bills that were waiting at open count. A bill already decided before the dialog
        // opened gets no notice.
        decided.retainAll(billIds);
        if (!decided.isEmpty()) {
            billIds.retainAll(decided);
            confirm();
        }
    }

    private static QFilter waitingOrDecided(boolean waiting) {
        String pending = ConfirmStatusEnum.UNCONFIRM.getVal();
        return waiting ? new QFilter("cfmstatus", "=", pending)
                : new QFilter("cfmstatus", "!=", pending).and(QFilter.isNotNull("cfmstatus"));
    }

    /** The bills the dialog was opened on that pass the filter. */
    private List<DynamicObject> bills(QFilter filter) {
        Object ids = getView().getFormShowParameter().getCustomParam("billidlist");
        List<Long> idList = new ArrayList<>();
        // The parameter is a comma-joined id list. Blank pieces are skipped, a missing parameter
        // gives no ids, and a piece that is not a number throws NumberFormatException.
        for (String id : String.valueOf(ids == null ? "" : ids).split(",")) {
            if (!id.trim().isEmpty()) {
                idList.add(Long.parseLong(id.trim()));
            }
        }
        return new ArrayList<>(QueryServiceHelper.query(getEntryType(), "id",
                new QFilter[]{new QFilter("id", "in", idList), filter}));
    }

    /** The decided bills as rows of id, billno, cfmstatus, creator.id and org.name. */
    protected List<DynamicObject> getMsgBaseDynamicObject() {
        // Queries the current rows on every call.
        return new ArrayList<>(QueryServiceHelper.query(getEntryType(), "id,billno,cfmstatus,creator.id,org.name",
                new QFilter[]{new QFilter("id", "in", billIds)}));
    }

    /** Whether the decided bills were approved (every one has the approved confirm status). */
    protected boolean getComfirmResult() {
        // Any bill with another status makes the result false. An empty list gives true.
        for (DynamicObject bill : getMsgBaseDynamicObject()) {
            if (!ConfirmStatusEnum.CONFIRM.getVal().equals(bill.getString("cfmstatus"))) {
                return false;
            }
        }
        return true;
    }
}
