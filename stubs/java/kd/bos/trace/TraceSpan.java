// Stand-in for the host platform: trace span; logs its duration on close when debug logging is on.
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {

    private static final Log log = LogFactory.getLog(TraceSpan.class);
    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        log.debug(name + " " + (System.currentTimeMillis() - start) + "ms");
    }
}
