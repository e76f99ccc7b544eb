// Stand-in for the host platform: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        super(code == null ? null : kd.bos.dataentity.resource.ResManager.loadKDString(code.getMessage(), "", "", args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? null : kd.bos.dataentity.resource.ResManager.loadKDString(code.getMessage(), "", "", args), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
