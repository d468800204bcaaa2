/*
 * Declares the data a task-center rule carries: its owner and identity, its matching condition (as
 * an id, an expression and a model), the operations it runs, and boolean settings read and written
 * by key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public interface TaskCenterRuleEntity extends Entity {

    Long getUserid();

    void setUserid(Long userid);

    ILocaleString getName();

    void setName(ILocaleString name);

    String getNumber();

    void setNumber(String number);

    String getActivitstate();

    void setActivitstate(String activitstate);

    DynamicObjectCollection getEntryentity();

    void setEntryentity(DynamicObjectCollection entryentity);

    Long getConditionalruleid();

    void setConditionalruleid(Long conditionalruleid);

	String getExpression();

	void setExpression(String expression);

	ConditionalRuleEntity getConditionalRuleModel();

	void setConditionalRuleModel(ConditionalRuleEntity conditionalRuleModel);

	/**
	 * When a navigation entry is inserted with a rule, its manager writes folderId JSON into the
	 * first element of this list, so that path needs the list to be non-empty.
	 */
	List<TaskCenterOperationMetaEntity> getOperationMetas();

	void setOperationMetas(List<TaskCenterOperationMetaEntity> operationMetas);

    String getType();

    void setType(String type);

    boolean isAutoExeNextTask();

    void setAutoExeNextTask(boolean autoExeNextTask);

    String getConfig();

    void setConfig(String config);

    boolean getConfigBoolean(String key);

    void putConfigBoolean(String key, boolean value);
}
