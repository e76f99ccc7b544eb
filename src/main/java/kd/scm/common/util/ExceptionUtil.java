package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for logs and messages.
 */
public class ExceptionUtil {

    /** The stack trace of an exception as text. */
    public static String getStackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
