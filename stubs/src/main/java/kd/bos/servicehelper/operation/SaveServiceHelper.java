/* Stand-in for the host platform's save service: writes DynamicObjects of entities to H2. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Saves the objects in one transaction and gives them back (new ones now with their ids). */
    public static DynamicObject[] save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required("SaveServiceHelper")) {
            try {
                EntityStore.save(objects);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objects;
    }

    public static Object[] save(IDataEntityType type, Object[] objects) {
        DynamicObject[] objs = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            objs[i] = (DynamicObject) objects[i];
        }
        return save(objs);
    }

    public static void update(DynamicObject object) {
        update(new DynamicObject[] {object});
    }

    /** Updates the stored rows of the objects; an object with no stored row is left unsaved. */
    public static void update(DynamicObject[] objects) {
        List<DynamicObject> stored = new ArrayList<>();
        for (DynamicObject o : objects) {
            Object pk = o == null ? null : o.getPkValue();
            if (pk != null && !EntityStore.queryPks(o.getDataEntityType().getName(),
                new QFilter[] {new QFilter(o.getDataEntityType().getPrimaryKey().getName(), "=", pk)}, null, 1).isEmpty()) {
                stored.add(o);
            }
        }
        save(stored.toArray(new DynamicObject[0]));
    }
}
