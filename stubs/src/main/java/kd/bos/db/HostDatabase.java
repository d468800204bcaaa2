/* Stand-in for the host platform's database: one embedded H2 (MSSQLServer mode) for every route, schema from metadata. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.entity.EntityMetadataCache;

public final class HostDatabase {
    public static final String DEFAULT_URL = "jdbc:h2:mem:kd;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,KEY";
    private static volatile String url;
    private static final ConcurrentLinkedQueue<Connection> IDLE = new ConcurrentLinkedQueue<>();

    private HostDatabase() {
    }

    /** Opens the database (the setting kd.db.url, else in memory) and creates the tables of all entities. */
    public static synchronized void open() {
        open(System.getProperty("kd.db.url", DEFAULT_URL));
    }

    public static synchronized void open(String jdbcUrl) {
        String u = jdbcUrl == null || jdbcUrl.isEmpty() ? System.getProperty("kd.db.url", DEFAULT_URL) : jdbcUrl;
        if (u.startsWith("jdbc:h2:") && !u.toUpperCase().contains("NON_KEYWORDS")) {
            // the project's SQL uses value and key as column aliases
            u += ";NON_KEYWORDS=VALUE,KEY";
        }
        Connection c;
        while ((c = IDLE.poll()) != null) {
            quietClose(c);
        }
        url = u;
        try (Connection con = DriverManager.getConnection(u, "sa", "");
             Statement st = con.createStatement()) {
            for (String[] fn : FUNCTIONS) {
                if (!works(con, "SELECT " + fn[0])) {
                    st.execute("CREATE ALIAS IF NOT EXISTS " + fn[1] + " FOR '" + SqlFunctions.class.getName() + "." + fn[2] + "'");
                }
            }
            List<String> ddl = EntityMetadataCache.schemaStatements();
            for (String sql : ddl) {
                st.execute(sql);
            }
            // the apps' preset rows, each inserted once (by its primary key)
            for (Map.Entry<String, Map<String, Object>> row : EntityMetadataCache.presetRows()) {
                List<String> cols = new ArrayList<>(row.getValue().keySet());
                String pk = cols.get(0);
                String sql = "INSERT INTO " + row.getKey() + " (" + String.join(", ", cols) + ") SELECT "
                    + String.join(", ", Collections.nCopies(cols.size(), "?")) + " WHERE NOT EXISTS (SELECT 1 FROM " + row.getKey()
                    + " WHERE " + pk + " = ?)";
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    int i = 1;
                    for (Object v : row.getValue().values()) {
                        ps.setObject(i++, v);
                    }
                    ps.setObject(i, row.getValue().get(pk));
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            url = null;
            throw new IllegalStateException("cannot open database " + u + ": " + e.getMessage(), e);
        }
    }

    /** SQL functions the project uses that H2 may lack: probe, alias name, method. */
    private static final String[][] FUNCTIONS = {
        {"GETDATE()", "GETDATE", "getdate"},
        {"ISNULL(NULL, 1)", "ISNULL", "isnull"},
        {"LEN('a')", "LEN", "len"},
        {"CHARINDEX('a', 'ba')", "CHARINDEX", "charindex"},
        {"NEWID()", "NEWID", "newid"},
    };

    private static boolean works(Connection con, String sql) {
        try (Statement st = con.createStatement()) {
            st.executeQuery(sql).close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public static String getUrl() {
        return url;
    }

    public static boolean isOpen() {
        return url != null;
    }

    public static Connection borrow() throws SQLException {
        if (url == null) {
            open();
        }
        Connection c;
        while ((c = IDLE.poll()) != null) {
            if (!c.isClosed()) {
                return c;
            }
        }
        return DriverManager.getConnection(url, "sa", "");
    }

    public static void giveBack(Connection c) {
        try {
            if (c == null || c.isClosed()) {
                return;
            }
            if (!c.getAutoCommit()) {
                c.rollback();
                c.setAutoCommit(true);
            }
            if (IDLE.size() < 16) {
                IDLE.add(c);
            } else {
                c.close();
            }
        } catch (SQLException e) {
            quietClose(c);
        }
    }

    private static void quietClose(Connection c) {
        try {
            c.close();
        } catch (SQLException ignored) {
            // already gone
        }
    }
}
