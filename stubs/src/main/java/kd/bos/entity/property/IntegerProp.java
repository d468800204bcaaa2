/* Stand-in for the host platform's IntegerProp: a field of an entity. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        propertyType = Integer.class;
        defaultValue = 0;
    }
}
