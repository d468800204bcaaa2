/* Stand-in for the host platform's data set: rows held in memory; expressions are worked out by H2. */
package kd.bos.algo.dataset;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.HostDatabase;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Reads all rows of a result set; names give the field names (else the column labels in lower case). */
    public static ListDataSet read(ResultSet rs, String[] names) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            String name = names != null && i < names.length ? names[i] : md.getColumnLabel(i + 1).toLowerCase();
            fields[i] = new Field(name, md.getColumnType(i + 1));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) {
                r[i] = plain(rs.getObject(i + 1));
            }
            rows.add(r);
        }
        return new ListDataSet(new RowMeta(fields), rows);
    }

    /** A JDBC value as the callers read it (large text as String). */
    public static Object plain(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof java.sql.Blob) {
            java.sql.Blob b = (java.sql.Blob) v;
            return b.getBytes(1, (int) b.length());
        }
        return v;
    }

    private List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, new ArrayList<>(rest()));
    }

    @Override
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Object[] r : rest()) {
            if (r[i] != null && (!distinct || seen.add(r[i]))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public DataSet limit(int start, int size) {
        List<Object[]> rest = rest();
        int from = Math.min(Math.max(start, 0), rest.size());
        int to = size < 0 ? rest.size() : Math.min(rest.size(), from + size);
        return new ListDataSet(meta, new ArrayList<>(rest.subList(from, to)));
    }

    @Override
    public DataSet top(int n) {
        return limit(0, n);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            if (f == null || f.trim().isEmpty()) {
                continue;
            }
            String[] parts = f.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> one = (a, b) -> {
                Comparable x = (Comparable) a[i];
                Comparable y = (Comparable) b[i];
                int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                return desc ? -c : c;
            };
            cmp = cmp.thenComparing(one);
        }
        List<Object[]> list = new ArrayList<>(rest());
        list.sort(cmp);
        return new ListDataSet(meta, list);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> list = new ArrayList<>(rest());
        RowMeta om = other.getRowMeta();
        while (other.hasNext()) {
            Row r = other.next();
            Object[] v = new Object[meta.getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                int j = om.getFieldIndex(meta.getField(i).getName(), false);
                v[i] = r.get(j < 0 ? i : j);
            }
            list.add(v);
        }
        return new ListDataSet(meta, list);
    }

    @Override
    public DataSet union(DataSet[] others) {
        DataSet ds = this;
        for (DataSet o : others) {
            ds = ds.union(o);
        }
        return ds;
    }

    @Override
    public DataSet where(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return copy();
        }
        return viaSql("*", expression);
    }

    @Override
    public DataSet filter(String expression) {
        return where(expression);
    }

    @Override
    public DataSet select(String... fields) {
        return viaSql(String.join(",", fields), null);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new java.util.LinkedHashMap<>();
        for (Object[] r : rest()) {
            seen.putIfAbsent(java.util.Arrays.asList(r), r);
        }
        return new ListDataSet(meta, new ArrayList<>(seen.values()));
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join(this, other, type);
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    private static final Pattern IDENT = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|([A-Za-z_][A-Za-z0-9_.]*)");

    /** Field names in an expression become the temporary table's columns c0, c1, ... */
    private String columns(String expr) {
        Matcher m = IDENT.matcher(expr.replace("==", "=").replace("&&", " AND ").replace("||", " OR "));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String rep = m.group();
            if (m.group(1) != null) {
                int i = meta.getFieldIndex(m.group(1), false);
                if (i >= 0) {
                    rep = "C" + i;
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String sqlType(int t) {
        switch (t) {
            case Types.BIGINT:
                return "BIGINT";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "INT";
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return "DECIMAL(38,10)";
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP";
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOLEAN";
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
                return "CLOB";
            case Types.BLOB:
            case Types.VARBINARY:
            case Types.BINARY:
                return "VARBINARY";
            default:
                return "VARCHAR";
        }
    }

    private DataSet viaSql(String selectList, String where) {
        int n = meta.getFieldCount();
        String sel = "*".equals(selectList) ? null : selectList;
        List<String> names = new ArrayList<>();
        if (sel != null) {
            for (String item : sel.split(",")) {
                String[] p = item.trim().split("(?i)\\s+as\\s+|\\s+");
                names.add(p[p.length - 1]);
            }
        }
        String table = "ALGO_" + Long.toHexString(System.nanoTime());
        Connection c = null;
        try {
            c = HostDatabase.borrow();
            StringBuilder ddl = new StringBuilder("CREATE LOCAL TEMPORARY TABLE ").append(table).append(" (");
            StringBuilder ins = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
            for (int i = 0; i < n; i++) {
                ddl.append(i == 0 ? "" : ", ").append("C").append(i).append(' ').append(sqlType(meta.getField(i).getSqlType()));
                ins.append(i == 0 ? "?" : ",?");
            }
            try (Statement st = c.createStatement()) {
                st.execute(ddl.append(')').toString());
            }
            try (PreparedStatement ps = c.prepareStatement(ins.append(')').toString())) {
                for (Object[] r : rest()) {
                    for (int i = 0; i < n; i++) {
                        ps.setObject(i + 1, r[i]);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            String q = "SELECT " + (sel == null ? "*" : columns(sel)) + " FROM " + table
                + (where == null ? "" : " WHERE " + columns(where));
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(q)) {
                return read(rs, sel == null ? meta.getFieldNames() : names.toArray(new String[0]));
            } finally {
                try (Statement st = c.createStatement()) {
                    st.execute("DROP TABLE " + table);
                }
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("cannot work out data set expression: " + e.getMessage(), e);
        } finally {
            HostDatabase.giveBack(c);
        }
    }

    /** A join of two data sets, done in memory. */
    private static final class Join implements JoinDataSet {
        private final ListDataSet left;
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> keys = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Join(ListDataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public JoinDataSet select(String... fields) {
            return select(fields, new String[0]);
        }

        private static String[] split(String f) {
            String[] p = f.trim().split("(?i)\\s+as\\s+|\\s+");
            return new String[] {p[0], p[p.length - 1]};
        }

        @Override
        public DataSet finish() {
            RowMeta lm = left.getRowMeta();
            RowMeta rm = right.getRowMeta();
            String[] lf = leftFields == null ? lm.getFieldNames() : leftFields;
            String[] rf = rightFields == null ? rm.getFieldNames() : rightFields;
            List<Row> rightRows = new ArrayList<>();
            while (right.hasNext()) {
                rightRows.add(right.next());
            }
            Field[] fields = new Field[lf.length + rf.length];
            int[] li = new int[lf.length];
            int[] ri = new int[rf.length];
            for (int i = 0; i < lf.length; i++) {
                String[] p = split(lf[i]);
                li[i] = lm.getFieldIndex(p[0]);
                fields[i] = new Field(p[1], lm.getField(li[i]).getSqlType());
            }
            for (int i = 0; i < rf.length; i++) {
                String[] p = split(rf[i]);
                ri[i] = rm.getFieldIndex(p[0]);
                fields[lf.length + i] = new Field(p[1], rm.getField(ri[i]).getSqlType());
            }
            List<Object[]> out = new ArrayList<>();
            Set<Row> matchedRight = new LinkedHashSet<>();
            while (left.hasNext()) {
                Row l = left.next();
                boolean matched = false;
                for (Row r : rightRows) {
                    if (matches(l, r)) {
                        matched = true;
                        matchedRight.add(r);
                        out.add(combine(l, r, li, ri));
                    }
                }
                if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                    out.add(combine(l, null, li, ri));
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (Row r : rightRows) {
                    if (!matchedRight.contains(r)) {
                        out.add(combine(null, r, li, ri));
                    }
                }
            }
            return new ListDataSet(new RowMeta(fields), out);
        }

        private boolean matches(Row l, Row r) {
            for (String[] k : keys) {
                Object a = l.get(k[0]);
                Object b = r.get(k[1]);
                if (a == null || b == null || !(a.equals(b) || a.toString().equals(b.toString()))) {
                    return false;
                }
            }
            return true;
        }

        private static Object[] combine(Row l, Row r, int[] li, int[] ri) {
            Object[] v = new Object[li.length + ri.length];
            for (int i = 0; i < li.length; i++) {
                v[i] = l == null ? null : l.get(li[i]);
            }
            for (int i = 0; i < ri.length; i++) {
                v[li.length + i] = r == null ? null : r.get(ri[i]);
            }
            return v;
        }
    }
}
