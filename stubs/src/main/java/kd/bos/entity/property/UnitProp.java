/* Stand-in for the host platform's UnitProp: a field of an entity. */
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
    public UnitProp() {

    }
}
