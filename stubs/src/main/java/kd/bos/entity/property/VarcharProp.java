/* Stand-in for the host platform's VarcharProp: a field of an entity. */
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
    public VarcharProp() {

    }
}
