/* Stand-in for the host platform's log factory: loggers backed by java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps java.util.logging: debug, info, warn and error map to FINE, INFO, WARNING and SEVERE, and
 * formatted calls fill "{}" in order.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String msg, Throwable t) {
            if (logger.isLoggable(level)) {
                logger.logp(level, logger.getName(), null, msg, t);
            }
        }

        private void logf(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable t = null;
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            logger.logp(level, logger.getName(), null, format(format, args), t);
        }

        /** Fills each "{}" with the next argument. */
        private static String format(String format, Object[] args) {
            if (format == null || args == null || args.length == 0) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            // Stops when either the args or the "{}" run out: "a {} b {}" with one arg "x" gives
            // "a x b {}", and spare args are dropped.
            while (i < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[i++]);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }

        public void debug(String msg) {
            log(Level.FINE, msg, null);
        }

        public void debug(String msg, Throwable t) {
            log(Level.FINE, msg, t);
        }

        public void debug(String format, Object... args) {
            logf(Level.FINE, format, args);
        }

        public void info(String msg) {
            log(Level.INFO, msg, null);
        }

        public void info(String format, Object... args) {
            logf(Level.INFO, format, args);
        }

        public void warn(String msg) {
            log(Level.WARNING, msg, null);
        }

        public void warn(String msg, Throwable t) {
            log(Level.WARNING, msg, t);
        }

        public void warn(String format, Object... args) {
            logf(Level.WARNING, format, args);
        }

        public void warn(Throwable t) {
            log(Level.WARNING, String.valueOf(t), t);
        }

        public void error(String msg) {
            log(Level.SEVERE, msg, null);
        }

        public void error(String msg, Throwable t) {
            log(Level.SEVERE, msg, t);
        }

        public void error(String format, Object... args) {
            logf(Level.SEVERE, format, args);
        }

        public void error(Throwable t) {
            log(Level.SEVERE, String.valueOf(t), t);
        }
    }
}
