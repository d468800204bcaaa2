/* Stand-in for the host platform's query service: plain rows of entity fields from H2. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return EntityStore.queryPlain(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.queryPlain(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.queryPlain(entity, fields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        // algoKey is ignored in this stub, unlike the platform's helper, which hands it on to the
        // query it runs.
        return EntityStore.queryPlain(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection c = EntityStore.queryPlain(entity, fields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return ORM.create().queryDataSet(algoKey, entity, fields, filters, orderBy);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return ORM.create().queryDataSet(algoKey, entity, fields, filters, orderBy, top);
    }

    public static boolean exists(String entity, Object pk) {
        String pkName = EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getName();
        return exists(entity, new QFilter[] {new QFilter(pkName, "=", pk)});
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.queryPks(entity, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return EntityStore.queryPks(entity, filters, orderBy, top);
    }
}
