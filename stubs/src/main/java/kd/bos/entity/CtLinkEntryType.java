/* Stand-in for the host platform's CtLinkEntryType: the rows of an entity kept in a table of their own. */
package kd.bos.entity;

public class CtLinkEntryType extends EntryType {
    public CtLinkEntryType() {
    }

    public CtLinkEntryType(String name) {
        super(name);
    }
}
