/* Stand-in for the host platform's ComboProp: a field of an entity. */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    private final java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    public ComboProp() {
        propertyType = String.class;
    }

    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }
}
