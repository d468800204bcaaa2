/* Stand-in for the host platform's multi-language text field: kept per language in the entity's _l table. */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private boolean inMainTable;

    public MuliLangTextProp() {
        propertyType = kd.bos.dataentity.entity.ILocaleString.class;
    }

    /** Whether the entity's own table has a column with the text too. */
    public boolean isInMainTable() {
        return inMainTable;
    }

    public void setInMainTable(boolean inMainTable) {
        this.inMainTable = inMainTable;
    }
}
