/* Stand-in for the host platform's collection property: the rows of an entry, created on first read. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    protected DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object v = obj.getRawValue(name);
        if (v == null) {
            v = new DynamicObjectCollection(itemType, obj);
            obj.putRawValue(name, v);
        }
        return v;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, obj);
        if (value instanceof java.util.Collection) {
            for (Object o : (java.util.Collection<?>) value) {
                rows.add((DynamicObject) o);
            }
        }
        obj.putRawValue(name, rows);
    }
}
