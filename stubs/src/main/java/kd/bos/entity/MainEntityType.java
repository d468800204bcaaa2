/* Stand-in for the host platform's main entity type: an entity with its entries, app and main organisation. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class MainEntityType extends EntityType {
    protected String appId;
    protected String mainOrg;
    protected final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();
    private final PermissionControlType permissionControlType = new PermissionControlType();

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }

    /** This entity and all its entries (and their sub-entries), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        collect(this, map);
        return map;
    }

    private static void collect(EntityType type, Map<String, EntityType> map) {
        map.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() instanceof EntryType) {
                collect((EntityType) ((ICollectionProperty) p).getItemType(), map);
            }
        }
    }

    /** The fields of this entity and of all its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof ICollectionProperty) || !(((ICollectionProperty) p).getItemType() instanceof EntryType)) {
                    map.putIfAbsent(p.getName(), p);
                }
            }
        }
        return map;
    }

    /** A property of this entity or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            EntityType entry = getAllEntities().get(name.substring(0, dot));
            if (entry != null) {
                return entry.getProperty(name.substring(dot + 1));
            }
        }
        return getAllFields().get(name);
    }
}
