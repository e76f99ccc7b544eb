// Stand-in for the host platform: the outcome of an operation: the ids done and the errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private String message;
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> ids) {
        successPkIds.clear();
        successPkIds.addAll(ids);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }

    public String getMessage() {
        if (message == null && !errors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo e : errors) {
                sb.append(sb.length() > 0 ? "\n" : "").append(e.getMessage());
            }
            return sb.toString();
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
