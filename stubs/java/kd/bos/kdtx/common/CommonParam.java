// Stand-in for the host platform: general map parameter of a distributed-transaction call.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> implements Param {

    private static final long serialVersionUID = 1L;
}
