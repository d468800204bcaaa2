/* Stand-in for the host platform's dynamic property: a named slot of a DynamicObject, mapped to a column. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected String alias;
    protected Class<?> propertyType = Object.class;
    protected Object defaultValue;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected int ordinal = -1;
    protected boolean dbIgnore;
    protected String tableName;
    /** Whether a workflow may change the field's value (IFieldHandle of the entity's fields): "workflowModifiable" of the metadata. */
    protected boolean workflowModifiable = true;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The side table that holds the column (keyed by the row's id), or null for the entity's own table. */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isWorkflowModifiable() {
        return workflowModifiable;
    }

    public void setWorkflowModifiable(boolean workflowModifiable) {
        this.workflowModifiable = workflowModifiable;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object v = obj.getRawValue(name);
        return v == null && !obj.hasRawValue(name) ? defaultValue : v;
    }

    /** Sets the value, brought to the property's type where it plainly converts; null sets the property's default. */
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        obj.putRawValue(name, DynamicObject.convert(value == null ? defaultValue : value, propertyType, obj.getRawValue(name)));
    }

    @Override
    public String toString() {
        return name;
    }
}
