/* Stand-in for the host platform's entity metadata: entity types built from the classpath files metadata/*.json. */
package kd.bos.entity;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;

/**
 * Reads every metadata JSON text once, under the class lock, into one number-to-definition map,
 * where a "like" entry becomes a copy of another definition with its table name swapped in and its
 * own properties and entries laid on top. getDataEntityType builds a type from its definition on
 * first use and keeps it in TYPES; defineEntities adds definitions, drops their cached types, and
 * runs the schema SQL when the host database is open. schemaStatements walks each definition and
 * its entries to build CREATE TABLE and ADD COLUMN statements, including side tables and "_l"
 * language tables.
 */
public class EntityMetadataCache {
    /** entity number -> definition (table, properties, entries), in file order. */
    private static Map<String, JSONObject> defs;
    private static final Map<String, MainEntityType> TYPES = new java.util.concurrent.ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    private static synchronized Map<String, JSONObject> defs() {
        if (defs == null) {
            Map<String, JSONObject> map = new LinkedHashMap<>();
            for (String text : files()) {
                JSONObject all = JSON.parseObject(text, Feature.OrderedField);
                for (String key : all.keySet()) {
                    map.put(key, all.getJSONObject(key));
                }
            }
            // {"like": "<entity>", "table": "<table>"}: the other entity's definition on its own tables
            for (Map.Entry<String, JSONObject> e : map.entrySet()) {
                JSONObject src = e.getValue().containsKey("like") ? map.get(e.getValue().getString("like")) : null;
                if (src != null) {
                    String text = src.toJSONString().replace("\"" + src.getString("table"), "\"" + e.getValue().getString("table"));
                    JSONObject copy = JSON.parseObject(text, Feature.OrderedField);
                    // properties and entries the entry names itself come on top of the copied ones
                    for (String part : new String[] {"properties", "entries"}) {
                        JSONObject own = e.getValue().getJSONObject(part);
                        if (own != null) {
                            if (copy.getJSONObject(part) == null) {
                                copy.put(part, new JSONObject(new LinkedHashMap<>()));
                            }
                            copy.getJSONObject(part).putAll(own);
                        }
                    }
                    e.setValue(copy);
                }
            }
            defs = map;
        }
        return defs;
    }

