/*
 * Holds one bill's direct links: its entity and key, plus upstream and downstream bills, each
 * grouped as entity number to a set of business keys. Both maps start empty and their setters turn
 * null into a new empty map, so readers can iterate them without null checks.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 单据的关联数据：直接上游与直接下游单据，按实体标识分组的单据主键
 */
public class CustomRelationDatas implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private String businessKey;

    /**
     * Entity number to the keys of upstream bills of that entity; a set, so a key added twice is
     * held once.
     */
    private Map<String, Set<String>> sourceBills = new HashMap<>();

    private Map<String, Set<String>> targetBills = new HashMap<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public Map<String, Set<String>> getSourceBills() {
        return sourceBills;
    }

    public void setSourceBills(Map<String, Set<String>> sourceBills) {
        this.sourceBills = sourceBills != null ? sourceBills : new HashMap<>();
    }

    public Map<String, Set<String>> getTargetBills() {
        return targetBills;
    }

    public void setTargetBills(Map<String, Set<String>> targetBills) {
        this.targetBills = targetBills != null ? targetBills : new HashMap<>();
    }
}
