/* Stand-in for the host platform's MulBasedataProp: a field of an entity. */
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
    public MulBasedataProp() {

    }
}
