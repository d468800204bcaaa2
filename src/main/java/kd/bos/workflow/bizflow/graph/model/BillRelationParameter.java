/*
 * Carries one relation-graph request. Entity, app, direction, the other-relations flag and the
 * permission strategy are fixed at construction, while the business key and the optional selected
 * rows are set afterwards. The two shorter constructors chain to the full one, defaulting
 * loadOtherRelations to false and permStrategy to null.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;

/**
 * 单据关联关系图的请求参数
 */
public class BillRelationParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private String businessKey;

    private String appId;

    /**
     * 是否横向展示
     */
    private boolean horizontal;

    /**
     * 是否加载其它关系（凭证、自定义关系）
     */
    private boolean loadOtherRelations;

    /**
     * 权限校验策略，空时按 all 处理
     */
    private String permStrategy;

    /**
     * 选中的分录行，为空时按整单展示
     */
    private SelectedRowData rowData;

    public BillRelationParameter(String entityNumber, String appId, boolean horizontal) {
        this(entityNumber, appId, horizontal, false);
    }

    public BillRelationParameter(String entityNumber, String appId, boolean horizontal, boolean loadOtherRelations) {
        this(entityNumber, appId, horizontal, loadOtherRelations, null);
    }

    /**
     * Leaves businessKey and rowData null, so callers that need them must call the setters before
     * using the parameter.
     */
    public BillRelationParameter(String entityNumber, String appId, boolean horizontal, boolean loadOtherRelations,
            String permStrategy) {
        this.entityNumber = entityNumber;
        this.appId = appId;
        this.horizontal = horizontal;
        this.loadOtherRelations = loadOtherRelations;
        this.permStrategy = permStrategy;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    /**
     * No constructor sets this; BOTPRelationGraphUtil passes it, together with the entity number,
     * to the provider it picks.
     */
    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public boolean isLoadOtherRelations() {
        return loadOtherRelations;
    }

    public String getPermStrategy() {
        return permStrategy;
    }

    /**
     * Null unless setRowData was called.
     */
    public SelectedRowData getRowData() {
        return rowData;
    }

    public void setRowData(SelectedRowData rowData) {
        this.rowData = rowData;
    }
}
