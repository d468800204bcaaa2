/*
 * Builds a SQL script that recreates one process template's stored rows. For each table (the
 * template table, its language table and, when the template has a nonzero resource id, the
 * byte-array table), rows whose fid equals the id are read. Each table then gets a DELETE by fid
 * followed by one INSERT per row. A missing template gives an empty string. The app appears only
 * in the header comment line.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

/**
 * 模板的预置数据脚本：模板、模板多语言与模板资源的当前数据，写成先删后插的SQL语句（供应用 app 预置）。
 */
public class GetProcTemplatePresetSQLCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private String app;
    private Long templateId;

    public GetProcTemplatePresetSQLCmd(String app, Long templateId) {
        this.app = app;
        this.templateId = templateId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        ProcTemplateEntity template = commandContext.getProcTemplateEntityManager().findById(templateId);
        if (template == null) {
            // A missing template yields an empty script, without even the header line.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("-- preset process template ").append(template.getNumber()).append(" of app ").append(app).append('\n');
        appendTable(sb, "t_wf_proctemplate", templateId);
        appendTable(sb, "t_wf_proctemplate_l", templateId);
        // A null or zero resource id means the template has no resource, so no byte-array section
        // is written.
        if (template.getResourceId() != null && template.getResourceId() != 0L) {
            appendTable(sb, "t_wf_gebytearray", template.getResourceId());
        }
        return sb.toString();
    }

    private static void appendTable(StringBuilder sb, String table, Long id) {
        // Column names are lowercased and each value goes through literal, so each INSERT lists
        // every column in the table's own order.
        List<String> inserts = DB.query(DBRoute.workflow, "select * from " + table + " where fid = ?",
            new Object[] { id }, rs -> {
                List<String> rows = new ArrayList<>();
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    StringBuilder cols = new StringBuilder();
                    StringBuilder vals = new StringBuilder();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        cols.append(i > 1 ? ", " : "").append(meta.getColumnName(i).toLowerCase());
                        vals.append(i > 1 ? ", " : "").append(literal(rs.getObject(i)));
                    }
                    rows.add(String.format("INSERT INTO %s (%s) VALUES (%s);", table, cols, vals));
                }
                return rows;
            });
        // A table without rows for the id gets neither a DELETE nor INSERTs, so the script never
        // deletes rows it would not put back.
        if (inserts.isEmpty()) {
            return;
        }
        sb.append(String.format("DELETE FROM %s WHERE fid = %s;", table, id)).append('\n');
        for (String insert : inserts) {
            sb.append(insert).append('\n');
        }
    }

    /**
     * Turns a column value into a SQL literal. Null becomes NULL, numbers are unquoted, dates are
     * formatted in the JVM's default time zone without milliseconds, and byte arrays are written
     * in hex. Anything else is quoted with single quotes doubled, e.g. it's becomes 'it''s'.
     */
    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Date) {
            // A new formatter for each value, since SimpleDateFormat keeps mutable state.
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        if (value instanceof byte[]) {
            return hexLiteral((byte[]) value);
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, e.g. {0x0A, 0xFF} gives
     * X'0aff'.
     */
    private static String hexLiteral(byte[] bytes) {
        StringBuilder hex = new StringBuilder("X'");
        for (byte b : bytes) {
            // Masking with 0xF is what keeps negative bytes right: (byte) 0xFF >> 4 is -1, and -1
            // & 0xF is 15, giving f.
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.append('\'').toString();
    }
}
