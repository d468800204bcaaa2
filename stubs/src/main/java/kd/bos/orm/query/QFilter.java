/* Stand-in for the host platform's query filter: property, compare operator and value, chained with and/or. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String AND = "AND";
    public static final String OR = "OR";

    private String property;
    private String cp;
    private Object value;
    private boolean expressValue;
    private QFilterHint hint;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim();
        this.value = value;
    }

    public QFilter(String property, String cp, Object value, QFilterHint hint) {
        this(property, cp, value);
        this.hint = hint;
    }

    public QFilter(String property, String cp, Object value, boolean expressValue) {
        this(property, cp, value);
        this.expressValue = expressValue;
    }

    public static QFilter of(String property, String cp, Object... values) {
        return new QFilter(property, cp, values != null && values.length == 1 ? values[0] : values);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(AND, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(OR, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filters chained to this one; with children, those chained to them as well. */
    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (includeChildren) {
                list.addAll(n.getFilter().getNests(true));
            }
        }
        return list;
    }

    /** Splits a chain of AND filters into its parts; a chain with OR stays whole. */
    public QFilter[] recombine() {
        for (QFilterNest n : nests) {
            if (!AND.equals(n.getOp())) {
                return new QFilter[] {this};
            }
        }
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter(property, cp, value, expressValue));
        list.get(0).hint = hint;
        for (QFilterNest n : nests) {
            for (QFilter f : n.getFilter().recombine()) {
                list.add(f);
            }
        }
        return list.toArray(new QFilter[0]);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value, expressValue);
        f.hint = hint;
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return f;
    }

    /**
     * SQL for this filter and its chain, each property turned into a column by columnOf;
     * values go to params as ? parameters.
     */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        String sql = ownSql(columnOf, params);
        for (QFilterNest n : nests) {
            sql = "(" + sql + " " + n.getOp() + " " + n.getFilter().toSql(columnOf, params) + ")";
        }
        return sql;
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    /** A value in the form the tables hold it (booleans as '1'/'0', dates as timestamps). */
    public static Object dbValue(Object v) {
        if (v instanceof kd.bos.dataentity.SqlParameter) {
            v = ((kd.bos.dataentity.SqlParameter) v).getValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
            return ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private String ownSql(Function<String, String> columnOf, List<Object> params) {
        String p = property == null ? "" : property.trim();
        String col = p.matches("-?\\d+") ? p : columnOf.apply(p);
        String op = cp.toLowerCase().replaceAll("\\s+", " ");
        if (value instanceof QEmptyValue) {
            return "=".equals(op) ? "(" + col + " IS NULL OR " + col + " = '' OR " + col + " = ' ')"
                : "(" + col + " IS NOT NULL AND " + col + " <> '' AND " + col + " <> ' ')";
        }
        switch (op) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                // a value that params leaves out (its add answering false) equals no row's value
                StringBuilder sb = new StringBuilder();
                for (Object v : values(value)) {
                    if (params.add(dbValue(v))) {
                        sb.append(sb.length() == 0 ? "?" : ",?");
                    }
                }
                if (sb.length() == 0) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                return col + ("in".equals(op) ? " IN (" : " NOT IN (") + sb + ")";
            }
            case "like":
            case "not like":
            case "match":
            case "ftlike": {
                String s = value == null ? "" : String.valueOf(dbValue(value));
                if (hint == QFilterHint.CONTAINS || "match".equals(op) || "ftlike".equals(op)) {
                    s = "%" + s + "%";
                } else if (hint == QFilterHint.STARTS_WITH) {
                    s = s + "%";
                } else if (hint == QFilterHint.ENDS_WITH) {
                    s = "%" + s;
                }
                params.add(s);
                return col + ("not like".equals(op) ? " NOT LIKE ?" : " LIKE ?");
            }
            default:
                if (value == null) {
                    return ("!=".equals(op) || "<>".equals(op)) ? col + " IS NOT NULL" : col + " IS NULL";
                }
                if (value instanceof Collection || value.getClass().isArray()) {
                    return new QFilter(property, "=".equals(op) ? "in" : "not in", value).ownSql(columnOf, params);
                }
                if (!params.add(dbValue(value))) {
                    return ("!=".equals(op) || "<>".equals(op)) ? "1 = 1" : "1 = 0";
                }
                return col + " " + ("!=".equals(op) ? "<>" : op) + " ?";
        }
    }

    /** The filter as an expression with its values written in, e.g. for a data set's where. */
    @Override
    public String toString() {
        List<Object> ps = new ArrayList<>();
        String sql = toSql(Function.identity(), ps);
        StringBuilder sb = new StringBuilder();
        int k = 0;
        for (char c : sql.toCharArray()) {
            if (c == '?' && k < ps.size()) {
                Object v = ps.get(k++);
                sb.append(v instanceof Number ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** One filter chained to another with AND or OR. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return AND.equals(op);
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
