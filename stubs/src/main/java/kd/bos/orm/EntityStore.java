/* Stand-in for the host platform's ORM store: loads, queries, saves and deletes DynamicObjects of entities in H2. */
package kd.bos.orm;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    static {
        DynamicComplexProperty.loader = EntityStore::loadOne;
    }

    private EntityStore() {
    }

    /** Makes sure references load lazily through the store. */
    public static void init() {
        // the static block above does the work
    }

    /** The result of a plain query: field names, the properties they end in, rows. */
    static final class Plain {
        final String[] names;
        final DynamicProperty[] props;
        final List<Object[]> rows;
        final int pkIndex;

        Plain(String[] names, DynamicProperty[] props, List<Object[]> rows, int pkIndex) {
            this.names = names;
            this.props = props;
            this.rows = rows;
            this.pkIndex = pkIndex;
        }
    }

    /** Runs a plain query of selected fields (paths, "path as alias" or expressions) of an entity. */
    static Plain select(String entity, String fields, QFilter[] filters, String orderBy, int start, int top, boolean multiLang) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        EntityQuery q = new EntityQuery(type);
        List<String> items = EntityQuery.split(fields == null || fields.trim().isEmpty() ? "id" : fields);
        List<String> names = new ArrayList<>();
        List<DynamicProperty> props = new ArrayList<>();
        StringBuilder sel = new StringBuilder();
        for (String item : items) {
            String expr = item;
            String name = item;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^(.*?\\S)\\s+(?:as\\s+)?([A-Za-z_][A-Za-z0-9_]*)$").matcher(item);
            if (m.matches() && !m.group(1).trim().endsWith(".") && !m.group(1).matches("(?i).*\\b(desc|asc)$")) {
                expr = m.group(1).trim();
                name = m.group(2);
            }
            DynamicProperty p = null;
            String sql;
            if (expr.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                EntityQuery.Col c = q.resolve(expr);
                p = c.prop;
                sql = c.sql;
            } else {
                sql = q.expression(expr);
            }
            sel.append(sel.length() == 0 ? "" : ", ").append(sql);
            names.add(name);
            props.add(p);
        }
        int pkIndex = -1;
        if (multiLang) {
            pkIndex = names.size();
            sel.append(", T0.").append(EntityQuery.pkColumn(type));
        }
        List<Object> whereParams = new ArrayList<>();
        String where = q.where(filters, whereParams);
        String order = q.orderBy(orderBy);
        String sql = "SELECT " + sel + q.from() + where + order;
        List<Object> params = new ArrayList<>(q.joinParams());
        params.addAll(whereParams);
        if (top > 0 || start > 0) {
            sql += (order.isEmpty() ? " ORDER BY 1" : "") + " OFFSET ? ROWS" + (top > 0 ? " FETCH NEXT ? ROWS ONLY" : "");
            params.add(Math.max(start, 0));
            if (top > 0) {
                params.add(top);
            }
        }
        int n = names.size();
        List<Object[]> rows = DB.query(null, sql, params.toArray(), rs -> {
            List<Object[]> list = new ArrayList<>();
            int cols = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] r = new Object[cols];
                for (int i = 0; i < cols; i++) {
                    r[i] = i < n ? fromDb(ListDataSet.plain(rs.getObject(i + 1)), props.get(i)) : rs.getObject(i + 1);
                }
                list.add(r);
            }
            return list;
        });
        if (multiLang) {
            multiLangValues(type, names, props, rows, pkIndex);
        }
        return new Plain(names.toArray(new String[0]), props.toArray(new DynamicProperty[0]), rows, pkIndex);
    }

    /** Replaces root-level multi-language texts by all their languages. */
    private static void multiLangValues(MainEntityType type, List<String> names, List<DynamicProperty> props, List<Object[]> rows, int pkIndex) {
        List<Object> ids = new ArrayList<>();
        for (Object[] r : rows) {
            ids.add(r[pkIndex]);
        }
        for (int i = 0; i < props.size(); i++) {
            DynamicProperty p = props.get(i);
            if (p instanceof MuliLangTextProp && p.getParent() == type) {
                Map<Object, LocaleString> texts = localeTexts(type, p, ids);
                for (Object[] r : rows) {
                    OrmLocaleValue v = new OrmLocaleValue();
                    LocaleString t = texts.get(r[pkIndex]);
                    if (t != null) {
                        v.putAll(t);
                    } else if (r[i] != null && !"".equals(r[i])) {
                        v.put(LocaleString.DEFAULT_LANG, r[i].toString());
                    }
                    r[i] = v;
                }
            }
        }
    }

    private static Map<Object, LocaleString> localeTexts(EntityType type, DynamicProperty p, List<Object> ids) {
        Map<Object, LocaleString> map = new HashMap<>();
        String pk = EntityQuery.pkColumn(type);
        for (List<Object> chunk : chunks(ids)) {
            String sql = "SELECT " + pk + ", flocaleid, " + p.getAlias() + " FROM " + type.getAlias() + "_l WHERE "
                + pk + " IN (" + marks(chunk.size()) + ")";
            DB.query(null, sql, chunk.toArray(), rs -> {
                while (rs.next()) {
                    // a language whose row holds no text for this property has no text in it
                    LocaleString texts = map.computeIfAbsent(rs.getObject(1), k -> new OrmLocaleValue());
                    if (rs.getString(3) != null) {
                        texts.put(rs.getString(2), rs.getString(3));
                    }
                }
                return null;
            });
        }
        return map;
    }

    static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    static List<List<Object>> chunks(Collection<?> ids) {
        List<List<Object>> out = new ArrayList<>();
        List<Object> cur = new ArrayList<>();
        for (Object id : ids) {
            cur.add(id);
            if (cur.size() == 500) {
                out.add(cur);
                cur = new ArrayList<>();
            }
        }
        if (!cur.isEmpty()) {
            out.add(cur);
        }
        return out;
    }

    /** A column value as the property holds it. */
    static Object fromDb(Object v, IDataEntityProperty p) {
        if (p == null || v == null) {
            return v;
        }
        Class<?> t = p.getPropertyType();
        if (t == Boolean.class) {
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (t == Long.class && v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (t == Integer.class && v instanceof Number) {
            return ((Number) v).intValue();
        }
        if ((t == String.class || p instanceof MuliLangTextProp) && " ".equals(v)) {
            return "";
        }
        if (t == String.class && v instanceof Number && p.getName().endsWith("_id")) {
            return v.toString();
        }
        return v;
    }

    /** Plain rows of the selected fields, a multi-language field as its text (the query service's answer). */
    public static DynamicObjectCollection queryPlain(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return toCollection(entity, select(entity, fields, filters, orderBy, 0, top, false));
    }

    /** A plain query as a collection of objects of a type made of the selected names. */
    static DynamicObjectCollection toCollection(String entity, Plain plain) {
        DynamicObjectType t = new DynamicObjectType(entity);
        for (int i = 0; i < plain.names.length; i++) {
            DynamicProperty p = plain.props[i];
            Class<?> c = p == null ? Object.class : (plain.pkIndex >= 0 && p instanceof MuliLangTextProp ? ILocaleString.class : p.getPropertyType());
            DynamicSimpleProperty sp = new DynamicSimpleProperty(plain.names[i], c, null, "id".equalsIgnoreCase(plain.names[i]));
            sp.setAlias(p == null ? null : p.getAlias());
            if (t.getProperty(plain.names[i]) == null) {
                t.registerSimpleProperty(sp);
            }
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(t, null);
        for (Object[] r : plain.rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < plain.names.length; i++) {
                o.putRawValue(plain.names[i], r[i]);
            }
            o.getDataEntityState().setFromDatabase(true);
            o.getDataEntityState().setDirty(false);
            coll.add(o);
        }
        return coll;
    }

    static ListDataSet toDataSet(Plain plain) {
        Field[] fields = new Field[plain.names.length];
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(plain.names[i], sqlType(plain.props[i], plain.rows, i));
        }
        for (Object[] r : plain.rows) {
            rows.add(Arrays.copyOf(r, fields.length));
        }
        return new ListDataSet(new RowMeta(fields), rows);
    }

    private static int sqlType(IDataEntityProperty p, List<Object[]> rows, int i) {
        Class<?> c = p != null ? p.getPropertyType() : null;
        if (c == null || c == Object.class) {
            for (Object[] r : rows) {
                if (r[i] != null) {
                    c = r[i].getClass();
                    break;
                }
            }
        }
        if (c == Long.class) {
            return java.sql.Types.BIGINT;
        }
        if (c == Integer.class) {
            return java.sql.Types.INTEGER;
        }
        if (c != null && Number.class.isAssignableFrom(c)) {
            return java.sql.Types.DECIMAL;
        }
        if (c != null && java.util.Date.class.isAssignableFrom(c)) {
            return java.sql.Types.TIMESTAMP;
        }
        if (c == Boolean.class) {
            return java.sql.Types.BOOLEAN;
        }
        return java.sql.Types.VARCHAR;
    }

    /** The primary keys of the entity rows that pass the filters, in order, each once. */
    public static List<Object> queryPks(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        EntityQuery q = new EntityQuery(type);
        List<Object> whereParams = new ArrayList<>();
        String where = q.where(filters, whereParams);
        String order = q.orderBy(orderBy);
        String sql = "SELECT T0." + EntityQuery.pkColumn(type) + q.from() + where + order;
        List<Object> params = new ArrayList<>(q.joinParams());
        params.addAll(whereParams);
        LinkedHashSet<Object> ids = DB.query(null, sql, params.toArray(), rs -> {
            LinkedHashSet<Object> set = new LinkedHashSet<>();
            while (rs.next() && (top <= 0 || set.size() < top)) {
                set.add(rs.getObject(1));
            }
            return set;
        });
        return new ArrayList<>(ids);
    }

    /** Full objects (entries and all languages) of the entity by primary key, in the order of the keys. */
    public static List<DynamicObject> load(IDataEntityType type, Collection<?> pks) {
        EntityType t = (EntityType) (type instanceof MainEntityType ? type : EntityMetadataCache.getDataEntityType(type.getName()));
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            if (pk != null) {
                keys.add(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
            }
        }
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject o : readRows(t, EntityQuery.pkColumn(t), keys, null)) {
            byPk.put(o.getPkValue(), o);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object k : keys) {
            DynamicObject o = byPk.get(k);
            if (o == null) {
                for (Map.Entry<Object, DynamicObject> e : byPk.entrySet()) {
                    if (String.valueOf(e.getKey()).equals(String.valueOf(k))) {
                        o = e.getValue();
                    }
                }
            }
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    static DynamicObject loadOne(IDataEntityType type, Object pk) {
        List<DynamicObject> list = load(type, java.util.Collections.singletonList(pk));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Rows of the table of t whose column matches one of the keys, with their entries and languages. */
    private static List<DynamicObject> readRows(EntityType t, String column, List<Object> keys, Map<DynamicObject, Object> parentIds) {
        List<DynamicObject> out = new ArrayList<>();
        if (keys.isEmpty()) {
            return out;
        }
        Map<DynamicObject, Object> parents = new java.util.IdentityHashMap<>();
        String order = t.getProperty("seq") != null ? " ORDER BY " + t.getProperty("seq").getAlias() + ", " + EntityQuery.pkColumn(t)
            : " ORDER BY " + EntityQuery.pkColumn(t);
        for (List<Object> chunk : chunks(keys)) {
            String sql = "SELECT * FROM " + t.getAlias() + " WHERE " + column + " IN (" + marks(chunk.size()) + ")" + order;
            out.addAll(DB.query(null, sql, chunk.toArray(), rs -> {
                List<DynamicObject> list = new ArrayList<>();
                Map<String, Integer> cols = labels(rs);
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(t);
                    fill(o, t, null, rs, cols);
                    if (t.getParentColumn() != null && cols.containsKey(t.getParentColumn().toLowerCase())) {
                        parents.put(o, rs.getObject(cols.get(t.getParentColumn().toLowerCase())));
                    }
                    list.add(o);
                }
                return list;
            }));
        }
        List<Object> ids = new ArrayList<>();
        Map<Object, DynamicObject> byPk = new HashMap<>();
        for (DynamicObject o : out) {
            ids.add(o.getPkValue());
            byPk.put(o.getPkValue(), o);
            o.getDataEntityState().setFromDatabase(true);
            o.getDataEntityState().setDirty(false);
        }
        for (String side : sideTables(t)) {
            for (List<Object> chunk : chunks(ids)) {
                DB.query(null, "SELECT * FROM " + side + " WHERE " + EntityQuery.pkColumn(t) + " IN (" + marks(chunk.size()) + ")", chunk.toArray(), rs -> {
                    Map<String, Integer> cols = labels(rs);
                    while (rs.next()) {
                        DynamicObject o = byPk.get(rs.getObject(cols.get(EntityQuery.pkColumn(t).toLowerCase())));
                        if (o != null) {
                            fill(o, t, side, rs, cols);
                        }
                    }
                    return null;
                });
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MuliLangTextProp) {
                for (DynamicObject o : out) {
                    if (o.getRawValue(p.getName()) == null) {
                        o.putRawValue(p.getName(), new OrmLocaleValue());
                    }
                }
                for (Map.Entry<Object, LocaleString> e : localeTexts(t, (DynamicProperty) p, ids).entrySet()) {
                    DynamicObject o = byPk.get(e.getKey());
                    if (o != null) {
                        ((LocaleString) o.getRawValue(p.getName())).putAll(e.getValue());
                    }
                }
            } else if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                EntityType e = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                for (DynamicObject o : out) {
                    o.putRawValue(p.getName(), new DynamicObjectCollection(e, o));
                }
                if (e.getParentColumn() == null) {
                    continue;
                }
                Map<DynamicObject, Object> rowParents = new java.util.IdentityHashMap<>();
                for (DynamicObject row : readRows(e, e.getParentColumn(), ids, rowParents)) {
                    Object parentId = rowParents.get(row);
                    DynamicObject parent = byPk.get(parentId);
                    if (parent != null) {
                        ((DynamicObjectCollection) parent.getRawValue(p.getName())).add(row);
                    }
                }
            }
        }
        if (parentIds != null) {
            parentIds.putAll(parents);
        }
        return out;
    }

    private static Map<String, Integer> labels(ResultSet rs) throws java.sql.SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Integer> cols = new HashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            cols.put(md.getColumnLabel(i).toLowerCase(), i);
        }
        return cols;
    }

    /** Sets the properties stored in the given table (null: the entity's own) from the current row. */
    private static void fill(DynamicObject o, EntityType t, String table, ResultSet rs, Map<String, Integer> cols) throws java.sql.SQLException {
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            // a multi-language text kept in the _l table alone has no column of the entity's own table (another property may name it)
            Integer i = p.getAlias() == null || p.isDbIgnore() || !java.util.Objects.equals(table, p.getTableName())
                || p instanceof MuliLangTextProp && !((MuliLangTextProp) p).isInMainTable() ? null : cols.get(p.getAlias().toLowerCase());
            if (i == null || p instanceof DynamicCollectionProperty || p instanceof DynamicComplexProperty) {
                continue;
            }
            Object v = fromDb(ListDataSet.plain(rs.getObject(i)), p);
            if (p instanceof MuliLangTextProp) {
                v = v == null || "".equals(v) ? new OrmLocaleValue() : new OrmLocaleValue(LocaleString.DEFAULT_LANG, v.toString());
            }
            o.putRawValue(p.getName(), v);
        }
    }

    private static java.util.Set<String> sideTables(EntityType t) {
        java.util.Set<String> set = new LinkedHashSet<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (((DynamicProperty) p).getTableName() != null) {
                set.add(((DynamicProperty) p).getTableName());
            }
        }
        return set;
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || "".equals(pk.toString().trim()) || "0".equals(pk.toString());
    }

    /** Saves objects of main entities: new ones are inserted (with new ids), the others updated, entries rewritten. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            if (o == null) {
                continue;
            }
            EntityType t = (EntityType) EntityMetadataCache.getDataEntityType(o.getDataEntityType().getName());
            saveRow(o, t, null);
        }
    }

    private static void saveRow(DynamicObject o, EntityType t, Object parentId) {
        DynamicProperty pkProp = (DynamicProperty) t.getPrimaryKey();
        Object pk = o.getPkValue();
        boolean exists = false;
        if (emptyPk(pk)) {
            pk = pkProp.getPropertyType() == String.class ? ID.genStringId() : (Object) ID.genLongId();
            o.putRawValue(pkProp.getName(), pk);
        } else {
            exists = DB.query(null, "SELECT 1 FROM " + t.getAlias() + " WHERE " + pkProp.getAlias() + " = ?", new Object[] {pk}, ResultSet::next);
        }
        Map<String, Object> cols = new LinkedHashMap<>();
        Map<String, Map<String, Object>> sides = new LinkedHashMap<>();
        List<DynamicProperty> locales = new ArrayList<>();
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.getAlias() == null || p.isDbIgnore() || p instanceof DynamicCollectionProperty || p instanceof DynamicComplexProperty || p == pkProp) {
                continue;
            }
            Object v = p.getValue(o);
            if (p instanceof MuliLangTextProp) {
                locales.add(p);
                if (!((MuliLangTextProp) p).isInMainTable()) {
                    continue;
                }
                v = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            Map<String, Object> target = p.getTableName() == null ? cols : sides.computeIfAbsent(p.getTableName(), k -> new LinkedHashMap<>());
            Object dv = QFilter.dbValue(v == null ? p.getDefaultValue() : v);
            if (p instanceof FieldProp && !(p instanceof LargeTextProp) && (p.getPropertyType() == String.class || p instanceof MuliLangTextProp)
                && (dv == null || "".equals(dv))) {
                // the platform keeps a blank text (a multi-language one in its own table too) as one space, as its SQL compares (<> ' '); a large text stays null
                dv = " ";
            }
            // two properties on one column (an id and a reference): the one holding a value wins
            Object had = target.get(p.getAlias());
            if (!target.containsKey(p.getAlias()) || !blank(dv) || blank(had)) {
                target.put(p.getAlias(), dv);
            }
        }
        if (t.getParentColumn() != null && parentId != null) {
            cols.put(t.getParentColumn(), parentId);
        }
        List<Object> params = new ArrayList<>(cols.values());
        if (exists) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(t.getAlias()).append(" SET ");
            int i = 0;
            for (String c : cols.keySet()) {
                sql.append(i++ == 0 ? "" : ", ").append(c).append(" = ?");
            }
            params.add(pk);
            if (!cols.isEmpty()) {
                DB.update(null, sql.append(" WHERE ").append(pkProp.getAlias()).append(" = ?").toString(), params.toArray());
            }
        } else {
            String names = String.join(", ", cols.keySet());
            params.add(0, pk);
            DB.update(null, "INSERT INTO " + t.getAlias() + " (" + pkProp.getAlias() + (cols.isEmpty() ? "" : ", " + names)
                + ") VALUES (" + marks(params.size()) + ")", params.toArray());
        }
        for (Map.Entry<String, Map<String, Object>> side : sides.entrySet()) {
            DB.update(null, "DELETE FROM " + side.getKey() + " WHERE " + pkProp.getAlias() + " = ?", new Object[] {pk});
            List<Object> ps = new ArrayList<>(side.getValue().values());
            ps.add(0, pk);
            DB.update(null, "INSERT INTO " + side.getKey() + " (" + pkProp.getAlias() + ", " + String.join(", ", side.getValue().keySet())
                + ") VALUES (" + marks(ps.size()) + ")", ps.toArray());
        }
        if (!locales.isEmpty()) {
            saveLocales(o, t, pk, locales, exists);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) ip).getItemType() instanceof EntityType) {
                EntityType e = (EntityType) ((DynamicCollectionProperty) ip).getItemType();
                if (exists) {
                    deleteEntries(e, java.util.Collections.singletonList(pk));
                }
                Object rows = o.getRawValue(ip.getName());
                if (rows instanceof Collection && e.getParentColumn() != null) {
                    int seq = 1;
                    for (Object r : (Collection<?>) rows) {
                        DynamicObject row = (DynamicObject) r;
                        if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
                            row.set("seq", seq);
                        }
                        seq++;
                        saveRow(row, e, pk);
                    }
                }
            }
        }
        o.getDataEntityState().setFromDatabase(true);
        o.getDataEntityState().setDirty(false);
    }

    private static void saveLocales(DynamicObject o, EntityType t, Object pk, List<DynamicProperty> locales, boolean exists) {
        String pkCol = EntityQuery.pkColumn(t);
        if (exists) {
            DB.update(null, "DELETE FROM " + t.getAlias() + "_l WHERE " + pkCol + " = ?", new Object[] {pk});
        }
        Map<String, Map<String, String>> byLang = new LinkedHashMap<>();
        for (DynamicProperty p : locales) {
            Object v = p.getValue(o);
            if (v instanceof ILocaleString) {
                for (Map.Entry<String, String> e : ((ILocaleString) v).entrySet()) {
                    byLang.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).put(p.getAlias(), e.getValue());
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> e : byLang.entrySet()) {
            List<Object> params = new ArrayList<>();
            params.add(java.util.UUID.randomUUID().toString());
            params.add(pk);
            params.add(e.getKey());
            params.addAll(e.getValue().values());
            DB.update(null, "INSERT INTO " + t.getAlias() + "_l (fpkid, " + pkCol + ", flocaleid, " + String.join(", ", e.getValue().keySet())
                + ") VALUES (" + marks(params.size()) + ")", params.toArray());
        }
    }

    private static void deleteEntries(EntityType e, List<Object> parentIds) {
        if (e.getParentColumn() == null || parentIds.isEmpty()) {
            return;
        }
        String pkCol = EntityQuery.pkColumn(e);
        for (List<Object> chunk : chunks(parentIds)) {
            String in = " IN (" + marks(chunk.size()) + ")";
            List<Object> ids = DB.query(null, "SELECT " + pkCol + " FROM " + e.getAlias() + " WHERE " + e.getParentColumn() + in, chunk.toArray(), rs -> {
                List<Object> l = new ArrayList<>();
                while (rs.next()) {
                    l.add(rs.getObject(1));
                }
                return l;
            });
            deleteRows(e, ids);
        }
    }

    /** Deletes rows of a table by primary key, with their entries and languages. */
    static int deleteRows(EntityType t, List<Object> ids) {
        int count = 0;
        boolean locale = false;
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                deleteEntries((EntityType) ((DynamicCollectionProperty) p).getItemType(), ids);
            }
            locale |= p instanceof MuliLangTextProp;
        }
        String pkCol = EntityQuery.pkColumn(t);
        for (List<Object> chunk : chunks(ids)) {
            String in = " IN (" + marks(chunk.size()) + ")";
            if (locale) {
                DB.update(null, "DELETE FROM " + t.getAlias() + "_l WHERE " + pkCol + in, chunk.toArray());
            }
            for (String side : sideTables(t)) {
                DB.update(null, "DELETE FROM " + side + " WHERE " + pkCol + in, chunk.toArray());
            }
            count += DB.update(null, "DELETE FROM " + t.getAlias() + " WHERE " + pkCol + in, chunk.toArray());
        }
        return count;
    }

    public static int delete(String entity, QFilter[] filters) {
        return deleteRows(EntityMetadataCache.getDataEntityType(entity), queryPks(entity, filters, null, -1));
    }

    public static int delete(String entity, Object[] pks) {
        return deleteRows(EntityMetadataCache.getDataEntityType(entity), new ArrayList<>(Arrays.asList(pks)));
    }


    private static boolean blank(Object v) {
        return v == null || "".equals(v) || " ".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L);
    }
}
