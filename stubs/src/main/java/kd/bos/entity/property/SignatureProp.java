/* Stand-in for the host platform's SignatureProp: a field of an entity. */
package kd.bos.entity.property;

public class SignatureProp extends FieldProp {
    public SignatureProp() {
        propertyType = String.class;
    }
}
