/* Stand-in for the host platform's EntryType: the rows of an entity kept in a table of their own. */
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
