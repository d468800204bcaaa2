/*
 * Writes one work-transfer log row and reads back transfer history for a process instance.
 * insertWorksTransferLog creates an entity and stamps it with a dated batch message. It then fills
 * the entity from the execution, task, process definition and role, in that order, before setting
 * auditors, type and creator and inserting it. Later steps can overwrite number, name and bill
 * number written by earlier ones, so the call order inside insertWorksTransferLog matters.
 * getWorksTransferLog queries only "execution"-type rows, newest first.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import java.text.SimpleDateFormat;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class WorksTransferLogEntityManagerImpl extends AbstractEntityManager<WorksTransferLogEntity>
		implements WorksTransferLogEntityManager {

	public WorksTransferLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends WorksTransferLogEntity> getManagedEntityClass() {
		return WorksTransferLogEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Default column list for queries on this entity; getWorksTransferLog narrows it to just
		// the two auditor columns.
		return "id,batchnomsg,number,name,procversion,billno,taskid,processdefinitionid,roleid," +
				   "origauditorid,origauditorname,newauditorid,newauditorname,type,activityid,activityname," +
				   "creatorid,createdate,modifierid,modifydate";
	}

	@Override
	public void insertWorksTransferLog(Long origAuditorId, String newAuditorIds, Long taskId, Long procDefId,
			Long roleId, String activityId, String transferType) {

		WorksTransferLogEntity worksTransferLogEntity = this.create();

		//批次消息
		ILocaleString batchNoMsg = this.getBatchNoMsg();
		if (!WfUtils.isEmpty(batchNoMsg)) {
			worksTransferLogEntity.setBatchNoMsg(batchNoMsg);
		}

		// For the "execution" type, the taskId argument carries a process instance id, not a task
		// id; any other type leaves the entity untouched here.
		setExecutionWorksTransferLog(taskId, transferType, worksTransferLogEntity);

		// The task lookup is skipped for executions because taskId is not a task there. For other
		// types, an empty procDefId is replaced by the task's process definition id when the task
		// exists.
		if (!"execution".equalsIgnoreCase(transferType)) {
			procDefId = setTaskWorksTransferLog(taskId, procDefId, worksTransferLogEntity);
		}

		// Runs after the task step so an activity id and name taken from the task win over the
		// activityId argument.
		setProcDefWorksTransferLog(procDefId, activityId, worksTransferLogEntity);

		// Runs last, so a found role's number and name replace any set from the process
		// definition.
		setRoleWorksTransferLog(roleId, worksTransferLogEntity);

		worksTransferLogEntity.setOrigAuditorId(origAuditorId);
		ILocaleString origAuditorName = WfUtils.findUserName(origAuditorId);
		if (!WfUtils.isEmpty(origAuditorName)) {
			worksTransferLogEntity.setOrigAuditorName(origAuditorName);
		}

		// The id string is cut to 2000 characters for storage, while the names on the next line
		// are resolved from the full, uncut string.
		worksTransferLogEntity.setNewAuditorId(WfUtils.subStringForMax(newAuditorIds, 2000));

		ILocaleString newAuditorName = getNewAuditorName(newAuditorIds);
		worksTransferLogEntity.setNewAuditorName(WfUtils.subILocaleString(newAuditorName, 2000));

		worksTransferLogEntity.setType(transferType);

		// Creator and modifier are both the current request's user; the date columns are not set
		// in this method.
		Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
		worksTransferLogEntity.setCreatorId(currentUserId);
		worksTransferLogEntity.setModifierId(currentUserId);

		this.insert(worksTransferLogEntity);

	}

	private void setExecutionWorksTransferLog(Long taskId, String transferType, WorksTransferLogEntity worksTransferLogEntity) {
		if ("execution".equalsIgnoreCase(transferType)) {

			// The process instance id is stored and the task id is forced to 0L. The bill number
			// is copied only when the instance is found.
			worksTransferLogEntity.setProcessInstanceId(taskId);
			worksTransferLogEntity.setTaskId(0L);

			ExecutionEntity execution = this
					.getExecutionEntityManager().findProcessInstanceById(worksTransferLogEntity.getProcessInstanceId());
			if (execution != null) {
				worksTransferLogEntity.setBillNo(execution.getBillNo());
			}

		}
	}

	/**
	 * Returns procDefId unchanged unless it was empty and the task was found, in which case the
	 * task's definition id is returned.
	 */
	private Long setTaskWorksTransferLog(Long taskId, Long procDefId, WorksTransferLogEntity worksTransferLogEntity) {
		if (!WfUtils.isEmpty(taskId)) {

			worksTransferLogEntity.setTaskId(taskId);

			TaskEntity task = this.getTaskEntityManager().findById(taskId);
			if (task != null) {
				worksTransferLogEntity.setBillNo(task.getBillNo());
				worksTransferLogEntity.setActivityId(WfUtils.subStringForMax(task.getTaskDefinitionKey(), 2000));
				worksTransferLogEntity.setActivityName(WfUtils.subILocaleString(task.getName(), 2000));

				if (WfUtils.isEmpty(procDefId)) {
					procDefId = task.getProcessDefinitionId();
				}
			}
		}

		return procDefId;
	}

	private void setProcDefWorksTransferLog(Long procDefId, String activityId, WorksTransferLogEntity worksTransferLogEntity) {
		if (!WfUtils.isEmpty(procDefId)) {

			worksTransferLogEntity.setProcessDefinitionId(procDefId);

			ProcessDefinitionEntity procDefEntity = this.getProcessDefinitionEntityManager()
					.findById(procDefId);
			if (procDefEntity != null) {
				worksTransferLogEntity.setNumber(procDefEntity.getKey());
				worksTransferLogEntity.setName(procDefEntity.getName());
				worksTransferLogEntity.setProcVersion(procDefEntity.getVersion());

				// Falls back to the activityId argument only when the task step left no activity
				// id. The name is then read from the definition's resource by its multi-language
				// key, with "" as the default.
				if (WfUtils.isEmpty(worksTransferLogEntity.getActivityId()) && !WfUtils.isEmpty(activityId)) {
					worksTransferLogEntity.setActivityId(WfUtils.subStringForMax(activityId, 2000));

					if (WfUtils.isEmpty(worksTransferLogEntity.getActivityName())) {
						String multiKey = BpmnModelUtil.getActivityNameMultiKey(activityId);

						ResourceEntity resource = this.getResourceEntityManager().findById(procDefEntity.getResourceId());

						ILocaleString activityName = BpmnModelUtil.getMultiLangFieldValueFromResource(resource, multiKey,
								"");

						worksTransferLogEntity.setActivityName(WfUtils.subILocaleString(activityName, 2000));
					}
				}
			}
		}
	}

	private void setRoleWorksTransferLog(Long roleId, WorksTransferLogEntity worksTransferLogEntity) {
		if (!WfUtils.isEmpty(roleId)) {

			worksTransferLogEntity.setRoleId(roleId);

			RoleEntity role = this.getRoleEntityManager().findById(roleId);
			if (role != null) {
				// The name is built from role.getName_2() wrapped in a new LocaleString, replacing
				// any process definition name.
				worksTransferLogEntity.setNumber(role.getNumber());
				worksTransferLogEntity.setName(new LocaleString(role.getName_2()));
			}
		}
	}

	/**
	 * Builds one entry per supported language: that language's resource pattern with %s replaced
	 * by today's date in yyyy/MM/dd form.
	 */
	private ILocaleString getBatchNoMsg() {
		ILocaleString batchNoMsg = new LocaleString();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String dateString = sdf.format(WfUtils.now());

		// "%s移交" is the fallback pattern for the resource key
		// "WorksTransferLogEntityManagerImpl_3".
		ILocaleString tranferMsg = ResManager.getLocaleString("%s移交", "WorksTransferLogEntityManagerImpl_3",
				"bos-wf-engine");
		for (Lang lang : WfUtils.getSupportLangs()) {
			String lan = lang.toString();
			batchNoMsg.setItem(lan, String.format(tranferMsg.get(lan), dateString));
		}

		return batchNoMsg;
	}

	private ILocaleString getNewAuditorName(String newAuditorIds) {
		return TaskBehaviorUtil.getMultiNameById(newAuditorIds);
	}

	@Override
	public List<WorksTransferLogEntity> getWorksTransferLog(Long processInstanceId) {
		// Sorting by createDate and then id keeps the order stable when rows share a creation
		// time.
		EntityQueryBuilder<WorksTransferLogEntity> queryBuilder = this.createQueryBuilder()
				.setSelectFields("newauditorid,origauditorid")
				.addFilter("processinstanceid", processInstanceId)
				.addFilter("type", "execution")
				.orderBy(String.format("%s DESC, %s DESC", "createDate", "id"));

		List<WorksTransferLogEntity> entities = this.findByQueryBuilder(queryBuilder, false);
		if (entities != null && !entities.isEmpty()) {
			return entities;
		}
		// Returns null rather than an empty list when there are no rows, so callers must check for
		// null.
		return null;
	}

}
