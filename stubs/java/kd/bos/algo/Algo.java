// Stand-in for the host platform: entry to DataSet work.
package kd.bos.algo;

public class Algo {

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
