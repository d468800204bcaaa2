/*
 * Deletes every stored trace of a process instance and, recursively, of each instance whose
 * superProcessInstanceId points at it. For the instance itself it removes the running execution
 * tree and fires its end listeners. It then clears history, tasks, identity links, comments,
 * resources, precomputed data, logs, relations and every kind of job through the entity managers
 * of the command context. Finally it writes an operation log entry and sends a terminate message
 * only when a runtime execution existed. The same command context is passed to each recursive
 * child command, so all deletions share it.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/*
 * 删除与流程相关的所有数据
 */
public class DeleteAllRuntimeDatasByProcessInstanceIdCmd implements Command<Void>,Serializable{
	private static final long serialVersionUID = 6176482478301997488L;
	
	/**
	 * Message type sent asynchronously once a running instance has been removed.
	 */
	private static final String TERMINATE = "terminate";
	private static final String PROCESSINSTANCEID = "processinstanceid";
	/**
	 * This manager is fetched by its fully qualified class name rather than by class object.
	 */
	private static final String EVENTLOGENTRYESENTITYMANAGER = "kd.bos.workflow.engine.impl.log.manager.EventLogEntryEsEntityManager";

    protected Long processInstanceId;
    private Log log = LogFactory.getLog(getClass());

	/**
	 * 删除流程相关数据
	 */
	public DeleteAllRuntimeDatasByProcessInstanceIdCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Rejected before any deletion starts, so nothing is partly removed.
		if (processInstanceId == null)
			throw new WFIllegalArgumentException("processInstanceId is null");
		
		// The parent's own data goes first. Children are then found through their own history
		// records, whose superProcessInstanceId still names this instance. Each child command
		// recurses the same way, so grandchildren are removed too.
		deleteProcessInstanceDatas(commandContext);
		// delete children
		QFilter[] filters = {new QFilter("superProcessInstanceId", "=", processInstanceId)};
		List<HistoricProcessInstanceEntity> children = commandContext.getHistoricProcessInstanceEntityManager()
				.findByQueryFilters(filters);
		// A chain of nested call activities recurses once per level, so deep nesting means deep
		// Java recursion.
		if (children != null && !children.isEmpty()) {
			for (HistoricProcessInstanceEntity child : children) {
				new DeleteAllRuntimeDatasByProcessInstanceIdCmd(child.getId()).execute(commandContext);
			}
		}

