/*
 * Models one bill node in the bill relation graph. It holds the bill's identity, status,
 * permission and tenant details, card size and flags, links to its flow element and sequence
 * flows, and lists of source and target relations. Identity rests on getUniqueKey, which falls
 * back to the business key, and equals, hashCode and toString all use it. getResourceId and
 * getSelf can fall back to another relation registered under the same unique key in a
 * caller-supplied map when this one lacks the value.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;

/**
 * 关联单据模型
 */
public class BillRelation {
    /**
     * This id is plain data; equality and hashing use the unique key, not this value.
     */
    private Long id;

    /**
     * 编号
     */
    private String billNo;

    /**
     * 实体标识
     */
    private String entityNumber;

    /**
     * 实体名称
     */
    private String entityName;

    /**
     * 单据唯一标识
     */
    private String uniqueKey;

    /**
     * 单据主键
     */
    private String businessKey;

    private String activityType;
    /**
     * 活跃节点id(若在审批节点中)
     */
    private Long activityInstId;
    /**
     * 状态
     */
    private String status;

    /**
     * 是否存在自定义关联关系
     */
    private boolean hasCustomRelation;

    /**
     * 是否有权限
     */
    private boolean hasPermission;

    /**
     * 账套ID
     */
    private String accountId;

    /**
     * 租户ID
     */
    private String tenantId;

    private int x;

    private int y;

    /**
     * 宽度
     */
    private int width = 216;

    /**
     * 高度
     */
    private int height = 132;

    /**
     * 是否开始节点
     */
    private boolean root;

    private boolean virtual;

    /**
     * 是否影子节点
     */
    private boolean shadow;

    /**
     * 资源key
     */
    private String resourceId;

    /**
     * 卡片渲染数据
     */
    protected BillCardData cardData;

    /**
     * 单据类型
     */
    private Long billTypeId;

    /**
     * 布局表单标识
     */
    private String layoutFormId;

    /**
     * 自身流程节点
     */
    private FlowElement self;

    /**
     * 单据数据
     */
    private Map<String, Object> datas = new HashMap<>();

    /**
     * The source and target flow lists start empty and have no setters, so callers add to the
     * lists returned by the getters in place.
     */
    private List<SequenceFlow> srcFlows = new ArrayList<>();

    private List<SequenceFlow> tgtFlows = new ArrayList<>();

    /**
     * The neighbour relation lists also start empty, and their setters replace the list object
     * rather than copying it.
     */
    private List<BillRelation> sources = new ArrayList<>();

    private List<BillRelation> targets = new ArrayList<>();

    /**
     * A plain relation gets a BillCardData; StackedBillRelation replaces it with its own card data
     * type in its constructor.
     */
    public BillRelation(){
        this.cardData = new BillCardData();
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return this.billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityNumber() {
        return this.entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getUniqueKey() {
        // An empty or unset unique key falls back to the business key, which is itself an empty
        // string when null, so this method never returns null.
        if(WfUtils.isNotEmpty(this.uniqueKey)){
            return uniqueKey;
        }
        return getBusinessKey();
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public void setUniqueKey(String entityNumber, String businessKey) {
        // Derives the key from the entity number and business key through the graph utility
        // instead of storing either value directly.
        this.uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey);
    }

    public String getBusinessKey() {
        // Null is mapped to an empty string so that getUniqueKey, hashCode and equals never meet a
        // null.
        return businessKey != null? businessKey: "";
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isHasCustomRelation() {
        return hasCustomRelation;
    }

    public void setHasCustomRelation(boolean hasCustomRelation) {
        this.hasCustomRelation = hasCustomRelation;
    }

    public boolean isHasPermission() {
        return hasPermission;
    }

    public void setHasPermission(boolean hasPermission) {
        this.hasPermission = hasPermission;
    }

    public List<BillRelation> getSources() {
        return sources;
    }

    public void setSources(List<BillRelation> sources) {
        this.sources = sources;
    }

    public List<BillRelation> getTargets() {
        return targets;
    }

    public void setTargets(List<BillRelation> targets) {
        this.targets = targets;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getResourceId(){
        return resourceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isCrossTenant(){
        // The decision rests on the tenant and account ids alone, passed to the graph utility.
        return BizFlowGraphUtil.isCrossTenant(tenantId, accountId);
    }

    public String getResourceId(Map<String, BillRelation> relMap) {
        // When this relation has no resource id, it borrows the one from the relation stored under
        // the same unique key. If no such relation is found, its own value, possibly null or
        // empty, is returned.
        if (WfUtils.isEmpty(resourceId)){
            // 自身无资源ID时，取映射中同一单据的资源ID
            BillRelation relation = relMap.get(this.getUniqueKey());
            if (relation != null){
                return relation.getResourceId();
            }
        }
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public BillCardData getCardData() {
        return cardData;
    }

    public Long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public String getLayoutFormId() {
        return layoutFormId;
    }

    public void setLayoutFormId(String layoutFormId) {
        this.layoutFormId = layoutFormId;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isShadow() {
        return shadow;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public FlowElement getSelf() {
        return self;
    }

    public FlowElement getSelf(Map<String, BillRelation> relMap) {
        // Same fallback as getResourceId: a missing flow element is taken from the map's relation
        // with the same unique key.
        if (self == null){
            // 自身无流程节点时，取映射中同一单据的流程节点
            BillRelation relation = relMap.get(this.getUniqueKey());
            if (relation != null){
                return relation.getSelf();
            }
        }
        return self;
    }

    public void setSelf(FlowElement self) {
        this.self = self;
        // Data already on this relation wins: the element's data map becomes the relation's map,
        // and the earlier entries are written over it. For example, if both hold status, this
        // relation's value is kept. With a null element or no element data, the map is left as it
        // is.
        if(self != null && self.getDatas() != null){
            //已有数据覆盖self中的同名数据
            Map<String , Object> temp = this.getDatas();
            this.datas = self.getDatas();
            this.datas.putAll(temp);
        }
    }

    public List<SequenceFlow> getSrcFlows() {
        return srcFlows;
    }

    public List<SequenceFlow> getTgtFlows() {
        return tgtFlows;
    }

    public Long getActivityInstId() {
        return activityInstId;
    }

    public void setActivityInstId(Long activityInstId) {
        this.activityInstId = activityInstId;
    }

    public Map<String, Object> getDatas() {
        return datas;
    }

    @Override
    public int hashCode(){
        // Hash and equality both use the unique key, so changing the unique or business key after
        // the relation is placed in a hash set or used as a map key breaks lookups.
        return getUniqueKey().hashCode();
    }

    @Override
    public boolean equals(Object other){
        if(other instanceof BillRelation){
            // Relations of any subclass are equal when their unique keys match, so a stacked and a
            // plain relation for the same key compare equal. Two relations with neither key set
            // both yield an empty key and are also equal.
            return this.getUniqueKey().equals(((BillRelation)other).getUniqueKey());
        }
        return false;
    }

    @Override
    public String toString(){
        return this.getUniqueKey();
    }
}
