// Stand-in for the host platform's logger (kd.bos.logging), which is not to be had here.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void debug(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Object msg);

    void error(String msg, Throwable e);
}
