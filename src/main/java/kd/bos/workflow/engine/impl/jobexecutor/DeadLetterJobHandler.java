/*
 * Two static helpers used when a job lands in the dead-letter table. handleDeadLetterJob copies
 * display fields from the historic process instance. When the job has an execution, it also copies
 * the current node name and the organization, then saves the job through the dead-letter entity
 * manager. recordDurationDetail inserts an open suspend duration record for the job's process
 * instance. Both return silently when there is no process instance id, and the private constructor
 * keeps the class from being instantiated.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 进入死信的作业：补全管理端展示用的流程信息（主题、单据、流程编码与版本、节点、组织、流程类型），
 * 并在流程因此挂起时记一条挂起用时明细（未恢复），流程用时会扣除这段时间。
 */
public class DeadLetterJobHandler {

	private static final Log log = LogFactory.getLog(DeadLetterJobHandler.class);
	/**
	 * Type value written to the duration detail rows that recordDurationDetail creates.
	 */
	public static final String DURATION_TYPE_SUSPEND = "suspend";

	private DeadLetterJobHandler() {
	}

	public static void handleDeadLetterJob(AbstractJobEntity deadLetterJob, CommandContext commandContext) {
		// Only DeadLetterJobEntity instances tied to a process instance are enriched; other job
		// kinds pass through and nothing is saved.
		if (!(deadLetterJob instanceof DeadLetterJobEntity) || WfUtils.isEmpty(deadLetterJob.getProcessInstanceId())) {
			return;
		}
		DeadLetterJobEntity job = (DeadLetterJobEntity) deadLetterJob;
		HistoricProcessInstanceEntity procInst = commandContext.getHistoricProcessInstanceEntityManager()
				.findById(job.getProcessInstanceId());
		// A missing historic instance is logged at debug level and the job is left unsaved.
		if (procInst == null) {
			log.debug(String.format("dead letter job %s: process instance %s not found", job.getId(), job.getProcessInstanceId()));
			return;
		}
		job.setSubject(procInst.getName());
		job.setEntrabillname(procInst.getEntraBillName());
		job.setProcessType(procInst.getProcessType());
		// Example: key "wf_demo" with version 3 yields "wf_demo_v3"; a null version leaves just
		// the key.
		String keyVersion = procInst.getProcessDefinitionKey()
				+ (procInst.getProcessDefinitionVersion() == null ? "" : "_v" + procInst.getProcessDefinitionVersion());
		job.setKeyversion(new LocaleString(keyVersion));
		// The node name and organization are best effort: a missing execution or element leaves
		// those fields unset, yet the job is still updated below.
		if (WfUtils.isNotEmpty(job.getExecutionId())) {
			ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(job.getExecutionId());
			FlowElement element = execution == null ? null : execution.getCurrentFlowElement();
			if (element != null) {
				job.setElementName(new LocaleString(element.getName()));
			}
			if (execution != null && execution.getProcessInstance() != null) {
				job.setOrgUnitId(execution.getProcessInstance().getOrgUnit());
			}
		}
		commandContext.getDeadLetterJobEntityManager().update(job);
	}

	/**
	 * 流程因死信作业挂起：记一条未恢复的挂起明细（恢复时补上时长）
	 */
	public static void recordDurationDetail(CommandContext commandContext, DeadLetterJobEntity job) {
		if (job == null || WfUtils.isEmpty(job.getProcessInstanceId())) {
			return;
		}
		DurationDetailEntity detail = commandContext.getDurationDetailEntityManager().create();
		DynamicObject data = detail.getDynamicObject();
		data.set("processinstanceid", job.getProcessInstanceId());
		data.set("type", DURATION_TYPE_SUSPEND);
		// The duration starts at zero and undo is set to true, so the record stays open from its
		// create date, the moment of suspension.
		data.set("duration", 0L);
		data.set("undo", true);
		detail.setCreateDate(WfUtils.now());
		commandContext.getDurationDetailEntityManager().insert(detail);
	}
}
