/* Stand-in for the host platform's SubEntryType: the rows of an entity kept in a table of their own. */
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
