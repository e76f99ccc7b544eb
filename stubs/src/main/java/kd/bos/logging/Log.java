// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String msg, Object detail);

    void error(Throwable t);

    void debug(String msg);

    boolean isInfoEnabled();
}
