// Stand-in for the host platform: request context. Tenant, user and org come from system properties
// kd.tenant, kd.user, kd.org (defaults: demo, 1, 1).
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
