/*
 * Holds the query settings for one main entity (the process or task table): its entity number, the
 * field lists for full and partial selects, a list of QFilter conditions, the order-by text and a
 * few string options. The process assistant filter builders read the QFilter list, put it after
 * their own conditions and store the combined list back here.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 流程/任务主表查询参数
 */
public class MainEntityQueryParams {

    // 主表名
    private String entityNumber;

    // 全字段查询
    private String queryALLFields;

    // 部分字段查询
    private String queryPartFields;

    // Qfilter 参数查询
    private List<QFilter> QFilter;

    // sql或者orderby查询
    private String orderBySql;

    //原生orderby
    private String originalOrderBySql;

    private String returnUpperResult;

    /**
     * Only the entity number is set here; every other field stays null until its setter is called,
     * so readers such as the filter builders check the QFilter list for null before appending it.
     */
    public MainEntityQueryParams(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getQueryALLFields() {
        return queryALLFields;
    }

    public void setQueryALLFields(String queryALLFields) {
        this.queryALLFields = queryALLFields;
    }

    public String getQueryPartFields() {
        return queryPartFields;
    }

    public void setQueryPartFields(String queryPartFields) {
        this.queryPartFields = queryPartFields;
    }

    public List<QFilter> getQFilter() {
        return QFilter;
    }

    public void setQFilter(List<QFilter> QFilter) {
        this.QFilter = QFilter;
    }

    public String getOrderBySql() {
        return orderBySql;
    }

    public void setOrderBySql(String orderBySql) {
        this.orderBySql = orderBySql;
    }

    public String getOriginalOrderBySql() {
        return originalOrderBySql;
    }

    public void setOriginalOrderBySql(String originalOrderBySql) {
        this.originalOrderBySql = originalOrderBySql;
    }

    public String getReturnUpperResult() {
        return returnUpperResult;
    }

    public void setReturnUpperResult(String returnUpperResult) {
        this.returnUpperResult = returnUpperResult;
    }
}
