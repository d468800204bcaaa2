/*
 * Wraps a wf_tasknavigation record. The name, number, parentid, sort name, rule id and the display
 * properties (count, activity state, images, menu SVG) live in the wrapped dynamic object. The
 * children list, the rule entity and the category are plain fields that the wrapped record does
 * not hold, so they have to be set again whenever a node is loaded. A caller builds the tree by
 * calling setChildren on each parent and can attach the matching rule with
 * setTaskCenterRuleEntity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_tasknavigation record.
 */
public class TaskCenterNavigationEntityImpl extends AbstractEntity implements TaskCenterNavigationEntity {

    /**
     * Child nodes held in memory only; null until setChildren is called.
     */
    protected List<TaskCenterNavigationEntity> children;

    /**
     * The rule this node opens, held in memory only. It is not kept in step with the stored
     * taskcenterruleid.
     */
    protected TaskCenterRuleEntity taskCenterRuleEntity;

    /** Menu category of the node in the navigation tree; not stored. */
    protected String category;

    public TaskCenterNavigationEntityImpl() {
    }

    public TaskCenterNavigationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_tasknavigation";
    }

    @Override
    public List<TaskCenterNavigationEntity> getChildren() {
        return children;
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public Long getParentid() {
        // The parent id is returned as read, without passing through normalizeId, unlike the rule
        // id.
        return dynamicObject.getLong("parentid");
    }

    @Override
    public String getSortName() {
        return dynamicObject.getString("sortName");
    }

    @Override
    public TaskCenterRuleEntity getTaskCenterRuleEntity() {
        return taskCenterRuleEntity;
    }

    @Override
    public Long getTaskcenterruleid() {
        return normalizeId(dynamicObject.getLong("taskcenterruleid"));
    }

    @Override
    public void setActivitstate(String activitstate) {
        dynamicObject.set("activitstate", activitstate);
    }

    @Override
    public void setChildren(List<TaskCenterNavigationEntity> children) {
        this.children = children;
    }

    @Override
    public void setCount(int count) {
        // Count, images and menu SVG have setters only on this type; they are read back through
        // the record.
        dynamicObject.set("count", count);
    }

    @Override
    public void setHoverImgSrc(String hoverImgSrc) {
        dynamicObject.set("hoverImgSrc", hoverImgSrc);
    }

    @Override
    public void setImgSrc(String imgSrc) {
        dynamicObject.set("imgSrc", imgSrc);
    }

    @Override
    public void setMenuSvg(String menuSvg) {
        dynamicObject.set("menuSvg", menuSvg);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public void setParentid(Long parentid) {
        dynamicObject.set("parentid", parentid);
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public void setName(String name) {
        // A plain string is written into the same name property that getName reads as a localized
        // string.
        dynamicObject.set("name", name);
    }

    @Override
    public void setSortName(String sortName) {
        dynamicObject.set("sortName", sortName);
    }

    @Override
    public void setTaskCenterRuleEntity(TaskCenterRuleEntity taskCenterRuleEntity) {
        this.taskCenterRuleEntity = taskCenterRuleEntity;
    }

    @Override
    public void setTaskcenterruleid(Long taskcenterruleid) {
        dynamicObject.set("taskcenterruleid", taskcenterruleid);
    }
}
