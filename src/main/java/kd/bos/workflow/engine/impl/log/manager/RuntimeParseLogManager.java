/*
 * Declares queries on runtime parse log records: a page of records by filters with an order hint,
 * and a count by filters.
 */
package kd.bos.workflow.engine.impl.log.manager;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 运行时解析日志管理
 */
public interface RuntimeParseLogManager extends EntityManager<RuntimeParseLogEntity> {

	/**
	 * The start and limit set the page; orderBy is only a hint, and its effect depends on the
	 * implementation.
	 */
	List<RuntimeParseLogEntity> findByQueryFilters(int start, int limit, QFilter[] qFilters, String orderBy);

	int count(QFilter[] qFilters);
}
