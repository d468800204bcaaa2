/* Stand-in for the host platform's ComboProp: a field of an entity. */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
        propertyType = String.class;
    }
}
