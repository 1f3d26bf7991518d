// Stand-in for the host platform: transactions on the store. requiresNew always opens a transaction
// on a connection of its own (the open one is suspended until it ends); required joins the open one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle cur = OPEN.get().peek();
        return cur == null ? requiresNew() : new TXHandle(cur);
    }

    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(null);
        OPEN.get().push(h);
        return h;
    }

    /**
     * The name is ignored: this stub opens the same unnamed transaction as requiresNew(), while
     * the platform's overload gives the new transaction that name.
     */
    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static boolean inTX() {
        return !OPEN.get().isEmpty();
    }

    /** Runs the listener when the open transaction ends; outside one, onCommitted runs at once. */
    public static void addCommitListener(ICommitListener listener) {
        TXHandle cur = OPEN.get().peek();
        if (cur == null) {
            listener.onCommitted();
        } else {
            cur.listeners.add(listener);
        }
    }

    /** The open transaction's connection, or null. */
    public static Connection currentConnection() {
        TXHandle cur = OPEN.get().peek();
        return cur == null ? null : cur.connection;
    }

    static void end(TXHandle h) {
        OPEN.get().remove(h);
    }
}
