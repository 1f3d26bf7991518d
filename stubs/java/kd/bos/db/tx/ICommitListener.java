// Stand-in for the host platform: told when the transaction it was registered in ends.
package kd.bos.db.tx;

public interface ICommitListener {

    default void onCommitted() {
    }

    default void onRollbacked() {
    }
}
