// Stand-in for the host platform: logger.
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    void debug(String msg);

    void info(String msg);

    /** Each {} in the message takes the next argument. */
    void info(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable e);
}
