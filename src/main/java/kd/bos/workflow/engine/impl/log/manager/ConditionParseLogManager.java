/*
 * Declares the operations on condition parse log records: insert from a parameter object, paged
 * query and count by filters, and delete by business key and entity number or by a timer job.
 */
package kd.bos.workflow.engine.impl.log.manager;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntity;
import kd.bos.workflow.engine.impl.log.pojo.InsertConditionParseLogParam;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 条件解析日志管理
 */
public interface ConditionParseLogManager extends EntityManager<ConditionParseLogEntity> {

	/**
	 * Builds and stores a record from the execution, expression, result and key carried in the
	 * parameter.
	 */
	ConditionParseLogEntity insert(InsertConditionParseLogParam param);

	List<ConditionParseLogEntity> findByQueryFilters(int start, int limit, QFilter[] qFilters);

	int count(QFilter[] qFilters);

	/**
	 * Returns a long, the number of records removed for that business document.
	 */
	long delete(String businessKey, String entityNumber);

	void delete(JobEntity timerEntity);
}
