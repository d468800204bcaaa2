/* Stand-in for the host platform's PictureProp: a field of an entity. */
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp() {
        propertyType = String.class;
    }
}
