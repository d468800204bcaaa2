/*
 * Per-card result of a permission check: the flag is fixed at construction, while the loaded bill
 * and the unreadable field names are filled in later.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 卡片单据信息：当前用户是否有查看权限、加载的单据数据及不可读字段
 */
public class CardBillInfo {

    private final boolean hasPermission;

    private DynamicObject bill;

    private Set<String> canNotReadFields = new HashSet<>();

    public CardBillInfo(boolean hasPermission) {
        this.hasPermission = hasPermission;
    }

    public boolean isHasPermission() {
        return hasPermission;
    }

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    /**
     * Never null; an empty set means every field may be read.
     */
    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public void setCanNotReadFields(Set<String> canNotReadFields) {
        // A null argument is swapped for a new empty set, which is how the getter's non-null rule
        // holds; a non-null set is kept, not copied.
        this.canNotReadFields = canNotReadFields != null ? canNotReadFields : new HashSet<>();
    }
}
