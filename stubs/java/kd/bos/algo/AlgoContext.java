// Stand-in for the host platform: scope of DataSet work; closing it ends the scope.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
