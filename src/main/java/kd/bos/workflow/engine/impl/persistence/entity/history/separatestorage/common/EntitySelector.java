/*
 * Queries one entity through QueryServiceHelper with the given fields, filters, order and row
 * limit, and carries the storage key. AbstractCollector builds one of these per storage. Its
 * paging creator passes start + limit as top, so each storage returns its first rows up to the
 * page end: start 20 and limit 10 give top 30. count() ignores fields, order and top and counts
 * every matching row.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A query of an entity of one storage through the ORM.
 */
public class EntitySelector implements ISelector {

    private final String algoKey;

    private final String entityNumber;

    private final String fields;

    private final QFilter[] filters;

    private final String orderBy;

    /**
     * The row limit handed to the query; the count-only creator in AbstractCollector passes -1
     * here.
     */
    private final int top;

    private final String separateStorageKey;

    public EntitySelector(String algoKey, String entityNumber, String fields, QFilter[] filters, String orderBy,
        int top, String separateStorageKey) {
        this.algoKey = algoKey;
        this.entityNumber = entityNumber;
        this.fields = fields;
        this.filters = filters;
        this.orderBy = orderBy;
        this.top = top;
        this.separateStorageKey = separateStorageKey;
    }

    @Override
    public String getSeparateStorageKey() {
        return separateStorageKey;
    }

    @Override
    public DataSet select() {
        return QueryServiceHelper.queryDataSet(algoKey, entityNumber, fields, filters, orderBy, top);
    }

    @Override
    public int count() {
        // Only id is queried, with no order and no limit, so the count is not capped by top.
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityNumber, "id", filters, null, -1)) {
            int count = 0;
            while (ds.hasNext()) {
                ds.next();
                count++;
            }
            return count;
        }
    }
}
