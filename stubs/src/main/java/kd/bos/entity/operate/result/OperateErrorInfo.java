// Stand-in for the host platform: an operation error on one record.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final String message;
    private final Object pkValue;

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getTitle() {
        return "";
    }

    public String toString() {
        return message;
    }
}
