/*
 * Declares the read and maintenance contract for workflow history. It offers query builders for
 * historic process, activity, task and variable entities, and lookups by ids, business keys or
 * task. It also has paged fetches with counts for history listings and operations that compact,
 * recover and delete finished process data. Ids are mostly boxed Long values, though some lookups
 * take them as strings. Third-party data-source records are found by process instance or calling
 * execution together with an engine instance number.
 */
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigParam;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;

public interface HistoryService {
	/**
	 * Each of the four create...Query methods returns an EntityQueryBuilder bound by type to one
	 * historic entity class.
	 */
	EntityQueryBuilder<HistoricProcessInstanceEntity> createHistoricProcessInstanceQuery();

	EntityQueryBuilder<HistoricActivityInstanceEntity> createHistoricActivityInstanceQuery();

	EntityQueryBuilder<HistoricTaskInstanceEntity> createHistoricTaskInstanceQuery();

	EntityQueryBuilder<HistoricVariableInstanceEntity> createHistoricVariableInstanceQuery();

	/**
	 * Takes a task id, a process instance id and a type, and returns one identity link rather than
	 * a list.
	 */
	HistoricIdentityLinkEntity getHistoricIdentityLink(Long taskId, Long procInstId, String type);

	List<HistoricVariableInstanceEntity> getHistoricVariableInstanceEntityByTaskId(Long taskId);

	HistoricProcessInstanceEntity getHistoricProcessInstance(Long processInstanceId);

	/**
	 * 查询同根的所有流程实例
	 * 
	 * @param processInstanceId
	 * @return
	 */
	List<HistoricProcessInstanceEntity> getSameRootHistoricProcessInstance(Long processInstanceId);

	/**
	 * 流程实例的所有节点Activity，按照结束时间升序
	 * 
	 * @param procInstId
	 * @return
	 */
	List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long procInstId);

	/**
	 * Returns a list for an activity id but a single entity for an activity instance id, as in the
	 * next method.
	 */
	List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceIdAndActivityId(Long procInstId,
			String activityId);

	HistoricActivityInstanceEntity getHistoricActivityByProcessInstanceIdAndActivityInstId(Long procInstId,
			Long actInstId);

	/**
	 * 根据BusKey和ActInstId,获取HisActinst
	 * 
	 * @param busKey
	 * @param actInstId
	 * @return
	 */
	HistoricActivityInstanceEntity getHistoricActivityByBusinessKeyAndActivityInstId(String busKey, Long actInstId);

	/**
	 * 根据BusinessKey和实体编号,获取HisActinst
	 * 
	 * @param businessKey
	 * @param entityNumber
	 * @return
	 */
	List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeyAndEntityNubmer(String businessKey,
			String entityNumber);

	/**
	 * Takes a set of business keys; the next method applies the same three filters to a set of
	 * parent process instance ids instead.
	 */
	List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeysAndActType(Set<String> businessKeys,
			String activityType, String actKey, String entityNumber);

	List<HistoricActivityInstanceEntity> getHistoricActivityByActivityType(Set<Long> parentProcInstIds,
			String activityType, String actKey, String entityNumber);

	HistoricActivityInstanceEntity getHistoricActivityByTaskId(Long taskId);

	Long getProcInstIdFromHistoricActivityByBusinessKey(String businessKey, String processDefinitionId);

	/**
	 * recoverProcDataFromWide and both compact methods work on explicit lists of process instance
	 * ids.
	 */
	void recoverProcDataFromWide(List<Long> procInstIds);

	/**
	 * Deprecated in favour of the overload that also takes an EntityCompactConfigParam.
	 */
	@Deprecated
	void compactFinishedProcessDatas(List<Long> procInstIds);

	void compactFinishedProcessDatas(List<Long> procInstIds, EntityCompactConfigParam entityCompactConfigParam);

	String getLatestTaskHandleState(Long taskId, String step);

	/**
	 * Neither delete method takes arguments, so nothing the caller passes limits what they remove.
	 */
	void deleteFinishedProcessDatas();

	void deleteEventFinishedDatas();

	/**
	 * getHistoricalProcessesData and getViewBillsData share the same paging and filter parameters.
	 * Each has a count method below that takes an entity name and a filter join instead.
	 */
	DynamicObjectCollection getHistoricalProcessesData(int start, int limit, String fields, String order,
			List<Object> processdefinitionkey, String select, boolean withParticipant);

	DynamicObjectCollection getViewBillsData(int start, int limit, String fields, String order,
			List<Object> processdefinitionkey, String select);

	long getViewBillsCount(String entityName, String filterJoin, List<Object> processdefinitionkey);

	/**
	 * This overload has no withDetail flag; the next one adds it.
	 */
	long getHistoricalProcessesDataCount(String entityName, String filterJoin, List<Object> allProcDefKeys);

	long getHistoricalProcessesDataCount(String entityName, String filterJoin, List<Object> allProcDefKeys,
			boolean withDetail);

	/**
	 * 根据执行实例id和变量名批量获取变量。
	 *
	 * @param executionId
	 * @param varNames
	 * @return 变量值
	 */
	Map<String, Object> getHistoricVariableByExecution(Long executionId, String[] varNames);

	/**
	 * The ids arrive as strings, and the result groups lists of property maps under string keys.
	 */
	Map<String, List<Map<String, Object>>> getActInstInfo(String entityName, List<String> actInstIds,
			boolean isMsgId);

	/**
	 * 获取指定流程的指定活动
	 * 
	 * @param procInstId
	 * @param activityId
	 * @return
	 */
	HistoricActivityInstanceEntity findActivity(Long procInstId, String activityId);

	/**
	 * 查询指定流程实例的所有表达式解析异常
	 * 
	 * @param procInstId
	 * @param actInstId
	 * @return
	 */
	List<ConditionParseLogEntity> findConditionParseListBy(String procInstId, String actInstId);

	/**
	 * 获取表达式解析异常，根据主键ID
	 * 
	 * @param id
	 * @return
	 */
	ConditionParseLogEntity findConditionParseListById(Long id);

	/**
	 * 查询指定actInstId的历史节点数据
	 * 
	 * @param procInstId
	 * @param actInstId
	 * @return
	 */
	HistoricActivityInstanceEntity findHisActInstanceBy(String procInstId, Long actInstId);

	/**
	 * 获取三方流程信息
	 * @param currentNumber 当前引擎实例编号
	 * @param processInstanceId 当前流程实例id
	 * @return
	 */
	List<HistoricTrdDataSourceRecordEntity> findTrdDataSourceRecords(Long processInstanceId, String currentNumber);

	/**
	 * Pairs an id with an engine instance number, as findTrdDataSourceRecords does. Here the id is
	 * the calling execution and one record comes back, whereas the next method returns a list for
	 * a super process instance.
	 */
	HistoricTrdDataSourceRecordEntity getTrdDataSourceProcessInfoByCallExecutionId(Long callExecutionId, String number);

	List<HistoricTrdDataSourceRecordEntity> getTrdDataSourceProcessInfoBySuperProcInstId(Long superProcInstId, String number);
}
