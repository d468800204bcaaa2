/* Stand-in for the host platform's dynamic object type: the property list of a DynamicObject and its table. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected String dbRouteKey = "workflow";
    protected ISimpleProperty primaryKey;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final java.util.Map<String, DynamicProperty> byName = new java.util.HashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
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

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        if (primaryKey == null) {
            IDataEntityProperty id = byName.get("id");
            if (id instanceof ISimpleProperty) {
                primaryKey = (ISimpleProperty) id;
            }
        }
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public DynamicProperty getProperty(String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty p = byName.get(name);
        return p != null ? p : byName.get(name.toLowerCase());
    }

    public <T extends DynamicProperty> T addProperty(T property) {
        return registerProperty(property);
    }

    public <T extends DynamicProperty> T registerProperty(T property) {
        DynamicProperty old = byName.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
        byName.put(property.getName(), property);
        byName.putIfAbsent(property.getName().toLowerCase(), property);
        if (property instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) property).isPrimaryKey()) {
            primaryKey = (DynamicSimpleProperty) property;
        }
        return property;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        return registerProperty(property);
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
