/* Stand-in for the host platform's ORM: queries entities by property paths and QFilters on H2. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries by passing the entity, fields, filters, order, start and row cap to
 * EntityStore.select, then turning the rows into a DynamicObjectCollection or a DataSet; count
 * sizes the matching primary keys, insert saves through EntityStore and returns the primary keys,
 * and ids come from ID whatever entity is named. The constructor and newDynamicObject call
 * EntityStore.init before the store is used.
 */
public class ORM {
    private final ORMHint hint = new ORMHint();

    protected ORM() {
        EntityStore.init();
    }

    public static ORM create() {
        return new ORM();
    }

    public ORMHint hint() {
        return hint;
    }

    public DynamicObject newDynamicObject(String entity) {
        EntityStore.init();
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    /** A multi-language field of the entity comes back as its texts (ILocaleString), as the platform's ORM answers it. */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.toCollection(entity, EntityStore.select(entity, fields, filters, orderBy, 0, top, true));
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection c = query(entity, fields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, fields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.toDataSet(EntityStore.select(entity, fields, filters, orderBy, 0, top, false));
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int start, int limit) {
        return EntityStore.toDataSet(EntityStore.select(entity, fields, filters, orderBy, start, limit, false));
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return EntityStore.queryPks(entity, filters, null, -1).size();
    }

    public int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, filters);
    }

    public long genLongId(String entityOrTable) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityOrTable, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }

    public String[] genStringIds(String entityOrTable, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genStringId();
        }
        return ids;
    }

    /** Inserts (or updates) the objects of their entities. */
    public Object[] insert(List<DynamicObject> objects) {
        EntityStore.save(objects.toArray(new DynamicObject[0]));
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : objects) {
            pks.add(o.getPkValue());
        }
        return pks.toArray();
    }

    /** The rows from start (at most limit of them, all when limit is negative) as plain objects. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
        return toPlainDynamicObjectCollection(ds.limit(start, limit));
    }

    /** The rows of a data set as objects whose properties are the data set's fields. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        DynamicObjectType t = new DynamicObjectType("PlainObject");
        for (String name : meta.getFieldNames()) {
            if (t.getProperty(name) == null) {
                t.registerSimpleProperty(new DynamicSimpleProperty(name, Object.class, null, "id".equalsIgnoreCase(name)));
            }
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(t, null);
        while (ds.hasNext()) {
            Row r = ds.next();
            DynamicObject o = new DynamicObject(t);
            String[] names = meta.getFieldNames();
            for (int i = 0; i < names.length; i++) {
                o.putRawValue(t.getProperty(names[i]).getName(), r.get(i));
            }
            coll.add(o);
        }
        return coll;
    }
}
