/* Stand-in for the host platform's IconProp: a field of an entity. */
package kd.bos.entity.property;

public class IconProp extends FieldProp {
    public IconProp() {
        propertyType = String.class;
    }
}