    private static List<String> files() {
        List<String> texts = new ArrayList<>();
        try {
            Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    readDir(new File(url.toURI()), texts);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> es = jar.entries(); es.hasMoreElements();) {
                        JarEntry e = es.nextElement();
                        if (e.getName().matches("metadata/[^/]+\\.json")) {
                            try (InputStream in = jar.getInputStream(e)) {
                                texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
            if (texts.isEmpty()) {
                readDir(new File("stubs/src/main/resources/metadata"), texts);
                readDir(new File("src/main/resources/metadata"), texts);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read entity metadata: " + e.getMessage(), e);
        }
        return texts;
    }

    private static void readDir(File dir, List<String> texts) throws java.io.IOException {
        File[] fs = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (fs != null) {
            java.util.Arrays.sort(fs);
            for (File f : fs) {
                texts.add(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
    }

    /** Adds entity definitions (a JSON object number -> definition) and creates their tables when the database is open. */
    public static void defineEntities(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        synchronized (EntityMetadataCache.class) {
            defs();
            for (String key : all.keySet()) {
                defs.put(key, all.getJSONObject(key));
                TYPES.remove(key);
            }
        }
        if (kd.bos.db.HostDatabase.isOpen()) {
            for (String sql : schemaStatements()) {
                kd.bos.db.DB.execute(kd.bos.db.DBRoute.base, sql);
            }
        }
    }

    public static boolean exists(String number) {
        return number != null && defs().containsKey(number);
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType t = number == null ? null : TYPES.get(number);
        if (t == null) {
            JSONObject def = number == null ? null : defs().get(number);
            if (def == null) {
                throw new KDBizException(String.format("实体 %s 不存在。", number));
            }
            // stored once: a type built at the same time by another thread gives way to the one stored first
            t = build(number, def);
            MainEntityType stored = TYPES.putIfAbsent(number, t);
            t = stored != null ? stored : t;
        }
        return t;
    }

    /** The entity type by its id; in the stand-in an entity's id is its number. */
    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }

    /** The operation of an entity as a map (key, name, type), or an empty map. */
    public static Map<String, Object> getDataEntityOperate(String number, String operation) {
        Map<String, Object> op = exists(number) ? getDataEntityType(number).getOperations().get(operation) : null;
        return op == null ? new LinkedHashMap<>() : op;
    }

    /** The table of an entity or one of its entries: the row of botp_tabledefine, else an id taken from the table name; null for an unknown entity or entry. */
    public static TableDefine loadTableDefine(String number, String entryKey) {
        String key = entryKey == null ? number : entryKey;
        if (exists("botp_tabledefine")) {
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.orm.ORM.create().queryOne("botp_tabledefine", "id,entitynumber,entitykey",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("entitynumber", "=", number), new kd.bos.orm.query.QFilter("entitykey", "=", key)});
            if (row != null) {
                TableDefine td = new TableDefine();
                td.setEntityNumber(number);
                td.setEntityKey(key);
                td.setTableId(row.getLong("id"));
                return td;
            }
        }
        EntityType e = exists(number) ? getDataEntityType(number).getAllEntities().get(key) : null;
        if (e == null) {
            return null;
        }
        TableDefine td = new TableDefine();
        td.setEntityNumber(number);
        td.setEntityKey(e.getName());
        td.setTableId((long) Math.abs(e.getAlias().toLowerCase().hashCode()));
        return td;
    }

    private static LocaleString text(Object v, String fallback) {
        if (v instanceof Map) {
            return LocaleString.fromMap((Map<?, ?>) v);
        }
        return new LocaleString(LocaleString.DEFAULT_LANG, v == null ? fallback : v.toString());
    }

    private static MainEntityType build(String number, JSONObject def) {
        String kind = def.getString("kind");
        MainEntityType t;
        if ("bill".equals(kind)) {
            BillEntityType b = new BillEntityType(number);
            if (def.containsKey("billno")) {
                b.setBillNo(def.getString("billno"));
            }
            b.setBillType(def.getString("billtype"));
            t = b;
        } else if ("basedata".equals(kind)) {
            BasedataEntityType b = new BasedataEntityType(number);
            if (def.containsKey("numberproperty")) {
                b.setNumberProperty(def.getString("numberproperty"));
            }
            if (def.containsKey("nameproperty")) {
                b.setNameProperty(def.getString("nameproperty"));
            }
            t = b;
        } else {
            t = new MainEntityType(number);
        }
        t.setAppId(def.getString("app"));
        t.setMainOrg(def.getString("mainorg"));
        t.setDBRouteKey(def.getString("route") == null ? "sys" : def.getString("route"));
        JSONObject ops = def.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                Map<String, Object> op = new LinkedHashMap<>(ops.getJSONObject(key));
                op.putIfAbsent("key", key);
                op.putIfAbsent("type", key);
                t.getOperations().put(key, op);
            }
        }
        fill(t, def, t.getMainOrg());
        return t;
    }

    private static void fill(EntityType t, JSONObject def, String mainOrg) {
        t.setAlias(def.getString("table"));
        t.setDisplayName(text(def.get("name"), t.getName()));
        t.setParentColumn(def.getString("parent"));
        JSONObject props = def.getJSONObject("properties");
        if (props == null || !props.containsKey("id")) {
            LongProp id = new LongProp();
            id.setName("id");
            id.setAlias("fid");
            id.setPrimaryKey(true);
            t.registerProperty(id);
        }
        if (props != null) {
            for (String name : props.keySet()) {
                JSONObject p = props.getJSONObject(name);
                DynamicProperty prop = property(name, p, name.equals(mainOrg));
                prop.setName(name);
                prop.setAlias(p.getString("column") == null ? ("id".equals(name) ? "fid" : "f" + name) : p.getString("column"));
                prop.setDisplayName(text(p.get("name"), name));
                prop.setTableName(p.getString("table") == null ? null : p.getString("table").toLowerCase());
                prop.setWorkflowModifiable(!Boolean.FALSE.equals(p.getBoolean("workflowModifiable")));
                if ("id".equals(name)) {
                    ((DynamicSimpleProperty) prop).setPrimaryKey(true);
                }
                t.registerProperty(prop);
                if (prop instanceof BasedataProp) {
                    DynamicSimpleProperty idProp = "string".equals(refIdType(((BasedataProp) prop).getBaseEntityId()))
                        ? new VarcharProp() : new LongProp();
                    idProp.setName(name + "_id");
                    idProp.setAlias(prop.getAlias());
                    idProp.setTableName(prop.getTableName());
                    t.registerProperty(idProp);
                }
            }
        }
        List<String> texts = new ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MuliLangTextProp) {
                texts.add(p.getName());
            }
        }
        if (!texts.isEmpty()) {
            t.registerProperty(new LangRows(texts));
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                EntryType et = t instanceof EntryType ? new SubEntryType(key) : new EntryType(key);
                et.setParent(t);
                et.setDBRouteKey(t.getDBRouteKey());
                fill(et, e, null);
                EntryProp ep = new EntryProp(key, et);
                ep.setDbIgnore(true);
                t.registerProperty(ep);
            }
        }
    }

    private static DynamicProperty property(String name, JSONObject p, boolean mainOrg) {
        String type = p.getString("type") == null ? "string" : p.getString("type");
        JSONObject items = p.getJSONObject("items");
        if (items != null) {
            ComboProp combo = new ComboProp();
            for (String value : items.keySet()) {
                combo.getComboItems().add(new ValueMapItem(value, text(items.get(value), value)));
            }
            return combo;
        }
        switch (type) {
            case "ref": {
                BasedataProp b = mainOrg ? new MainOrgProp() : new BasedataProp();
                b.setBaseEntityId(p.getString("entity"));
                b.setRefIdPropName(name + "_id");
                b.setPropertyType(kd.bos.dataentity.entity.DynamicObject.class);
                b.setDbIgnore(true);
                return b;
            }
            case "long":
                return new LongProp();
            case "int":
                return new IntegerProp();
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateTimeProp();
            case "localestring": {
                MuliLangTextProp ml = new MuliLangTextProp();
                ml.setInMainTable(p.getBooleanValue("main"));
                return ml;
            }
            case "text":
                return new LargeTextProp();
            default:
                return new TextProp();
        }
    }

    /** "string" when the entity's primary key is text, else "long". */
    private static String refIdType(String number) {
        JSONObject def = number == null ? null : defs().get(number);
        JSONObject props = def == null ? null : def.getJSONObject("properties");
        JSONObject id = props == null ? null : props.getJSONObject("id");
        return id != null && "string".equals(id.getString("type")) ? "string" : "long";
    }

    /** The column type of a property type of the metadata files. */
    static String columnType(String type, String refType) {
        switch (type == null ? "string" : type) {
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "date":
                return "TIMESTAMP";
            case "ref":
                return "string".equals(refType) ? "VARCHAR(100) DEFAULT ' '" : "BIGINT DEFAULT 0";
            case "text":
                return "VARCHAR";
            default:
                return "VARCHAR DEFAULT ' '";
        }
    }

    /** CREATE TABLE (and ADD COLUMN, for tables made before) for every entity and entry table; entities sharing a table share its columns. */
    public static List<String> schemaStatements() {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        Map<String, Map<String, String>> localeTables = new LinkedHashMap<>();
        for (JSONObject def : defs().values()) {
            collectTables(def, null, tables, localeTables);
        }
        List<String> sql = new ArrayList<>();
        tables.putAll(localeTables);
        for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
            sql.add(create(t.getKey(), t.getValue()));
            for (Map.Entry<String, String> c : t.getValue().entrySet()) {
                if (!c.getValue().contains("PRIMARY KEY")) {
                    sql.add("ALTER TABLE " + t.getKey() + " ADD COLUMN IF NOT EXISTS " + c.getKey() + " " + c.getValue());
                }
            }
        }
        return sql;
    }

    /** The preset rows of the entities ("rows": property -> value, plain columns of the main table), each as table and column -> value. */
    public static List<Map.Entry<String, Map<String, Object>>> presetRows() {
        List<Map.Entry<String, Map<String, Object>>> rows = new ArrayList<>();
        for (JSONObject def : defs().values()) {
            JSONObject props = def.getJSONObject("properties");
            if (def.getJSONArray("rows") == null || props == null) {
                continue;
            }
            for (Object o : def.getJSONArray("rows")) {
                Map<String, Object> cols = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) {
                    JSONObject p = props.getJSONObject(e.getKey());
                    String col = p == null || p.getString("column") == null ? "f" + e.getKey() : p.getString("column");
                    cols.put(col.toLowerCase(), p != null && "boolean".equals(p.getString("type")) ? (Boolean.TRUE.equals(e.getValue()) ? "1" : "0") : e.getValue());
                }
                rows.add(new java.util.AbstractMap.SimpleEntry<>(def.getString("table").toLowerCase(), cols));
            }
        }
        return rows;
    }

    private static String create(String table, Map<String, String> cols) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        boolean first = true;
        for (Map.Entry<String, String> c : cols.entrySet()) {
            sb.append(first ? "" : ", ").append(c.getKey()).append(' ').append(c.getValue());
            first = false;
        }
        return sb.append(')').toString();
    }

    private static void collectTables(JSONObject def, String parentPkType, Map<String, Map<String, String>> tables,
            Map<String, Map<String, String>> localeTables) {
        String table = def.getString("table");
        if (table == null) {
            return;
        }
        table = table.toLowerCase();
        Map<String, String> cols = tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
        JSONObject props = def.getJSONObject("properties");
        JSONObject idDef = props == null ? null : props.getJSONObject("id");
        String pkColumn = idDef != null && idDef.getString("column") != null ? idDef.getString("column").toLowerCase() : "fid";
        String pkType = idDef != null && "string".equals(idDef.getString("type")) ? "VARCHAR(100)" : "BIGINT";
        cols.putIfAbsent(pkColumn, pkType + " NOT NULL PRIMARY KEY");
        if (def.getString("parent") != null && parentPkType != null) {
            cols.putIfAbsent(def.getString("parent").toLowerCase(), parentPkType.startsWith("BIGINT") ? "BIGINT DEFAULT 0" : parentPkType);
        }
        if (props != null) {
            for (String name : props.keySet()) {
                if ("id".equals(name)) {
                    continue;
                }
                JSONObject p = props.getJSONObject(name);
                String col = (p.getString("column") == null ? "f" + name : p.getString("column")).toLowerCase();
                Map<String, String> target = cols;
                if (p.getString("table") != null) {
                    target = tables.computeIfAbsent(p.getString("table").toLowerCase(), k -> new LinkedHashMap<>());
                    target.putIfAbsent(pkColumn, pkType + " NOT NULL PRIMARY KEY");
                }
                if (!"localestring".equals(p.getString("type")) || p.getBooleanValue("main")) {
                    target.putIfAbsent(col, columnType(p.getString("type"), refIdType(p.getString("entity"))));
                }
                if ("localestring".equals(p.getString("type"))) {
                    Map<String, String> lc = localeTables.computeIfAbsent(table + "_l", k -> new LinkedHashMap<>());
                    lc.putIfAbsent("fpkid", "VARCHAR(100) NOT NULL PRIMARY KEY");
                    lc.putIfAbsent(pkColumn, pkType);
                    lc.putIfAbsent("flocaleid", "VARCHAR(20)");
                    lc.putIfAbsent(col, "VARCHAR");
                }
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                collectTables(entries.getJSONObject(key), pkType, tables, localeTables);
            }
        }
    }

    /** "multilanguagetext": the multi-language texts of a row as one row per language (localeid, pkid, the texts). */
    static final class LangRows extends kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty {
        private final List<String> texts;

        LangRows(List<String> texts) {
            super("multilanguagetext", new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("multilanguagetext"));
            this.texts = texts;
            setDbIgnore(true);
            itemType.registerSimpleProperty(new DynamicSimpleProperty("pkid", String.class, null));
            itemType.registerSimpleProperty(new DynamicSimpleProperty("localeid", String.class, null));
            for (String text : texts) {
                itemType.registerSimpleProperty(new DynamicSimpleProperty(text, String.class, null));
            }
        }

        @Override
        public Object getValue(Object dataEntity) {
            kd.bos.dataentity.entity.DynamicObject obj = (kd.bos.dataentity.entity.DynamicObject) dataEntity;
            Map<String, kd.bos.dataentity.entity.DynamicObject> byLang = new LinkedHashMap<>();
            for (String text : texts) {
                Object v = obj.get(text);
                if (v instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                        kd.bos.dataentity.entity.DynamicObject row = byLang.computeIfAbsent(String.valueOf(e.getKey()), lang -> {
                            kd.bos.dataentity.entity.DynamicObject r = new kd.bos.dataentity.entity.DynamicObject(itemType);
                            r.set("localeid", lang);
                            return r;
                        });
                        row.set(text, e.getValue());
                    }
                }
            }
            kd.bos.dataentity.entity.LocaleDynamicObjectCollection rows = new kd.bos.dataentity.entity.LocaleDynamicObjectCollection(itemType, obj);
            rows.addAll(byLang.values());
            return rows;
        }

        /** Rewrites the multi-language texts from the rows given. */
        @Override
        public void setValue(Object dataEntity, Object value) {
            kd.bos.dataentity.entity.DynamicObject obj = (kd.bos.dataentity.entity.DynamicObject) dataEntity;
            for (String text : texts) {
                LocaleString ls = new kd.bos.dataentity.entity.OrmLocaleValue();
                if (value instanceof java.util.Collection) {
                    for (Object o : (java.util.Collection<?>) value) {
                        kd.bos.dataentity.entity.DynamicObject row = (kd.bos.dataentity.entity.DynamicObject) o;
                        ls.put(row.getString("localeid"), row.getString(text));
                    }
                }
                obj.putRawValue(text, ls);
            }
        }
    }
}
