// Stand-in for the host platform: tracer.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String spanName, String operation) {
        return new TraceSpan(spanName + "/" + operation);
    }
}
