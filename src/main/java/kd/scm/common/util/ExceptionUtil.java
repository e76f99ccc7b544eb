package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Turns exceptions and operation errors into text for logs and messages.
 */
public class ExceptionUtil {

    /** The stack trace of an exception as text. */
    public static String getStackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** The messages of an operation's errors and validation failures, one a line. */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringBuilder out = new StringBuilder();
        // A null list gives empty text, which CommonUtil.check then replaces with the result's
        // message.
        if (infos != null) {
            for (IOperateInfo info : infos) {
                // A newline goes only between messages, with none at the end.
                if (out.length() > 0) {
                    out.append('\n');
                }
                out.append(info.getMessage());
            }
        }
        return out.toString();
    }
}
