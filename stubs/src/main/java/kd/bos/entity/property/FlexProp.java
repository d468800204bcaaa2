/* Stand-in for the host platform's FlexProp: a field of an entity. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp() {

    }
}
