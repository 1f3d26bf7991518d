// Stand-in for the host platform: business metrics service; writes the metric to the log.
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizMetricsServiceHelper {

    private static final Log log = LogFactory.getLog(BizMetricsServiceHelper.class);

    public static void record(String app, String metric, String group, Date time, Map<String, String> tags, double value) {
        log.info("metric " + app + "/" + group + "/" + metric + " " + tags + " = " + value + " at " + time);
    }
}
