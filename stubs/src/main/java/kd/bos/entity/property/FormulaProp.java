/* Stand-in for the host platform's FormulaProp: a field of an entity. */
package kd.bos.entity.property;

public class FormulaProp extends FieldProp {
    public FormulaProp() {
        propertyType = String.class;
    }
}
