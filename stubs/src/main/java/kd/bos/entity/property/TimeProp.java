/* Stand-in for the host platform's TimeProp: a field of an entity. */
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    public TimeProp() {
        propertyType = Integer.class;
    }
}
