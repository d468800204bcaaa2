/* Stand-in for the host platform's AttachmentProp: a field of an entity. */
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp() {

    }
}
