/*
 * A wf_tasknavigation menu node. Nodes form a tree through the stored parentid and an in-memory
 * list of children, and each node may be tied to a task center rule both by id and by a loaded
 * rule entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_tasknavigation.
 */
public interface TaskCenterNavigationEntity extends Entity {

    /**
     * Children are assembled by the caller; they are not read from the stored record.
     */
    List<TaskCenterNavigationEntity> getChildren();

    ILocaleString getName();

    String getNumber();

    Long getParentid();

    String getCategory();

    void setCategory(String category);

    String getSortName();

    /**
     * The loaded rule object, as distinct from the stored taskcenterruleid returned below.
     */
    TaskCenterRuleEntity getTaskCenterRuleEntity();

    Long getTaskcenterruleid();

    void setActivitstate(String activitstate);

    void setChildren(List<TaskCenterNavigationEntity> children);

    void setCount(int count);

    void setHoverImgSrc(String hoverImgSrc);

    void setImgSrc(String imgSrc);

    void setMenuSvg(String menuSvg);

    /**
     * Both setName overloads write the same name property, one as a localized value and one as a
     * plain string.
     */
    void setName(ILocaleString name);

    void setName(String name);

    void setNumber(String number);

    void setParentid(Long parentid);

    void setSortName(String sortName);

    void setTaskCenterRuleEntity(TaskCenterRuleEntity taskCenterRuleEntity);

    void setTaskcenterruleid(Long taskcenterruleid);
}
