/* Stand-in for the host platform's deep copy of DynamicObjects (entries copied, references shared). */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        ISimpleProperty pk = src.getDataEntityType().getPrimaryKey();
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            Object v = src.getRawValue(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        rows.add((DynamicObject) clone(row));
                    }
                }
            } else if (p instanceof DynamicComplexProperty || !onlyDbProperty || !p.isDbIgnore()) {
                if (v instanceof LocaleString) {
                    v = LocaleString.fromMap((LocaleString) v);
                }
                copy.putRawValue(p.getName(), clearPrimaryKeyValue && p == pk ? null : v);
            }
        }
        return copy;
    }
}
