// Stand-in for the host platform: a row of an import is about to be taken; a cancel skips it with a message.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private String cancelMessage;
    private boolean fireAfterImportData = true;
    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    /** A message for a row (entry row index) of the import. */
    public void addCancelMessage(int level, int row, String msg) {
        cancelMessages.add(msg);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fire) {
        this.fireAfterImportData = fire;
    }
}
