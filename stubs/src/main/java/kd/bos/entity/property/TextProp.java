/* Stand-in for the host platform's TextProp: a field of an entity. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        propertyType = String.class;
    }
}
