// Stand-in for the host platform: request context. The tenant id comes from the system property
// kd.tenant (default: demo).
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getTenantId() {
        return System.getProperty("kd.tenant", "demo");
    }
}
