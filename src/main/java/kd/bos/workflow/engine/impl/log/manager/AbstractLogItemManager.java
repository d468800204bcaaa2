/*
 * Base manager for log records kept in the log store, not in the main entity tables. Counting and
 * deleting go straight to LogORM, using the entity name that each subclass returns from
 * getEntityName.
 */
package kd.bos.workflow.engine.impl.log.manager;

import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 日志类数据的管理器：数据存于日志库，按日志实体读写
 */
public abstract class AbstractLogItemManager<T extends Entity> extends AbstractEntityManager<T> {

	protected AbstractLogItemManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	/**
	 * 满足条件的日志条数
	 */
	public int count(QFilter[] qFilters) {
		// Each call makes a new LogORM and counts rows of this manager's entity that match all the
		// given filters.
		return LogORM.create().count(getEntityName(), qFilters);
	}

	@Override
	public void deleteByFilters(QFilter[] qFilters) {
		// Deletes matching rows through LogORM in place of the inherited delete path, so no entity
		// objects are loaded first.
		LogORM.create().delete(getEntityName(), qFilters);
	}
}
