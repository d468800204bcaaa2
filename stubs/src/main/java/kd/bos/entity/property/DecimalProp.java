/* Stand-in for the host platform's decimal field. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private int scale = 10;
    private String controlPropName;

    public DecimalProp() {
        propertyType = java.math.BigDecimal.class;
        defaultValue = java.math.BigDecimal.ZERO;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** The field that sets this one's precision (a currency or unit), if any. */
    public String getControlPropName() {
        return controlPropName;
    }
}
