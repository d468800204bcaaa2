/* Stand-in for the host platform's business data reader: loads rows of a described entity by id. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static DynamicObject[] load(Object[] pks, IDataEntityType type, Boolean loadReferenceData) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[] {pk}, type);
        return objs == null || objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type, Boolean loadReferenceData) {
        return loadSingle(pk, type);
    }

    /** A row of an entity; the stand-in keeps no stored designs or other bean data, so other types are refused. */
    public static Object read(Object pk, IDataEntityType type, boolean loadReferenceData) {
        if (type instanceof DynamicObjectType) {
            return loadSingle(pk, type);
        }
        throw new UnsupportedOperationException("the host stand-in keeps no stored " + type.getName() + " (" + pk + ")");
    }
}
