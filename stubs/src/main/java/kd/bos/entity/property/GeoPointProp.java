/* Stand-in for the host platform's GeoPointProp: a field of an entity. */
package kd.bos.entity.property;

public class GeoPointProp extends FieldProp {
    public GeoPointProp() {
        propertyType = String.class;
    }
}
