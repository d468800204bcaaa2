/*
 * Exposes the bill being processed: its business key, its entity number and the current task.
 */
package kd.bos.workflow.engine.impl.el;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 执行实例所处理的业务：单据编码、单据主键与当前任务
 */
public interface IBusinessModel {

	String getBusinessKey();

	String getEntityNumber();

	TaskEntity getCurrentTask();
}
