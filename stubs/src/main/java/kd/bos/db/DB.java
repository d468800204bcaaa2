/* Stand-in for the host platform's SQL access: runs the project's SQL with ? parameters on the embedded H2. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.ListDataSet;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class DB {
    private static final ErrorCode SQL_ERROR = new ErrorCode("bos.db.sql", "%s");

    private DB() {
    }

    /** Work done on a connection. */
    @FunctionalInterface
    private interface ConnectionWork<T> {
        T run(Connection c) throws Exception;
    }

    /** Runs the work on the thread's transaction connection, or on a connection of its own. */
    private static final java.util.regex.Pattern DISTINCT_TOP = java.util.regex.Pattern.compile("(?i)select\\s+distinct\\s+top\\s+(\\d+)");

    /** The project's SQL in the form H2 parses: "select distinct top n" becomes "select top n distinct". */
    static String h2(String sql) {
        return sql == null ? null : DISTINCT_TOP.matcher(sql).replaceAll("select top $1 distinct");
    }

    private static <T> T withConnection(ConnectionWork<T> work) {
        Connection own = null;
        try {
            Connection c = TX.currentConnection();
            if (c == null) {
                own = HostDatabase.borrow();
                c = own;
            }
            return work.run(c);
        } catch (KDException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, SQL_ERROR, e.getMessage());
        } finally {
            if (own != null) {
                HostDatabase.giveBack(own);
            }
        }
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, QFilter.dbValue(params[i]));
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(h2(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs a statement; true once it ran without error. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(h2(sql))) {
                bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(h2(sql))) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(h2(sql))) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return withConnection(c -> {
            try (ResultSet rs = c.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
                return rs.next();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> ListDataSet.read(rs, null));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }
}
