/* Stand-in for the host platform's business data service: loads whole DynamicObjects of entities from H2. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return ORM.create().newDynamicObject(entity);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        EntityStore.init();
        return EntityStore.load(type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, -1);
    }

    /**
     * fields is never used, so whole objects with all their properties are loaded, where the
     * platform loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = EntityStore.queryPks(entity, filters, orderBy, top);
        return load(pks.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objs = load(new Object[] {pk}, EntityMetadataCache.getDataEntityType(entity));
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        DynamicObject[] objs = load(new Object[] {pk}, type);
        return objs.length == 0 ? null : objs[0];
    }

    /** The object with at most entryLimit rows of each entry, from entryStart. */
    public static DynamicObject loadSingle(Object pk, IDataEntityType type, int entryStart, Integer entryLimit) {
        DynamicObject obj = loadSingle(pk, type);
        if (obj != null && entryLimit != null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (p instanceof kd.bos.dataentity.metadata.ICollectionProperty) {
                    java.util.List<DynamicObject> rows = obj.getDynamicObjectCollection(p.getName());
                    java.util.List<DynamicObject> keep = new java.util.ArrayList<>(
                        rows.subList(Math.min(entryStart, rows.size()), Math.min(rows.size(), entryStart + entryLimit)));
                    rows.clear();
                    rows.addAll(keep);
                }
            }
        }
        return obj;
    }

    /**
     * fields is ignored here too, and the whole object is loaded.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, fields, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, fields, filters, null);
    }

    /**
     * No cache is kept: each call queries H2 again and builds new objects, unlike the platform,
     * which serves them from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        return byPk(load(entity, fields, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(load(pks, EntityMetadataCache.getDataEntityType(entity)));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /**
     * Like the other FromCache methods, this reads H2 on each call, with no cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }
}
