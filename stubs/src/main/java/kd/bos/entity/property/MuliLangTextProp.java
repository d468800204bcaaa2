/* Stand-in for the host platform's multi-language text field: kept per language in the entity's _l table. */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private boolean inMainTable;

    public MuliLangTextProp() {
        propertyType = kd.bos.dataentity.entity.ILocaleString.class;
    }

    /** As on the platform, a multi-language text is never null: an empty one is made and kept when none is set. */
    @Override
    public Object getValue(Object dataEntity) {
        Object v = super.getValue(dataEntity);
        if (v == null) {
            v = new kd.bos.dataentity.entity.OrmLocaleValue();
            ((kd.bos.dataentity.entity.DynamicObject) dataEntity).putRawValue(getName(), v);
        }
        return v;
    }

    /** Whether the entity's own table has a column with the text too. */
    public boolean isInMainTable() {
        return inMainTable;
    }

    public void setInMainTable(boolean inMainTable) {
        this.inMainTable = inMainTable;
    }
}
