/* Stand-in for the host platform's delete service: removes entity rows (with entries and languages) from H2. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, filters);
    }

    public static int delete(String entity, QFilter[] filters, int maxCount) {
        return EntityStore.delete(entity, filters);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        EntityStore.delete(type.getName(), pks);
    }
}
