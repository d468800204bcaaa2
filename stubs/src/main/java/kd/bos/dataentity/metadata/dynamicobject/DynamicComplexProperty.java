/* Stand-in for the host platform's reference property: holds a nested DynamicObject, its id in <name>_id. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    /** Loads a referenced object by type and id; set by the data layer. */
    public static BiFunction<IDataEntityType, Object, DynamicObject> loader;

    protected IDataEntityType complexType;
    protected String refIdPropName;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, IDataEntityType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
        this.refIdPropName = name + "_id";
    }

    @Override
    public IDataEntityType getComplexType() {
        return complexType;
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object v = obj.getRawValue(name);
        if (v == null && refIdPropName != null && loader != null && getComplexType() != null) {
            Object id = obj.getRawValue(refIdPropName);
            if (id != null && !"".equals(id) && !Long.valueOf(0L).equals(id) && !"0".equals(id.toString())) {
                v = loader.apply(getComplexType(), id);
                if (v != null) {
                    obj.putRawValue(name, v);
                }
            }
        }
        return v;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (value instanceof DynamicObject || value == null) {
            obj.putRawValue(name, value);
            if (refIdPropName != null) {
                obj.putRawValue(refIdPropName, value == null ? null : ((DynamicObject) value).getPkValue());
            }
        } else {
            obj.putRawValue(name, null);
            if (refIdPropName != null) {
                obj.putRawValue(refIdPropName, value);
            }
        }
    }
}
