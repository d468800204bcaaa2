/* Stand-in for the host platform's logger: writes to java.util.logging. */
package kd.bos.logging;

/**
 * Logging calls at four levels in plain and formatted forms.
 */
public interface Log {
    void debug(String msg);

    void debug(String msg, Throwable t);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(String format, Object... args);

    void warn(Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);
}
