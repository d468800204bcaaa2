/* Stand-in for the host platform's database: SQL Server functions registered in H2 where it lacks them. */
package kd.bos.db;

import java.sql.Timestamp;

public final class SqlFunctions {
    private SqlFunctions() {
    }

    public static Timestamp getdate() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Object isnull(Object value, Object replacement) {
        return value == null ? replacement : value;
    }

    public static Integer len(String s) {
        return s == null ? null : s.replaceAll("\\s+$", "").length();
    }

    public static Integer charindex(String find, String in) {
        return find == null || in == null ? null : in.indexOf(find) + 1;
    }

    public static String newid() {
        return java.util.UUID.randomUUID().toString();
    }
}
