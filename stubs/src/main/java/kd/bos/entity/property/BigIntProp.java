/* Stand-in for the host platform's BigIntProp: a field of an entity. */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp() {
        propertyType = Long.class;
        defaultValue = 0L;
    }
}
