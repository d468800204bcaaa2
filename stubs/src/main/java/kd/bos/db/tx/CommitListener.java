/* Stand-in for the host platform's listener told when a transaction ends. */
package kd.bos.db.tx;

public interface CommitListener {
    void onEnded(boolean rollbacked);
}
