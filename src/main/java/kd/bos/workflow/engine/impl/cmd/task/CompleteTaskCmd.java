/*
 * Completes one workflow task for a user and returns a JSON string with "success" and "result".
 * When no user is given, the user comes from the request context. If the extended rights check
 * returns a message, that message goes back as a failure. When requested, the passed decision
 * option number is checked against the audit node's configured options, and the matched option's
 * details are copied into the shared variables map. Plain user tasks are completed here with a
 * comment and an optional completion event; every other category goes to BatchCompleteTask, and
 * audit tasks get sensitive field capture first.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.startup.EnterSensitiveFieldChangeCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskCompleteEventParams;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;

public class CompleteTaskCmd extends AbstractCompleteTaskCmd {

	private Log log = LogFactory.getLog(getClass());
	private final static long serialVersionUID = 1L;

	protected Long userId;
	protected Map<String, Object> variables;
	/**
	 * When true and the task is not a plain user task, variables must hold an auditNumber matching
	 * a configured decision option, or a KDBizException is thrown.
	 */
	protected boolean checkDecisionNumber;
	public static final String NOCOMMENT = "nocomment";
	/**
	 * Gets one entry per parseEventParams call and is sent whole in the completion event payload.
	 */
	private List<TaskCompleteEventParams> taskCompleteEventParams = new ArrayList<>();

	public CompleteTaskCmd(Long taskId, Long userId, Map<String, Object> variables, boolean checkDecisionNumber) {
		super(taskId);
		this.userId = userId;
		this.variables = variables;
		this.checkDecisionNumber = checkDecisionNumber;
	}

	@Override
	protected String execute(CommandContext commandContext, TaskEntity task) {
		// A null or empty userId is replaced by the current request user before any rights check.
		if (WfUtils.isEmpty(userId)) {
			userId = Long.valueOf(RequestContext.get().getUserId());
		}
		// A non-empty tip means the rights check failed; it is returned as a failure JSON rather
		// than thrown.
		String checkRightTips = TaskUtils.checkExtRightForSingle(task.getEntityNumber(), task.getBusinessKey(),
				userId);
		if (WfUtils.isNotEmpty(checkRightTips)) {
			JSONObject aJsonObject = new JSONObject();
			aJsonObject.put("success", Boolean.FALSE);
			aJsonObject.put("result", checkRightTips);
			return aJsonObject.toJSONString();
		}
		// 决策项基本校验
		if (checkDecisionNumber && !BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
			// The variables map is read without a null check, so callers that enable
			// checkDecisionNumber must pass a map.
			String decOptionNumber = (String) variables.get("auditNumber");
			boolean find = false;
			// The labeled block lets a match leave both the loop and the outer if at once; find
			// stays false when auditNumber is empty, the task is not an audit task, or no option
			// matches.
			match: {
				if (WfUtils.isNotEmpty(decOptionNumber) && BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
					Long procDefId = task.getProcessDefinitionId();
					Long processInstanceId = task.getProcessInstanceId();
					String taskDefinitionKey = task.getTaskDefinitionKey();
					BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procDefId, processInstanceId);
					AuditTask flowElement = (AuditTask) bpmnModel.getFlowElement(taskDefinitionKey);
					List<DecisionOption> decisionOptions = flowElement.getDecisionOptions();
					for (DecisionOption decision : decisionOptions) {
						// Matching ignores case, so "approve" matches an option numbered
						// "Approve", and the next line stores the configured spelling back.
						if (decOptionNumber.equalsIgnoreCase(decision.getNumber())) {
							variables.put("auditNumber", decision.getNumber());
							variables.put("decisionscene", decision.getDecisionScene());

							String multiKey = BpmnModelUtil.getDecisionNameMultiKey(flowElement.getId(),
									decision.getId());
							// The multilingual key is built from the node id and decision id, and
							// the option's own name is passed along with it.
							ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId,
									multiKey, decision.getName());
							variables.put("auditName", decisionName);
							variables.put("auditType", decision.getAuditType());
							// A terminate audit type also marks the dynamic type as an aborted
							// audit.
							if ("terminate".equalsIgnoreCase(decision.getAuditType())) {
								variables.put("dynType", "auditAbort");
							}
							find = true;
							break match;
						}
					}
				}
			}
			// Non-audit categories also fail here, because their path never sets find.
			if (!find || WfUtils.isEmpty(decOptionNumber)) {
				throw new KDBizException(
						ResManager.loadKDString("传入的决策项编码与节点决策项配置的编码不一致，请重新输入。", "CompleteTaskCmd_11",
								"bos-wf-engine", new Object[0]));
			}
		}
		if (BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
			TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
			if(variables!=null) {
				String auditNumber = (String) variables.get("auditNumber");
				if (WfUtils.isNotEmpty(auditNumber)) {
					// A caller-supplied auditName is kept; otherwise one is built from the
					// operation metadata's "name" map, copying each locale key and text.
					if (variables.get("auditName") == null) {
					try {
						Map<String, Object> operate = EntityMetadataCache
								.getDataEntityOperate(task.getEntityNumber(), auditNumber);
						ILocaleString name = new LocaleString();
						if (operate != null && !operate.isEmpty() && operate.get("name") != null) {
							Map<String,String> operateName = (Map<String,String>)operate.get("name");
							for (Map.Entry<String, String> entry:operateName.entrySet()) {
								name.setItem(entry.getKey(),entry.getValue());
							}
						}
						variables.put("auditName", name);
					} catch (Exception e) {
						log.info(String.format("cannot get operation name for [%s],exception is [%s]", auditNumber,
								e.getMessage()));
					}
					}
					// Sensitive field capture and back-to-reject wrapping happen only when an
					// auditNumber is present.
					getSensitiveFieldInfos(task);
					taskHelper.wrapBackToRejectVariables(commandContext, task,variables);
				}
			}
			// The client terminal is recorded unless the caller already supplied one.
			if (variables != null && variables.get("terminal") == null) {
				variables.put("terminal", RequestContext.get().getClient());
			}
			// Any value under the "nocomment" key, even false, suppresses the comment; a null map
			// always gets one.
			if (variables == null
					|| (variables != null && variables.get("nocomment") == null)) {
				taskHelper.addComment(taskId, task.getProcessInstanceId(), userId, null, variables);
			}

			parseEventParams(task);
			// The syncTaskComplete transient flag is visible only while CompleteTask runs and is
			// removed right after it.
			task.setTransientVariable("syncTaskComplete", true);
			taskHelper.CompleteTask(task, userId, variables, true);
			task.removeTransientVariable("syncTaskComplete");

			// The event payload carries the audit message and the collected completion parameters,
			// serialized to JSON.
			if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
				Map<String, Object> eventMap = new HashMap<String, Object>();
				if (variables != null) {
					eventMap.put("auditMessage", variables.get("auditMessage"));
				}
				eventMap.put("taskCompleteEventParams", taskCompleteEventParams);
				new EventTriggerCmd(TaskEventTypeEnum.COMPLATE_TASK_EVENT.getCode(),
						SerializationUtils.toJsonString(eventMap)).execute(commandContext);
			}

			JSONObject aJsonObject = new JSONObject();
			aJsonObject.put("success", Boolean.TRUE);
			aJsonObject.put("result",
					ResManager.loadKDString("任务已审批完成。", "CompleteTaskCmd_12", "bos-wf-engine", new Object[0]));
			return aJsonObject.toJSONString();
		} else if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
			getSensitiveFieldInfos(task);
		}
		// Reached by audit tasks and by every other category that is not a plain user task.
		return new BatchCompleteTask(task, userId, variables, Boolean.TRUE, Boolean.TRUE).execute(commandContext);
	}

	@Override
	protected String getSuspendedTaskException() {
		return ResManager.loadKDString("流程已挂起，请联系管理员。", "CompleteTaskCmd_13", "bos-wf-engine", new Object[0]);
	}

	/**
	 * Loads the business object, runs EnterSensitiveFieldChangeCmd for the audit number, and
	 * stores the first returned sensitive field entry as JSON under a key built from the business
	 * key and node key; variables must be non-null.
	 */
	private void getSensitiveFieldInfos(TaskEntity task) {
		String decOptionNumber = (String) variables.get("auditNumber");
		if (WfUtils.isNotEmpty(decOptionNumber)) {
			String businessKey = task.getBusinessKey();
			String entityNumber = task.getEntityNumber();
			DynamicObject dataEntity = WfUtils.findBusinessObject(businessKey, entityNumber);

			CommandContext commandContext = Context.getCommandContext();
			Map<String, Object> map = new EnterSensitiveFieldChangeCmd(task.getEntityNumber(),
					new DynamicObject[] { dataEntity }, decOptionNumber, null, task.getCategory(), true)
							.execute(commandContext);
			if (!map.isEmpty()) {
				String sensitiveFieldInfosStr = (String) map.get("sensitiveFieldInfos");
				if (WfUtils.isNotEmpty(sensitiveFieldInfosStr)) {
					@SuppressWarnings({ "unchecked", "rawtypes" })
					List<Map<String, Object>> sensitiveFieldInfos = SerializationUtils.fromJsonString(sensitiveFieldInfosStr,
							List.class);
					String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(),
							task.getTaskDefinitionKey());
					// Only the first element of the list is kept, since exactly one business
					// object was passed in.
					variables.put(buildSensitiveFieldKey, SerializationUtils.toJsonString(sensitiveFieldInfos.get(0)));
				}
			}
		}
	}

	/**
	 * Builds one completion event entry from the task and the current auditNumber, which is null
	 * when variables is null.
	 */
	private void parseEventParams(TaskEntity task) {
		var taskCompleteEventParam = new TaskCompleteEventParams();
		taskCompleteEventParam.setTaskId(task.getId());
		taskCompleteEventParam.setBusinessKey(task.getBusinessKey());
		taskCompleteEventParam.setEntityNumber(task.getEntityNumber());
		taskCompleteEventParam.setAuditNumber(variables != null ? (String) variables.get("auditNumber") : null);
		taskCompleteEventParam.setBillNum(task.getBillNo());
		this.taskCompleteEventParams.add(taskCompleteEventParam);
	}
}
