// Stand-in for the host platform: base of scheduled tasks; the scheduler calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;
}
