package kd.scm.common.operation.message.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * Base of the operation plug-ins that notify the creators of requests once the buyer has entered
 * the audit result. After the operation, when the operated bills of {@link #getEntryType()} are no
 * longer waiting for a result ({@code cfmstatus} set and not "A"), it calls {@link #confirm()};
 * the subclass reads the bills with {@link #getMsgBaseDynamicObject()} and the result with
 * {@link #getComfirmResult()}, and sends its notices.
 */
public abstract class AbstractPurRelSubSendMsgEditService extends AbstractOperationServicePlugIn {

    /** Receivers and bill-based message parts. */
    protected static final SendMsgCommonService SEND_MSG_COMMON_SERVICE = new SendMsgCommonService();

    private final List<Object> billIds = new ArrayList<>();

    /** The entity of the bills this service notifies about. */
    public abstract String getEntryType();

    /** Sends the notices of the operated bills. */
    public abstract void confirm();

    /** Sends the notices of the given bills; {@code approved} tells the result. */
    public abstract void sendEditMsg(List<DynamicObject> bills, boolean approved);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("cfmstatus");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        billIds.clear();
        boolean decided = e.getDataEntities().length > 0;
        for (DynamicObject bill : e.getDataEntities()) {
            billIds.add(bill.getPkValue());
            String status = bill.getString("cfmstatus");
            if (status == null || status.isEmpty() || ConfirmStatusEnum.UNCONFIRM.getVal().equals(status)) {
                decided = false;
            }
        }
        if (decided) {
            confirm();
        }
    }

    /** The operated bills as rows of id, billno, cfmstatus, creator.id and org.name. */
    protected List<DynamicObject> getMsgBaseDynamicObject() {
        return new ArrayList<>(QueryServiceHelper.query(getEntryType(), "id,billno,cfmstatus,creator.id,org.name",
                new QFilter[]{new QFilter("id", "in", billIds)}));
    }

    /** Whether the operated bills were approved (every one has the approved confirm status). */
    protected boolean getComfirmResult() {
        for (DynamicObject bill : getMsgBaseDynamicObject()) {
            if (!ConfirmStatusEnum.CONFIRM.getVal().equals(bill.getString("cfmstatus"))) {
                return false;
            }
        }
        return true;
    }
}
