/*
 * Carries a caller's list request into the query commands as a plain serializable holder. Setters
 * return this, so a request can be built in one chain. The filter map and the filter list start
 * empty and are reset to empty when set to null, so readers never see null there. The getters hand
 * out the stored collections themselves, and the setters store the given ones without copying, so
 * a change on either side is seen by the other.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * What a caller asks of a process or task list (toHandle, handled, toApply, applyed, ...): the
 * user, the page, the order, the end, the bill type or entity, and its filters, both as named
 * values (sqlFilterMap) and as ready filters.
 */
public class ProcessDataEntityQueryParams implements Serializable {
    private static final long serialVersionUID = 1L;
    private String queryType;
    private Long userId;
    /**
     * start and limit stay 0 unless set; the no-argument and (queryType, userId) constructors
     * leave them so.
     */
    private int start;
    private int limit;
    private String orderBy;
    private String endType;
    private String billType;
    private String entityNumber;
    /**
     * Filter values by name, kept apart from the ready QFilter objects in qFilters.
     */
    private Map<String, String> sqlFilterMap = new HashMap<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public ProcessDataEntityQueryParams() {
    }

    /**
     * The primitive userId is boxed into the Long field, so this constructor cannot leave the user
     * null.
     */
    public ProcessDataEntityQueryParams(String queryType, long userId) {
        this.queryType = queryType;
        this.userId = userId;
    }

    /**
     * The only constructor that sets the page and the order; end, bill type and entity number stay
     * null.
     */
    public ProcessDataEntityQueryParams(Long userId, int start, int limit, String queryType, String orderBy) {
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.queryType = queryType;
        this.orderBy = orderBy;
    }

    public String getQueryType() {
        return queryType;
    }

    public ProcessDataEntityQueryParams setQueryType(String queryType) {
        this.queryType = queryType;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public ProcessDataEntityQueryParams setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public int getStart() {
        return start;
    }

    public ProcessDataEntityQueryParams setStart(int start) {
        this.start = start;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public ProcessDataEntityQueryParams setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public ProcessDataEntityQueryParams setOrderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String getEndType() {
        return endType;
    }

    public ProcessDataEntityQueryParams setEndType(String endType) {
        this.endType = endType;
        return this;
    }

    public String getBillType() {
        return billType;
    }

    public ProcessDataEntityQueryParams setBillType(String billType) {
        this.billType = billType;
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public ProcessDataEntityQueryParams setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public Map<String, String> getSqlFilterMap() {
        return sqlFilterMap;
    }

    public ProcessDataEntityQueryParams setSqlFilterMap(Map<String, String> sqlFilterMap) {
        // Null becomes a fresh empty map, so getSqlFilterMap stays non-null for callers that add
        // to it.
        this.sqlFilterMap = sqlFilterMap == null ? new HashMap<>() : sqlFilterMap;
        return this;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public ProcessDataEntityQueryParams setqFilters(List<QFilter> qFilters) {
        // Same rule as for the filter map: null becomes an empty list.
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        return this;
    }
}
