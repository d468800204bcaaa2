/*
 * Runs one SQL query with positional parameters on the workflow database route and carries the key
 * of the storage it was built for. AbstractCollector creates one of these per storage and joins
 * the rows they return. count() runs the full query again and walks every row, so each call costs
 * a complete query.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * A query of the tables of one storage in the workflow's own SQL.
 */
public class DefaultSqlSelector implements ISelector {

    private final String algoKey;

    private final String sql;

    private final List<Object> params;

    private final String separateStorageKey;

    public DefaultSqlSelector(String algoKey, String sql, List<Object> params, String separateStorageKey) {
        this.algoKey = algoKey;
        this.sql = sql;
        this.params = params;
        this.separateStorageKey = separateStorageKey;
    }

    @Override
    public String getSeparateStorageKey() {
        return separateStorageKey;
    }

    @Override
    public DataSet select() {
        // A null parameter list becomes an empty array, so SQL without parameters can pass null
        // instead of a list.
        return DB.queryDataSet(algoKey, DBRoute.workflow, sql, params == null ? new Object[0] : params.toArray());
    }

    @Override
    public int count() {
        try (DataSet ds = select()) {
            int count = 0;
            while (ds.hasNext()) {
                ds.next();
                count++;
            }
            return count;
        }
    }
}
