/* Stand-in for the host platform's entity type: a DynamicObjectType read from the entity metadata. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    /** The column of an entry table that holds the id of its parent row. */
    protected String parentColumn;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            map.put(p.getName(), p);
        }
        return map;
    }
}
