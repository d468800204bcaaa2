/* Stand-in for the host platform's AmountProp: a field of an entity. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public AmountProp() {

    }
}
