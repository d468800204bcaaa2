/* Stand-in for the host platform's BooleanProp: a field of an entity. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
        defaultValue = Boolean.FALSE;
    }
}
