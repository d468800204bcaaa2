/* Stand-in for the host platform's transaction scope: commits on close unless marked for rollback. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {
    final TXHandle owner;
    final String name;
    final boolean notSupported;
    Connection connection;
    boolean rollback;
    boolean closed;
    final List<CommitListener> listeners = new ArrayList<>();

    TXHandle(String name, TXHandle owner, boolean notSupported) {
        this.name = name;
        this.owner = owner;
        this.notSupported = notSupported;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        (owner == null ? this : owner).rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(this);
        }
    }
}
