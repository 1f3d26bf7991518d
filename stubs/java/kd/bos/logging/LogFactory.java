// Stand-in for the host platform: logging to stderr. Debug lines only with -Dkd.log.debug=true.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        final String name = clazz.getSimpleName();
        return new Log() {
            public boolean isDebugEnabled() {
                return Boolean.getBoolean("kd.log.debug");
            }

            public void debug(String msg) {
                if (isDebugEnabled()) {
                    print("DEBUG", msg, null);
                }
            }

            public void info(String msg) {
                print("INFO", msg, null);
            }

            public void info(String format, Object... args) {
                StringBuilder msg = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = format.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    msg.append(format, from, at).append(arg);
                    from = at + 2;
                }
                print("INFO", msg.append(format.substring(from)).toString(), null);
            }

            public void error(String msg) {
                print("ERROR", msg, null);
            }

            public void error(String msg, Throwable e) {
                print("ERROR", msg, e);
            }

            private void print(String level, String msg, Throwable e) {
                System.err.println("[" + level + "] " + name + " - " + msg);
                if (e != null) {
                    e.printStackTrace(System.err);
                }
            }
        };
    }
}
