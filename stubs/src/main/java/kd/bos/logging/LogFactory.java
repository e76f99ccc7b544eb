// Stand-in for the host platform: loggers print to standard error, warnings and errors only.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            public void info(String msg) {
            }

            public void info(String msg, Object... args) {
            }

            public void warn(String msg) {
                System.err.println("WARN " + name + ": " + msg);
            }

            public void warn(String msg, Throwable t) {
                System.err.println("WARN " + name + ": " + msg + " " + t);
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            public void error(String msg, Throwable t) {
                System.err.println("ERROR " + name + ": " + msg + " " + t);
            }

            public void error(String msg, Object detail) {
                System.err.println("ERROR " + name + ": " + msg + " " + detail);
            }

            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
            }

            public void debug(String msg) {
            }

            // This is a fixed value in this stub, so code guarded by this check never builds its
            // info messages, whereas a real logger answers from its configured level.
            public boolean isInfoEnabled() {
                return false;
            }
        };
    }
}
