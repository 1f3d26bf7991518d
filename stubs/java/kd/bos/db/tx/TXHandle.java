// Stand-in for the host platform: handle of a transaction. close() commits, or rolls back when
// markRollback() was called (a joined handle marks the transaction it joined), then runs the
// commit listeners.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.HostStore;

public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    final Connection connection;
    final List<ICommitListener> listeners = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle joined) {
        this.owner = joined;
        this.connection = joined == null ? HostStore.acquire() : joined.connection;
    }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (closed || owner != null) {
            closed = true;
            return;
        }
        closed = true;
        TX.end(this);
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            rollback = true;
            try {
                connection.rollback();
            } catch (SQLException ignored) {
                // the commit's error is the one reported
            }
            throw new IllegalStateException("Commit failed: " + e.getMessage(), e);
        } finally {
            HostStore.release(connection);
            for (ICommitListener l : listeners) {
                if (rollback) {
                    l.onRollbacked();
                } else {
                    l.onCommitted();
                }
            }
        }
    }
}
