// Stand-in for the host platform's logger factory: a Log over java.util.logging with "{}" arguments.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args);
            }

            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            public void debug(String msg, Object... args) {
                log(Level.FINE, msg, args);
            }

            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args);
            }

            public void error(Object msg) {
                log(Level.SEVERE, String.valueOf(msg), msg instanceof Throwable ? new Object[] {msg} : new Object[0]);
            }

            public void error(String msg, Throwable e) {
                log(Level.SEVERE, msg, e);
            }

            private void log(Level level, String msg, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable thrown = null;
                StringBuilder text = new StringBuilder();
                int from = 0;
                int used = 0;
                String template = String.valueOf(msg);
                int at;
                while (used < args.length && (at = template.indexOf("{}", from)) >= 0) {
                    text.append(template, from, at).append(args[used++]);
                    from = at + 2;
                }
                text.append(template.substring(from));
                if (used < args.length && args[args.length - 1] instanceof Throwable) {
                    thrown = (Throwable) args[args.length - 1];
                }
                logger.log(level, text.toString(), thrown);
            }
        };
    }
}
