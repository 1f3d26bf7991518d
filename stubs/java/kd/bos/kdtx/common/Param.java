// Stand-in for the host platform: parameter of a distributed-transaction (eventual consistency) call.
package kd.bos.kdtx.common;

import java.io.Serializable;

public interface Param extends Serializable {
}
