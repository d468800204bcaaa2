/* Stand-in for the host platform's LinkEntryType: the rows of an entity kept in a table of their own. */
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }
}
