/* Stand-in for the host platform's PriceProp: a field of an entity. */
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    public PriceProp() {

    }
}
