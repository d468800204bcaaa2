package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.List;

/**
 * One statement with the parameter rows to run it with, executed in batches of batchCount rows
 * when the command's SQL session is flushed.
 */
public class BatchSQLInfo {

    private final String sql;

    private final List<Object[]> params;

    private final int batchCount;

    public BatchSQLInfo(String sql, List<Object[]> params, Integer batchCount) {
        this.sql = sql;
        this.params = params != null ? params : new ArrayList<>();
        this.batchCount = batchCount == null || batchCount < 1 ? 1 : batchCount;
    }

    public BatchSQLInfo(String sql, int batchCount) {
        this(sql, new ArrayList<>(), batchCount);
    }

    public void addParam(Object[] param) {
        params.add(param);
    }

    public String getSql() {
        return sql;
    }

    public List<Object[]> getParams() {
        return params;
    }

    public int getBatchCount() {
        return batchCount;
    }
}