		return null;
	}

	/*
	 * delete all datas related a process instance
	 */
	private void deleteProcessInstanceDatas(CommandContext commandContext) {
		log.debug("DeleteAllRuntimeDatasByProcessInstanceIdCmd processInstanceId : " + processInstanceId);
		// Filter on the lower-case processinstanceid key, reused by the managers below whose
		// entities name it that way; other managers get fresh filters on processInstanceId or
		// procinstid to match their own property names.
		QFilter[] qFilters = getFilters(PROCESSINSTANCEID);

		// delete runtime process instance
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(processInstanceId);
		if (execution != null) {
			commandContext.getExecutionEntityManager().deleteProcessInstance(processInstanceId,null, false);
			// end listener
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
			commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
					.executeExecutionListeners(process, execution, "end");
		}

		// remove history ProcessInstance
		HistoricProcessInstanceEntity entity = commandContext.getHistoricProcessInstanceEntityManager()
				.findById(processInstanceId);
		// A missing record is tolerated: the history entity is deleted only if found, and
		// filter-based deletes simply match nothing.
		if (entity != null) {
			commandContext.getHistoricProcessInstanceEntityManager().delete(entity);
		}

		// remove tasklist
		commandContext.getTaskEntityManager().deleteTasksByProcessInstanceId(processInstanceId, null, true);

		// delete identityLinks
		commandContext.getIdentityLinkEntityManager().deleteIdentityLinksByProcessInstanceId(processInstanceId);

		// delete WFCommentEntity
		commandContext.getTrdCommentEntityManager().deleteByFilters(getFilters("processInstanceId"));
		
		// remove dynamicResource
		commandContext.getDynamicResourceEntityManager().deleteByFilters(getFilters("processInstanceId"));
		//删除预计算实例数据
		commandContext.getPreComputorEntityManager().deleteInstanceByProcInstId(processInstanceId);
		
		commandContext.getFeedbackEntityManager().deleteByFilters(getFilters("processInstanceId"));

		// remove ActivityInstances
		commandContext.getHistoricActivityInstanceEntityManager()
				.deleteHistoricActivityInstancesByProcessInstanceId(processInstanceId);

		// remove taskinstance
		commandContext.getHistoricTaskInstanceEntityManager()
				.deleteHistoricTaskInstancesByProcessInstanceId(processInstanceId);

		// remove HistoricIdentityLinks
		commandContext.getHistoricIdentityLinkEntityManager()
				.deleteHistoricIdentityLinksByProcInstance(processInstanceId);

		// remove HistoricDynamicResource
		commandContext.getHistoricDynamicResourceEntityManager().deleteByFilters(getFilters("processInstanceId"));

		// remove VariableInstance
		commandContext.getHistoricVariableInstanceEntityManager()
				.deleteHistoricVariableInstanceByProcessInstanceId(processInstanceId);
		
		// delete CommentEntity
		commandContext.getCommentEntityManager().deleteCommentsByProcessInstanceId(processInstanceId);
		commandContext.getHistoricFeedbackEntityManager().deleteByFilters(qFilters);
		
		commandContext.getHistoricAttachmentEntityManager().deleteByFilters(qFilters);
		commandContext.getAuditPointInstanceEntityManager().deleteByFilters(qFilters);
		commandContext.getHistoricProcCompactEntityManager().deleteHistoricActInstWideEntityByProcInstId(processInstanceId);
		
		commandContext.getHiUserActInstEntityManager().deleteByProinstId(processInstanceId);
		commandContext.getRuleTaskRelationEntityManager().deleteByFilters(this.getFilters("processinstanceid"));
		//删除条件解析日志
		commandContext.getConditionParseLogManager().deleteByFilters(this.getFilters("processinstanceid"));
		//删除流转关系
		commandContext.getCirculateRelationEntityManager().deleteByFilters(getFilters("procinstid"));
		commandContext.getTrdProcRelationEntityManager().deleteByFilters(getFilters("procinstid"));
		commandContext.getExeConversionEntityManager().deleteByFilters(getFilters("procinstid"));
		commandContext.getHistoricConditionRuleInstanceEntityManager().deleteHisCondRuleInstByProcInstId(processInstanceId);
		
		// delete all jobs
		commandContext.getJobEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getFailedJobEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getTimerJobEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getDeadLetterJobEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getHistoricJobRecordEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getSuspendedJobEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getEventLogEntryEntityManager().deleteByFilters(qFilters);
		//删除详细日志
		commandContext.getDetailLogEntityManager().deleteByFilters(getFilters("procinstid"));
		//删除任务处理日志
		commandContext.getTaskHandleLogEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getDurationDetailEntityManager().deleteByFilters(getFilters("processinstanceid"));
		//删除操作日志
		commandContext.getOperationLogEntityManager().deleteByFilters(getFilters("procinstid"));
		commandContext.getEntityManager(RuntimeParseLogManager.class).deleteByFilters(qFilters);
		
		// Same lower-case filter as the event log entries, applied to the store resolved by class
		// name.
		commandContext.getEntityManager(EVENTLOGENTRYESENTITYMANAGER).deleteByFilters(qFilters);

		// add opLog
		WfUtils.addOpLog("wf_execution", "delete",
				new MultiLangEnumBridge("\u5220\u9664\u6d41\u7a0b", "DeleteAllRuntimeDatasByProcessInstanceIdCmd_2", "bos-wf-engine"),
				new MultiLangEnumBridge("流程实例ID：[%s]", "DeleteAllRuntimeDatasByProcessInstanceIdCmd_3", "bos-wf-engine"), processInstanceId);
		
		// An instance that existed only in history gets no terminate message.
		if(execution !=null){
			//条件语义：流程存在 ，才发送消息；流程可以不存在
			commandContext.getMessageService().sendProcessInstanceAsync(processInstanceId,TERMINATE);
		}
	}

	/**
	 * Builds a new one-element array per call, equality on the given property against
	 * processInstanceId, so callers never share each other's filters.
	 */
	private QFilter[] getFilters(String property) {
		return new QFilter[] { new QFilter(property, "=", processInstanceId) };
	}
}
