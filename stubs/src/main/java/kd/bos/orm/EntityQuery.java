/* Stand-in for the host platform's ORM query: entity property paths and QFilters turned into SQL with ? parameters. */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

public class EntityQuery {
    private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|([A-Za-z_][A-Za-z0-9_.]*)(\\s*\\()?");

    final MainEntityType root;
    private final List<String> joins = new ArrayList<>();
    private final List<Object> joinParams = new ArrayList<>();
    private final Map<String, String> aliases = new HashMap<>();
    private int seq;

    /** A resolved property path: its SQL expression and the property it ends in. */
    public static final class Col {
        public final String sql;
        public final DynamicProperty prop;
        /** The alias of the table that holds the column (for locale rows). */
        public final String tableAlias;
        public final EntityType owner;

        Col(String sql, DynamicProperty prop, String tableAlias, EntityType owner) {
            this.sql = sql;
            this.prop = prop;
            this.tableAlias = tableAlias;
            this.owner = owner;
        }
    }

    public EntityQuery(MainEntityType root) {
        this.root = root;
    }

    static String pkColumn(EntityType t) {
        return t.getPrimaryKey() == null ? "fid" : t.getPrimaryKey().getAlias();
    }

    private String join(String key, String table, String on, Object... params) {
        String a = aliases.get(key);
        if (a == null) {
            a = "J" + (++seq);
            aliases.put(key, a);
            joins.add(" LEFT JOIN " + table + " " + a + " ON " + on.replace("#", a));
            joinParams.addAll(java.util.Arrays.asList(params));
        }
        return a;
    }

    /** The entry of type (or of its entries) that has a property of this name. */
    private static List<EntityType> entryPath(EntityType t, String prop) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                EntityType e = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                List<EntityType> path = new ArrayList<>();
                path.add(e);
                if (e.getProperty(prop) != null) {
                    return path;
                }
                List<EntityType> deeper = entryPath(e, prop);
                if (deeper != null) {
                    path.addAll(deeper);
                    return path;
                }
            }
        }
        return null;
    }

    private String joinEntry(String alias, EntityType parent, EntityType entry, String key) {
        return join(key, entry.getAlias(), "#." + entry.getParentColumn() + " = " + alias + "." + pkColumn(parent));
    }

    /** Resolves a property path (a.b.c) from the root entity; joins entries, references and locale rows. */
    public Col resolve(String path) {
        String[] segs = path.trim().split("\\.");
        EntityType cur = root;
        String alias = "T0";
        String key = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty p = cur.getProperty(seg);
            if (p == null) {
                List<EntityType> entries = entryPath(cur, seg);
                if (entries == null) {
                    throw new ORMDesignException("BOS_ORM", String.format("实体 %s 没有属性 %s", cur.getName(), path));
                }
                for (EntityType e : entries) {
                    key = key + e.getName() + ".";
                    alias = joinEntry(alias, cur, e, key);
                    cur = e;
                }
                p = cur.getProperty(seg);
            }
            if (p instanceof DynamicCollectionProperty) {
                EntityType e = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                key = key + seg + ".";
                alias = joinEntry(alias, cur, e, key);
                cur = e;
                if (last) {
                    return new Col(alias + "." + pkColumn(e), (DynamicProperty) e.getPrimaryKey(), alias, e);
                }
                continue;
            }
            String own = alias;
            if (p.getTableName() != null) {
                own = join(key + "#" + p.getTableName(), p.getTableName(), "#." + pkColumn(cur) + " = " + alias + "." + pkColumn(cur));
            }
            if (p instanceof DynamicComplexProperty) {
                DynamicProperty idProp = cur.getProperty(((DynamicComplexProperty) p).getRefIdPropName());
                Col idCol = new Col(own + "." + p.getAlias(), idProp == null ? p : idProp, alias, cur);
                if (last || (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]))) {
                    return idCol;
                }
                EntityType ref = (EntityType) ((DynamicComplexProperty) p).getComplexType();
                if (ref == null) {
                    throw new ORMDesignException("BOS_ORM", String.format("实体 %s 的属性 %s 所引用的实体不存在", cur.getName(), seg));
                }
                key = key + seg + ".";
                alias = join(key, ref.getAlias(), "#." + pkColumn(ref) + " = " + idCol.sql);
                cur = ref;
                continue;
            }
            if (!last) {
                throw new ORMDesignException("BOS_ORM", String.format("实体 %s 没有属性 %s", root.getName(), path));
            }
            if (p instanceof MuliLangTextProp) {
                String la = join(key + seg + "#l", cur.getAlias() + "_l",
                    "#." + pkColumn(cur) + " = " + alias + "." + pkColumn(cur) + " AND #.flocaleid = ?", LocaleString.currentLang());
                String fallback = own;
                if (!((MuliLangTextProp) p).isInMainTable()) {
                    fallback = join(key + seg + "#d", cur.getAlias() + "_l",
                        "#." + pkColumn(cur) + " = " + alias + "." + pkColumn(cur) + " AND #.flocaleid = ?", LocaleString.DEFAULT_LANG);
                }
                return new Col("COALESCE(" + la + "." + p.getAlias() + ", " + fallback + "." + p.getAlias() + ")", p, alias, cur);
            }
            return new Col(own + "." + p.getAlias(), p, alias, cur);
        }
        throw new ORMDesignException("BOS_ORM", "empty property path");
    }

    /** An expression in which property paths (not function names) become columns. */
    public String expression(String expr) {
        String e = expr.trim();
        if (PATH.matcher(e).matches()) {
            return resolve(e).sql;
        }
        Matcher m = TOKEN.matcher(e);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String rep = m.group();
            if (m.group(1) != null && m.group(2) == null && !isKeyword(m.group(1))) {
                rep = resolve(m.group(1)).sql;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static boolean isKeyword(String w) {
        return w.matches("(?i)distinct|as|and|or|not|null|is|in|like|case|when|then|else|end|asc|desc|between|true|false");
    }

    /** Splits at top-level commas. */
    public static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : list.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                if (cur.toString().trim().length() > 0) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    /** The WHERE part for the filters (null ones skipped), its values added to params. */
    public String where(QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        // numbers compared with a text column go as text (H2 would read the column as numbers), and texts compared
        // with a number column as numbers; a blank one equals no number, so it is left out (add answers false)
        Class<?>[] columnType = {Object.class};
        List<Object> typed = new ArrayList<Object>() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean add(Object v) {
                if (v instanceof String && Number.class.isAssignableFrom(columnType[0])) {
                    String s = ((String) v).trim();
                    return !s.isEmpty() && params.add(s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : v);
                }
                return params.add(columnType[0] == String.class && v instanceof Number ? v.toString() : v);
            }
        };
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.toSql(p -> {
                        Col c = resolve(p);
                        columnType[0] = c.prop != null ? c.prop.getPropertyType() : Object.class;
                        return c.sql;
                    }, typed));
                }
            }
        }
        return sb.toString();
    }

    /** The ORDER BY part for "a desc, b", or empty. */
    public String orderBy(String orderBy) {
        StringBuilder sb = new StringBuilder();
        for (String item : split(orderBy)) {
            String[] p = item.trim().split("\\s+");
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(expression(p[0]));
            if (p.length > 1 && p[1].matches("(?i)asc|desc")) {
                sb.append(' ').append(p[1].toUpperCase());
            }
        }
        return sb.toString();
    }

    /** FROM with the joins made so far; call after the other parts are resolved. */
    public String from() {
        StringBuilder sb = new StringBuilder(" FROM ").append(root.getAlias()).append(" T0");
        for (String j : joins) {
            sb.append(j);
        }
        return sb.toString();
    }

    public List<Object> joinParams() {
        return joinParams;
    }
}
