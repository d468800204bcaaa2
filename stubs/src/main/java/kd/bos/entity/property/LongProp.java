/* Stand-in for the host platform's LongProp: a field of an entity. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        propertyType = Long.class;
        defaultValue = 0L;
    }
}
