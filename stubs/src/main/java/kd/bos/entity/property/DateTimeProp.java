/* Stand-in for the host platform's date-time field. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private int regionType;

    public DateTimeProp() {
        propertyType = java.util.Date.class;
    }

    public int getRegionType() {
        return regionType;
    }
}
