/* Stand-in for the host platform's NameVersionEntryType: the rows of an entity kept in a table of their own. */
package kd.bos.entity;

public class NameVersionEntryType extends EntryType {
    public NameVersionEntryType() {
    }

    public NameVersionEntryType(String name) {
        super(name);
    }
}
