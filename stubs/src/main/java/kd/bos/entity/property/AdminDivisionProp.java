/* Stand-in for the host platform's AdminDivisionProp: a field of an entity. */
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
    public AdminDivisionProp() {
        propertyType = Long.class;
    }
}
