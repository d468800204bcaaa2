/* Stand-in for the host platform's transactions: per thread, on a connection of the embedded database. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import kd.bos.db.HostDatabase;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return required("required");
    }

    public static TXHandle required(String name) {
        TXHandle top = STACK.get().peek();
        if (top != null && !top.notSupported) {
            return push(new TXHandle(name, top.owner == null ? top : top.owner, false));
        }
        return push(new TXHandle(name, null, false));
    }

    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return push(new TXHandle(name, null, false));
    }

    public static TXHandle notSupported() {
        return notSupported("notSupported");
    }

    public static TXHandle notSupported(String name) {
        return push(new TXHandle(name, null, true));
    }

    private static TXHandle push(TXHandle h) {
        STACK.get().push(h);
        return h;
    }

    /** The connection of the running transaction, or null when none runs on this thread. */
    public static Connection currentConnection() throws SQLException {
        TXHandle top = STACK.get().peek();
        if (top == null || top.notSupported) {
            return null;
        }
        TXHandle owner = top.owner == null ? top : top.owner;
        if (owner.connection == null) {
            owner.connection = HostDatabase.borrow();
            owner.connection.setAutoCommit(false);
        }
        return owner.connection;
    }

    public static void addCommitListener(CommitListener listener) {
        TXHandle top = STACK.get().peek();
        if (top == null || top.notSupported) {
            listener.onEnded(false);
            return;
        }
        (top.owner == null ? top : top.owner).listeners.add(listener);
    }

    static void end(TXHandle h) {
        Deque<TXHandle> stack = STACK.get();
        stack.remove(h);
        if (h.owner != null || h.notSupported) {
            return;
        }
        boolean rolledBack = h.rollback;
        Connection c = h.connection;
        h.connection = null;
        if (c != null) {
            try {
                if (rolledBack) {
                    c.rollback();
                } else {
                    c.commit();
                }
            } catch (SQLException e) {
                rolledBack = true;
                try {
                    c.rollback();
                } catch (SQLException ignored) {
                    // the connection is gone; nothing left to undo
                }
                if (h.listeners.isEmpty()) {
                    throw new IllegalStateException(e);
                }
            } finally {
                HostDatabase.giveBack(c);
            }
        }
        for (CommitListener l : new ArrayList<>(h.listeners)) {
            l.onEnded(rolledBack);
        }
    }
}
