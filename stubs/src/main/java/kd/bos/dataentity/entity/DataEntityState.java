/* Stand-in for the host platform's state of a data entity: loaded from the database or new, changed or not. */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    private boolean dirty = true;

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
