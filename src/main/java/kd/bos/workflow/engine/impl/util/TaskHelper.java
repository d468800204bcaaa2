/*
 * Records approvals and drives workflow tasks through commenting, completion, skipping, automatic
 * approval and deletion, always inside the thread's active CommandContext. Completion runs
 * completeTaskWithOutContinue and then executeTaskComplete, which fires listeners, involves the
 * user, resumes delegations, deletes the runtime task and ends historic identity links.
 * CompleteTask then either schedules an async trigger job to continue the process or aborts the
 * process on a terminate decision. The doAutoAudit overloads build an audit variable map and hand
 * it to autoAudit, which writes the comment through addComment before calling CompleteTask. Reject
 * routing walks historic activity instances backwards from the current one and reads comments and
 * historic nextNodeId variables; ids of deleted tasks are shared through WfCacheHelper until the
 * command context closes.
 */
package kd.bos.workflow.engine.impl.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.api.constants.WFAuditResultTypeEnum;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.PageParameter;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SensitiveField;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.agenda.callback.PlanAutoAuditOperationCallback;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.cmd.task.AddTaskGroupCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;
import kd.bos.workflow.engine.runtime.Execution;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.DelegationState;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFCirculateParserException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFProInstanceException;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.util.WfCommonUtil;
import com.alibaba.fastjson.JSONObject;

public class TaskHelper {
	
	/**
	 * Per-instance logger. The static helpers in this class cannot reach it, so they write no log
	 * output.
	 */
	private Log log = LogFactory.getLog(getClass());
	
	private static final String SPERATER = "%s(%s)";
	
	/**
	 * Keys of the map returned by initSensitiveFielsChangeInfo. They are also the keys read from
	 * inside the JSON payload that getSensitiveFieldInfos stores under the sensitive-field
	 * variable key.
	 */
	private static final String SENSITIVECHANGLOG = "sensitiveChangeLog";
	private static final String SENSITIVECHANGMSG = "sensitiveChangeMsg";
	
	/**
	 * Name of the execution variable that holds the language while circulation text is parsed.
	 * computeCirculateSuggestion sets it per language, and both it and taskAutoCirculate remove
	 * it; both spell the name as a literal.
	 */
	public static final String LANG = "Lang";

	/**
	 * Adds a comment on the specified task.
	 */
	public Comment addComment(Long taskId, Long inProcessInstanceId, Long userId, String type,
			Map<String, Object> variables) {
		// Passes a null time, so the comment takes the engine clock time unless the variables
		// carry an auditTime value.
		return addComment(taskId, inProcessInstanceId, userId, type, variables, null);
	}

	/**
	 * Builds a CommentEntity from the task, the execution and the audit variables, inserts it, and
	 * then writes or backfills the matching operation log. A non-null taskId must name an
	 * existing, non-suspended task, and a non-null process instance id must name an existing,
	 * non-suspended execution; otherwise the method throws before anything is written. Whenever a
	 * task is given, it must still exist, so callers add the comment before they delete the task.
	 */
	public Comment addComment(Long taskId, Long inProcessInstanceId, Long userId, String type,
			Map<String, Object> variables, Date time) {
		CommandContext commandContext = Context.getCommandContext();

		TaskEntity task = null;
		// A null taskId skips all task-derived fields, so a comment on a process instance alone
		// gets step 0, no activity id and no redundant task fields.
		if (taskId != null) {
			task = commandContext.getTaskEntityManager().findById(taskId);
			if (task == null) {
				throw new WFObjectNotFoundException(String.format(
						ResManager.loadKDString("未找到任务“%s”，可能已删除。", "TaskHelper_1", "bos-wf-engine", new Object[0]),
						taskId), Task.class);
			}

			// 挂起的任务不能添加任何意见
			if (task.isSuspended()) {
				throw new WFEngineException(ResManager.loadKDString("不能给挂起的任务添加完成信息。", "TaskHelper_2",
						"bos-wf-engine", new Object[0]));
			}
		}

		ExecutionEntity execution = null;
		if (inProcessInstanceId != null) {
			execution = commandContext.getExecutionEntityManager().findById(inProcessInstanceId);
			if (execution == null) {
				throw new WFObjectNotFoundException("execution " + inProcessInstanceId + " doesn't exist",
						Execution.class);
			}

			if (execution.isSuspended()) {
				throw new WFProInstanceException(WFErrorCode.createEngineSuspendError());
			}
		}

		Long processDefinitionId = null;
		if (execution != null) {
			processDefinitionId = execution.getProcessDefinitionId();
		} else if (task != null) {
			processDefinitionId = task.getProcessDefinitionId();
		}

		// A missing or zero user falls back to the request user. When no request user exists the
		// id becomes 0, and the later name lookups and owner lookups are skipped because they
		// require userId > 0.
		if (userId == null || userId == 0L) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0 : Long.parseLong(currentUserId);
		}

		// findOwnerId returns the owner only when this user holds a participant link with an owner
		// set, which is the case for delegated work. The value feeds setCommentAssignorName
		// further down.
		Long ownerId = findOwnerId(userId, task);
		CommentEntity comment = commandContext.getCommentEntityManager().create();
		comment.setUserId(userId);
		// The comment type defaults to "comment". This is the same type that the operation-log
		// queries below and in saveOperationLog filter on.
		comment.setType(type == null ? "comment" : type);
		if (time != null) {
			comment.setTime(time);
		} else {
			comment.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
		}
		comment.setTaskId(taskId);
		comment.setOwnerId(ownerId);
		comment.setProcessInstanceId(inProcessInstanceId);
		if (task != null) {
			comment.setActivityId(task.getTaskDefinitionKey());
			comment.setProcessType(task.getProcessType());
			comment.setCreateDate(task.getCreateDate() == null ? WfUtils.now() : task.getCreateDate());
		}

		// Only tasks whose source equals "wf" (case ignored) get a real step number from
		// calculateStep. The task's source must therefore be non-null whenever a task is present.
		if (task != null && task.getSource().equalsIgnoreCase("wf")) {
			comment.setStep(commandContext.getCommentEntityManager().calculateStep(inProcessInstanceId));
		} else {
			comment.setStep(0);// 非wf来源产生的意见设置为0
		}
		// The parent task id becomes the comment's group id, so the sub-task comments of one
		// parent share a group. participantNotAsAutoAuditor relies on this when it finds which
		// members have already handled a group.
		if (task != null && !WfUtils.isEmpty(task.getParentTaskId())) {
			comment.setGroupId(String.valueOf(task.getParentTaskId()));
		}

		// The back-to-back vote flag is copied only when the task's node in the BPMN model is a
		// YunzhijiaTask. Other node types leave it unset.
		if (task != null && WfUtils.isNotEmpty(task.getProcessDefinitionId())
				&& WfUtils.isNotEmpty(task.getTaskDefinitionKey())) {
			FlowElement flowElement = ProcessDefinitionUtil
					.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
					.getFlowElement(task.getTaskDefinitionKey());
			if (flowElement instanceof YunzhijiaTask) {
				YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) flowElement;
				comment.setBackToBack(yunzhijiaTask.getBackToBackVote());
			}
		}

		// 审批信息
		if (variables != null) {
			// auditTime is epoch milliseconds and overrides the clock time set above. It is
			// removed from the caller's map, so later consumers of the same map, such as
			// CompleteTask in autoAudit, no longer see it.
			Object auditTime = variables.get("auditTime");
			if (null != auditTime) {
				comment.setTime(new Date((Long) auditTime));
				variables.remove("auditTime");
			}
			comment.setResultNumber((String) variables.get("auditNumber"));
			ILocaleString result = WfUtils.getLocaleStringVariable(variables, "auditName");
			comment.setResultName(result);

			// The audit message may arrive as a language-to-text map, which is used as-is, or as
			// any other object, which is converted through its string form. A null message becomes
			// an empty multilingual value rather than null.
			Object auditMessage = variables.get("auditMessage");
			ILocaleString message = null;
			if (auditMessage instanceof Map) {
				message = LocaleString.fromMap((Map<String, String>) auditMessage);
			} else {
				message = WfUtils.getMultiLangValue(auditMessage != null ? auditMessage.toString() : "");
			}

			comment.setMessage(message);

			Object auditSignature = variables.get("signature");
			if (auditSignature instanceof String) {
				comment.setSignature((String) auditSignature);
			}
			String richTextMessage = (String) variables.get("richTextMessage");
			comment.setRichTextMessage(richTextMessage);

			// Assignee precedence: an explicit non-empty assignee variable wins, given either as
			// an ILocaleString or as a plain String set for the current locale. Only without it is
			// the user name looked up, and only for userId > 0. For example, an automatic approval
			// with userId -1 relies on the assignee variable that doAutoAudit put there.
			if (WfUtils.isNotEmptyString(variables.get("assignee"))) {
				// 手动传入的受理人
				Object obj = variables.get("assignee");
				if (obj instanceof ILocaleString && !WfUtils.isEmpty(((ILocaleString) obj).toString())) {
					comment.setAssignee((ILocaleString) obj);

				} else if (obj instanceof String) {
					ILocaleString localStr = new LocaleString();
					localStr.setLocaleValue((String) obj);
					if (!WfUtils.isEmpty(localStr.toString())) {
						comment.setAssignee(localStr);
					}
				}
			} else {
				if (userId != null && userId > 0) {
					ILocaleString userName = WfUtils.findUserName(userId);
					if (userName != null && !WfUtils.isEmpty(userName.toString())) {
						comment.setAssignee(userName);
					}
				}
			}
			// 传入的处理人格式化显示
			ILocaleString assigneeFormat = (ILocaleString) variables.get("assigneeFormat");
			// The explicit formatter may be null here. In that case it is replaced below by the
			// participant's formatter, but only when the task has identity links.
			comment.setUserNameFormatter(assigneeFormat);

			if (task != null) {
				List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
				if (identityLinks != null && !identityLinks.isEmpty()) {
					// Looks up this user's identity link on this task. Only the first match
					// supplies the display formatter and the current subject.
					QFilter filter1 = new QFilter("userid", "=", userId);
					QFilter filter2 = new QFilter("taskid", "=", taskId);
					QFilter[] filters = { filter1, filter2 };
					Map<String, Object> paramMap = new HashMap<String, Object>(2);
					paramMap.put("taskId", taskId);
					paramMap.put("userId", userId);
					List<IdentityLinkEntity> identityLinkEntity = commandContext.getIdentityLinkEntityManager()
							.findIdentityLinksByFilters(filters, paramMap, true);
					
					ILocaleString userNameFormatter = null;
					if(identityLinkEntity != null && !identityLinkEntity.isEmpty()){
						userNameFormatter = identityLinkEntity.get(0).getUserNameFormatter();
						if (WfUtils.isNotEmpty(identityLinkEntity.get(0).getCurrentSubject())) {
							comment.setCurrentSubject(identityLinkEntity.get(0).getCurrentSubject());
						}
					}
					// 未传入格式时，使用参与人的格式化显示
					if (WfUtils.isEmpty(assigneeFormat))  {
						// The last fallback asks ParticipantHelper to compute the display text for
						// this single user on this task.
						if (WfUtils.isEmpty(userNameFormatter)) {
							Map<Long, ILocaleString> userNameFormatterMap = ParticipantHelper
									.getParticipantDisplayInfo(task, Collections.singletonList(userId));
							userNameFormatter = userNameFormatterMap.get(userId);
						}
						comment.setUserNameFormatter(userNameFormatter);
					}

					// Runs only when the task has identity links, so the assignor name for
					// delegated work is recorded only in that case.
					setCommentAssignorName(userId, ownerId, comment, identityLinks, variables);

				}
			}
			// The decision type comes from auditType. The terminal way is the terminal variable,
			// or the request client when that variable is empty.
			comment.setDecisionType((String) variables.get("auditType"));
			String terminal = (String) variables.get("terminal");
			comment.setTerminalWay(WfUtils.isEmpty(terminal) ? RequestContext.get().getClient(): terminal);
		}
		
		// note collects text for the operation log: the sensitive-field change log and, when no
		// log was saved earlier, an appended automatic-approval reason.
		LocaleString note = null;
		if (task != null) {
			ExecutionEntity executionEntity = task.getExecution();
			if (executionEntity != null) {
				// The sensitive-field JSON is looked up under a key built from the execution's
				// business key and activity id. The formatted message is copied onto the comment
				// in every language.
				Map<String, Object> sensitiveInfo = this.initSensitiveFielsChangeInfo(variables,
						executionEntity.getBusinessKey(), executionEntity.getActivityId());
				if(sensitiveInfo.get(SENSITIVECHANGMSG) != null){
					comment.setSensitivefieldchange((LocaleString) sensitiveInfo.get(SENSITIVECHANGMSG));
					note = (LocaleString) sensitiveInfo.get(SENSITIVECHANGLOG);
				}
			}
		}
		
		// Copies bill, sender, starter and business fields from the task onto the comment. The
		// display flag is taken from the historic task when one exists.
		updateHiCommentRedundancyFieldFromOtherTable(commandContext, task, comment);
		
		// For NoCodeFlow rejects that name a target node, the target id and name are kept as
		// transient task variables. The lookup for the name assumes that nextNodeId names an
		// element of the model.
		if (task != null) {
			String processType = task.getProcessType();
			if (ModelType.NoCodeFlow.name().equalsIgnoreCase(processType) && variables != null
					&& variables.get("nextNodeId") != null
					&& "reject".equalsIgnoreCase(comment.getDecisionType())) {
				FlowElement flowElement = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
						.getFlowElement(variables.get("nextNodeId").toString());
				task.setTransientVariable("rejectActivityId", variables.get("nextNodeId").toString());
				task.setTransientVariable("rejectActivityName", flowElement.getName());
			}
		}
		
		// The insert comes before the operation-log step because both branches below need
		// comment.getId().
		commandContext.getCommentEntityManager().insert(comment);
		
		// savedLogMark means addOperationLogForTasks already wrote the comment-type logs for this
		// task. They only receive the new comment id here, and the marker is consumed so it does
		// not leak into later steps.
		if (null != variables && null != variables.get("savedLogMark")) {// 已记录操作日志时，回填意见id
			variables.remove("savedLogMark");
			QFilter q1 = new QFilter("taskId", "=", taskId);
			QFilter q2 = new QFilter("type", "=", "comment");
			OperationLogEntityManager operationLogEntityManager = commandContext.getOperationLogEntityManager();
			List<OperationLogEntity> operationLogEntities = operationLogEntityManager.findByQueryFilters(new QFilter[]{ q1, q2 });
			if (CollectionUtils.isNotEmpty(operationLogEntities)) {
				for (OperationLogEntity operationLogEntity : operationLogEntities) {
					operationLogEntity.setCommentId(comment.getId());
				}
			}
		} else {
			// Without a saved log, a new operation log is derived from the comment. Any
			// automatic-approval reason is appended to the sensitive-field note on a new line.
			LocaleString autoAuditReason = null;
			if (null != variables) {
				autoAuditReason = (LocaleString) variables.get("autoAuditReason");
			}
			if (autoAuditReason != null) {
				note = WfUtils.joinLocaleString(new LocaleString[]{ note, autoAuditReason }, "\n");
			}
			WfOperationLogUtil.recordOperationLogFromComment(commandContext, comment, note, null);
		}
		
		return comment;
	}
	
	/**
	 * Copies redundant task fields onto the comment and truncates them to the column sizes used
	 * here: 255 for names and business strings, 50 for the category and 400 for the sender name.
	 * For example, a 60-character category keeps only its first 50 characters. A null task leaves
	 * the comment untouched.
	 */
	public static void updateHiCommentRedundancyFieldFromOtherTable(CommandContext commandContext, TaskEntity task,CommentEntity comment, boolean isDisplay){
		if(task != null){
			// 冗余任务的字段到comment
			comment.setBillNo(task.getBillNo());
			comment.setEntityName(task.getEntityName());
			comment.setSenderNameFormat(WfMultiLangUtils.subString(task.getSenderNameFormat(), 0, 255));
			comment.setStarterId(task.getStarterId());
			comment.setProcessingPage(task.getProcessingPage());
			comment.setProcessingMobilePage(task.getProcessingMobilePage());
			comment.setHandleState(task.getHandleState());
			// StringUtils.substring copes with a null category, so this truncation needs no null
			// check.
			comment.setCategory(StringUtils.substring(task.getCategory(),0,50));
			comment.setSenderName(WfMultiLangUtils.subString(task.getSenderName(), 0, 400));
			
			comment.setCreateDate(task.getCreateDate());
			comment.setExecutionType(task.getExecutionType());
			comment.setDisplay(isDisplay);
			comment.setEndType(task.getEndType());
			comment.setBillType(task.getBillType());
			comment.setSource(task.getSource());
			comment.setSourceName(task.getSourceName());
			comment.setStartName(WfMultiLangUtils.subString(task.getStartName(), 0, 255));
			comment.setStartNameFormat(WfMultiLangUtils.subString(task.getStartNameFormat(), 0, 255));
			
			comment.setBusinessDate(task.getBusinessDate());
			comment.setBusinessFormat(task.getBusinessFormat());
			comment.setBusinessNumber(task.getBusinessNumber());
			comment.setBusinessStr1(StringUtils.substring(task.getBusinessStr1(),0,255));
			comment.setBusinessStr2(StringUtils.substring(task.getBusinessStr2(), 0, 255));
			comment.setBusinessDate2(task.getBusinessDate2());
			comment.setBusinessNumber2(task.getBusinessNumber2());
			comment.setBusinessMulStr1(WfUtils.subILocaleString(task.getBusinessMulStr1(), 255));
			comment.setBusinessMulStr2(WfUtils.subILocaleString(task.getBusinessMulStr2(), 255));
			// The extension business fields are copied between the underlying dynamic objects, so
			// they follow whatever extended fields the task object carries.
			TaskExtendFieldUtil.setExtendTaskBusinessField(comment.getDynamicObject(), task.getDynamicObject());
		}
	}
	
	/**
	 * Works out the display flag before delegating. The historic task's flag wins over the runtime
	 * task's flag, because the historic row may already have been changed for composite tasks.
	 */
	public static void updateHiCommentRedundancyFieldFromOtherTable(CommandContext commandContext, TaskEntity task,CommentEntity comment){
		if(task != null){
			HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(task.getId());
			boolean isDisplay = hiTask != null ? hiTask.isDisplay() : task.isDisplay();
			updateHiCommentRedundancyFieldFromOtherTable(commandContext, task, comment, isDisplay);
		}
	}
	
	/**
	 * Reads the sensitive-field JSON stored under the key built from businessKey and activityId.
	 * The result holds the change message, serialized back to JSON and repeated for every
	 * supported language, and the change log as a multilingual value. It is empty when the
	 * variables are null, the key is absent or blank, or the message part is null.
	 */
	private Map<String, Object> initSensitiveFielsChangeInfo(Map<String, Object> variables, String businessKey, String activityId){
		Map<String, Object> sensitiveInfo = new HashMap<String, Object>(2);
		String sensitiveInfoChangeKey = SensitiveFieldUtil.buildSensitiveFieldKey(businessKey,
				activityId);
		// A null variable map yields the empty string, which the blank check below turns into an
		// empty result.
		String sensitiveInfoChangeKeyChange = variables != null ? (String) variables.get(sensitiveInfoChangeKey) : "";
		if (StringUtils.isNotBlank(sensitiveInfoChangeKeyChange)) {
			Map<String, Object> sensitiveFieldInfoMap = (Map<String, Object>) SerializationUtils
					.fromJsonString(sensitiveInfoChangeKeyChange, Map.class);
			if (sensitiveFieldInfoMap != null && !sensitiveFieldInfoMap.isEmpty()) {
				Object object = sensitiveFieldInfoMap.get(SENSITIVECHANGMSG);
				if(!WfUtils.isNullObject(object)){
					ILocaleString sensitiveChangeMsg = new LocaleString();
					// The message object is re-serialized rather than converted to text, so the
					// comment stores the same JSON structure in each language.
					String sensitiveChangeMsgStr = SerializationUtils.toJsonString(object);
					for (Lang lang : WfUtils.getSupportLangs()) {// 同一个值写入所有语言
						sensitiveChangeMsg.put(lang.name(), sensitiveChangeMsgStr);
					}
					sensitiveInfo.put(SENSITIVECHANGMSG, sensitiveChangeMsg);
					// The change log is expected to be a language-to-text map inside the payload,
					// and it is returned only together with a message.
					sensitiveInfo.put(SENSITIVECHANGLOG,
							LocaleString.fromMap((Map<String, String>) sensitiveFieldInfoMap.get(SENSITIVECHANGLOG)));
				}
			}
		}
		return sensitiveInfo;
	}
	
	/**
	 * Joins two multilingual values per language with no separator.
	 */
	public static ILocaleString mulitLangAppend(ILocaleString lString1,ILocaleString lString2) {
		return WfMultiLangUtils.jointILocaleString(lString1, lString2, "");
	}
	
	/**
	 * Appends the same text to every supported language of lString1, changing it in place and also
	 * returning it. Missing or empty items count as empty, so {en: "A"} plus "!" becomes "A!" for
	 * English and "!" for the other languages. lString1 must not be null.
	 */
	public static ILocaleString mulitLangAppendString(ILocaleString lString1,String string) {
		for (Lang lang : WfUtils.getSupportLangs()) {
			String l = lang.toString();
			String itemStr = WfUtils.isEmpty(lString1.getItem(l)) ? "" : lString1.getItem(l);
			lString1.setItem(l, itemStr+string);
		}
		return lString1;
	}
	
	/**
	 * For each delegated link (one with a delegate id), when the recorded owner differs from the
	 * acting user, stores the owner's name and the delegate id on the comment. When several
	 * delegated links qualify, the last one wins.
	 */
	private void setCommentAssignorName(Long userId, Long ownerId, CommentEntity comment,
			List<IdentityLinkEntity> identityLinks, Map<String, Object> variables) {
		for (IdentityLinkEntity identityLink : identityLinks) {
			if (!WfUtils.isEmpty(identityLink.getDelegateId())) {
				if (ownerId != null && !ownerId.equals(userId)) {
					ILocaleString assignorName = WfUtils.findUserName(ownerId);
					if (!WfUtils.isEmpty(assignorName)) {
						comment.setAssignorName(assignorName);
						comment.setDelegateId(identityLink.getDelegateId());
					}
				}
			}
		}
	}

	/**
	 * Creates one historic attachment per entry in procAttachInfos and links each one to the
	 * comment through its content id. The entries may arrive as a JSON string or as a list; a null
	 * or empty entry list, or a null comment, stores nothing. The variable map itself must not be
	 * null.
	 */
	public void addHiAttachment(Comment comment, Map<String, Object> varaibles) {
		Object procAttachObject = varaibles.get("procAttachInfos");
		if(WfUtils.isNullObject(procAttachObject)){
			return;
		}
		
		List<Map<String, Object>> procAttachInfos = null;
		// Any other type of procAttachInfos leaves the list null, which returns below.
		if (procAttachObject instanceof String) {
			procAttachInfos = (List<Map<String, Object>>) SerializationUtils.fromJsonString(procAttachObject.toString(), List.class);
		} else if (procAttachObject instanceof List) {
			procAttachInfos = (List<Map<String, Object>>)procAttachObject;
		}
		
		if (null == comment || null == procAttachInfos || procAttachInfos.isEmpty()) {
			return;
		}

		CommandContext commandContext = Context.getCommandContext();
		HistoricAttachmentEntityManager entityManager = commandContext.getHistoricAttachmentEntityManager();
		HistoricAttachmentEntity entity = null;
		// Each entry has one of two shapes: a nested dynamicObject map carrying a name map and a
		// urlid, or flat attachmentId and attachmentName fields.
		for (Map<String, Object> procAttachInfo : procAttachInfos) {
			entity = entityManager.create();
			entity.setUserId(comment.getUserId());
			Map<String, Object> dynamicObject = (Map<String, Object>) procAttachInfo
					.get("dynamicObject");
			if (dynamicObject != null && !dynamicObject.isEmpty()) {
				ILocaleString name = new LocaleString();
				Object nameObject = dynamicObject.get("name");
				if(nameObject != null) {
					Map<String, Object> nameMap = (Map<String, Object>)nameObject;
					if(nameMap != null && !nameMap.isEmpty()) {
						for (Map.Entry<String, Object> entry : nameMap.entrySet()) {
							name.setItem(entry.getKey(), (String)entry.getValue());
						}
					}
				}
				entity.setName(name);
				entity.setUrlId((Long)dynamicObject.get("urlid"));
			} else {
				// In the flat shape, a missing attachmentId leaves the url id unset, and a missing
				// attachmentName leaves the name unset.
				Object aid = procAttachInfo.get("attachmentId");
				Object name = procAttachInfo.get("attachmentName");
				if(aid != null) {
					Long attachmentId = null;
					// The attachment id may be a Long or a numeric String. A string such as "abc"
					// fails to parse, is logged at debug level, and stores a null url id.
					if (aid instanceof Long) {
						attachmentId =  (Long) aid;
					} else if(aid instanceof String) {
						try {
							attachmentId = Long.parseLong(aid.toString()); 						
						}
						catch(Exception e) {
							log.debug("【sonar审计】不能为空catch");
						}
					}
					entity.setUrlId(attachmentId);
				}
				if(name != null) {
					ILocaleString attachmentName = null;
					// The name may be an ILocaleString, a plain string, or a language-to-text map.
					// Any other type stores a null name.
					if(name instanceof ILocaleString) {
						attachmentName = (ILocaleString) name;
					} else if (name instanceof String) {
						attachmentName = new LocaleString(name.toString());
					} else if (name instanceof Map) {
						attachmentName = new LocaleString();
						Set<Map.Entry<String, String>> keys = ((Map<String, String>) name).entrySet();
						for(Map.Entry<String, String> entry : keys) {
							attachmentName.setItem(entry.getKey(), entry.getValue());
						}
					}
					entity.setName(attachmentName);
				}
			}
			entity.setType(comment.getType());
			entity.setTaskId(comment.getTaskId());
			entity.setProcessInstanceId(comment.getProcessInstanceId());
			// The content id ties the attachment to the comment, and the type, task and process
			// instance are copied from the comment too.
			entity.setContentId(comment.getId());
			entityManager.insert(entity);
		}
	}

	/**
	 * Maintains the execution-local lastUserDealNode variable when a node is entered. Start
	 * markers normalize to "start". Otherwise, when the configuration allows unsubmitting after a
	 * user node, a previous UserTask that offers a "submit" decision also counts as "start".
	 * Failures in that model lookup are only logged.
	 */
	public void setLastUsedDealNode(DelegateExecution execution, CommandContext commandContext, FlowNode userTask) {
		Object lastNodeVar = execution.getVariableLocal("lastUserDealNode");
		log.debug("获取变量参数lastuserdealNode:" + lastNodeVar);
		if (lastNodeVar != null) {
			// "startProcessInstance" is the value autoAudit writes when it replaces a start
			// marker, so both markers fold back to "start" here.
			if ("startProcessInstance".equals(lastNodeVar)||"startStrongControl".equals(lastNodeVar)) {
				execution.setVariableLocal("lastUserDealNode", "start");
			} else {
				if (WfConfigurationUtil.isAllowBillUnsubmitAfterUserNode()) {
					try {
						FlowElement ele = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), (String) lastNodeVar);
						if ("UserTask".equals(ele.getType())) {
							boolean isSubExeReThrough = false;
							ExecutionEntity executionEntity = (ExecutionEntity) execution;
							// In a called subprocess, a node that the history shows more than once
							// has been passed again. For example, two historic instances of the
							// node give size 2, and the submit rule is then not applied.
							if (executionEntity.getSuperExecution() != null) {
								// 判断子流程中该节点是否已多次经过
								List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager().findByActivityId(execution.getProcessInstanceId(), (String) lastNodeVar);
								isSubExeReThrough = actInsts.size() > 1;
							}
							if (!isSubExeReThrough) {
								List<DecisionOption> options = ((UserTask) ele).getDecisionOptions();
								for (DecisionOption option : options) {
									if ("submit".equals(option.getNumber())) {
										execution.setVariableLocal("lastUserDealNode", "start");
										log.debug(String.format("经过节点%s设置上一步变量lastUserdealNode%s", userTask.getId(), "start"));
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						log.warn(String.format("设置变量错误：%s", WfUtils.getExceptionStacktrace(e)));
					}
				}
			}
		}
	}


	/**
	 * Completes the task and then decides how the process continues. A terminate decision in a
	 * NoCodeFlow process only continues asynchronously. Any other terminate aborts the process: at
	 * once when the root tenant is the current one or is unknown, or else after this command
	 * context closes. Every non-terminate result schedules an async trigger job.
	 */
	public void CompleteTask(TaskEntity task, Long userId, Map<String, Object> variables, boolean localScope) {
		completeTaskWithOutContinue(task, userId, variables, localScope);
		CommandContext commandContext = Context.getCommandContext();
		if (variables != null && "terminate".equals(variables.get("auditType"))) {
			// 低代码流程不做跨流程的强制中止
			if(ModelType.NoCodeFlow.name().equals(task.getProcessType())){
				planExecutionOperationAsync(commandContext, task);
				return;
			}
			log.debug("terminate by complete task, try to terminate other process");

			// 根据变量中的跨租户信息判断是否在当前租户直接中止
			Object rootTenantInfoObject = task.getVariable("rootTenantInfo");
			// rootTenantInfo is a JSON CrossTenantInfo string. When it is absent, both target ids
			// stay empty and the abort happens in the current tenant.
			String targetTenantAccountId = "";
			String targetTenantId = "";
			CrossTenantInfo rootTenantInfo = null;
			if (rootTenantInfoObject instanceof String) {
				rootTenantInfo = SerializationUtils.fromJsonString((String) rootTenantInfoObject, CrossTenantInfo.class);
				targetTenantAccountId = rootTenantInfo.getTargetTenantAccountId();
				targetTenantId = rootTenantInfo.getTargetTenantId();
			}
			String currTenantAccountId = RequestContext.get().getAccountId();
			String currTenantId = RequestContext.get().getTenantId();

			// Aborts at once when either target id is empty, when no tenant info was parsed, or
			// when both target ids equal the current account and tenant.
			if(!WfUtils.isNotEmpty(targetTenantAccountId) || !WfUtils.isNotEmpty(targetTenantId) || rootTenantInfo == null ||
					(targetTenantAccountId.equals(currTenantAccountId) && targetTenantId.equals(currTenantId))) {
				terminateAllProcessInstance(commandContext, task, variables);
				log.debug("terminate by complete task, try to abandon other callActivity");
				return;
			}
			// 事务结束再处理中止流程
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("abandonCallActivityWhenAuditAbort") {
				@Override
				public void closed(CommandContext commandContext) {
					super.closed(commandContext);
					CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
					CommandConfig commandConfig = commandExecutor.getDefaultConfig().transactionRequiresNew();
					commandExecutor.execute(commandConfig, new Command<Void>() {
						@Override
						public Void execute(CommandContext commandContext) {
							terminateAllProcessInstance(commandContext, task, variables);
							log.debug("terminate by complete task, try to abandon other callActivity");
							return null;
						}
					});
				}
			});
		} else {
			planExecutionOperationAsync(commandContext, task);
		}
		return;
	}

	/**
	 * Aborts the process instance of the task's execution through AbandonProcessCmd. The decision
	 * option that matches both auditNumber and auditType decides whether a called subprocess also
	 * ends its parent: "forceAbortAll" is used only when that option asks for it and the execution
	 * has a super execution; otherwise "forceAbort" is used.
	 */
	private void terminateAllProcessInstance(CommandContext commandContext, TaskEntity task, Map<String, Object> variables) {
		if (task == null || variables == null) {
			return;
		}
		String auditNumber = (String) variables.get("auditNumber");
		String auditType = (String) variables.get("auditType");
		boolean isTerminateMainProcessScene = false;
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
		String taskDefinitionKey = task.getTaskDefinitionKey();
		FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
		if (BpmnModelUtil.instanceofUserTask(flowElement.getType()) && StringUtils.isNotEmpty(auditNumber) && StringUtils.isNotEmpty(auditType)) {
			UserTask userTask = (UserTask) flowElement;
			List<DecisionOption> decisionOptions = userTask.getDecisionOptions();
			if (WfUtils.isNotEmptyForCollection(decisionOptions)) {
				// Only the first option matching both number and audit type counts. No match, or a
				// non-user-task node, leaves the plain abort.
				DecisionOption decisionOption = decisionOptions.stream()
						.filter(option -> auditNumber.equals(option.getNumber()) && auditType.equals(option.getAuditType()))
						.findFirst().orElse(null);
				isTerminateMainProcessScene = decisionOption != null && decisionOption.isTerminateMainProcessScene();
			}
		}

		ExecutionEntity execution = task.getExecution();
		if (execution != null) {
			String dynType = (isTerminateMainProcessScene && execution.getSuperExecutionId() != null) ? "forceAbortAll" : "forceAbort"; //子流程且需中止主流程时全部中止
			Long processInstanceId = execution.getProcessInstanceId();
			Long triggerExecutionId = execution.getId();
			Map<String, Object> params = new HashMap<>();
			params.put("auditAbort_sourceProcessInstanceId", processInstanceId);
			// The trigger key embeds the instance id. For example, instance 100 and execution 101
			// give the parameter "100_triggerExecutionId" with value 101, next to
			// auditAbort_sourceProcessInstanceId = 100.
			String triggerKey = String.format("%s_%s", processInstanceId, "triggerExecutionId");
			params.put(triggerKey, triggerExecutionId);
			new AbandonProcessCmd(processInstanceId, null, dynType, params).execute(commandContext);
		}
	}

	/**
	 * Completes a task without storing the variables on it or preparing reject routing, and
	 * without scheduling any continuation. It renames the assignee, runs executeTaskComplete with
	 * local scope, sends subscription and delegation messages, and settles the to-do for the
	 * request user. A null task does nothing.
	 */
	public void completeCustomTask(TaskEntity task, Long userId, Map<String, Object> variables) {
		if (task == null)
			return;
		StringBuilder logInfo = new StringBuilder();
		CommandContext commandContext = Context.getCommandContext();
		logInfo.append(task.getBillNo()).append(' ');
		logInfo.append(task.getName().getLocaleValue());
		// 清除补偿信息
		Object compensation = WfUtils.pop(variables, "taskCompensation");

		// Map-valued audit messages and names are flattened to JSON strings before they are put
		// into the operation-log text and messages.
		if (variables != null) {
			Object auditMessage = variables.get("auditMessage");
			if (auditMessage instanceof Map) {
				variables.put("auditMessage", SerializationUtils.toJsonString(auditMessage));
			}
			Object auditName = variables.get("auditName");
			if (auditName instanceof Map) {
				variables.put("auditName", SerializationUtils.toJsonString(auditName));
			}
			logInfo.append(String.format("[%s-%s-%s]", variables.get("auditNumber"), variables.get("auditName"), variables.get("auditType")));
			task.setTransientVariableLocal("approvalResult", variables.get("auditType"));
		}
		ILocaleString userName = null;
		if (userId == null || userId == 0) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0L : Long.parseLong(currentUserId);
			userName = WfUtils.findUserName(userId);
		} else {
			// -1 marks the system auto-approver. Its display name is the assignee variable, or the
			// configured auto-approver name when that variable is absent.
			if (userId.equals(-1L)) {// 自动审批人
				ILocaleString assignee = null;
				if (variables != null) {
					assignee = WfUtils.getLocaleStringVariable(variables, "assignee");
				}
				userName = assignee != null ? assignee : WfUtils.getAutoApproverName();
			}
		}

		if (userName == null) {
			userName = WfUtils.findUserName(userId);
		}
		logInfo.append(userName);
		// The assignee is renamed before completion, so the listeners and the history see who
		// handled the task.
		commandContext.getTaskEntityManager().changeTaskAssignee(task, userId, userName);

		executeTaskComplete(commandContext, task, userId, variables, Boolean.TRUE);

		// A task that enters a boundary event is not deleted by executeTaskComplete, and it skips
		// messages, to-do handling and the operation log.
		if ("enterBoundary".equals(task.getExecutionType())) {// 进入边界事件
			return;
		}

		executeSubscribeEvent(variables, task.getId(), commandContext);

		sendYunzhijiaMsgBySubscribe(Boolean.FALSE, commandContext, task, variables);

		sendDealResultMsgToAssignor(Boolean.FALSE, commandContext, task, userId, variables);

		// Tasks of the SSCApprove category keep their to-do. So does a call that carried a
		// taskCompensation flag, which was popped from the map at the start.
		boolean isSSCApprove = "SSCApprove".equals(task.getCategory());

		// 补偿标记、SSCApprove:联查审批任务不处理待办
		if (!Boolean.FALSE && task != null && compensation == null && !isSSCApprove) {
			// The to-do is settled for the request user, whose id must be numeric.
			commandContext.getMessageService().dealToDo(task, Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), false);
		}

		WfUtils.addOpLog("wf_task", "completeTask", new MultiLangEnumBridge("完成任务", "TaskHelper_7", "bos-wf-engine"), null, String.format("[%s]%s", task.getId(), logInfo.toString()));
	
	}

	/**
	 * Completes a task without scheduling continuation: it applies resubmit-after-reject routing,
	 * stores the variables, renames the assignee, runs executeTaskComplete, then sends messages,
	 * settles the to-do and logs. CompleteTask wraps this and continues the process. A null task
	 * does nothing.
	 */
	public void completeTaskWithOutContinue(TaskEntity task, Long userId, Map<String, Object> variables,
			boolean localScope) {
		if (task == null)
			return;
		StringBuilder logInfo = new StringBuilder();
		if(WfUtils.isNotEmpty(task.getId())){
			// The task id is cached as deleted for this process instance before any other step, so
			// queries made during this context (see voteNewCompiTask) treat it as gone. The entry
			// is cleared when the context closes.
			setDeletedCache(task.getProcessInstanceId(), new String[] {String.valueOf(task.getId())});
		}
		CommandContext commandContext = Context.getCommandContext();
		// The autoAudit flag is read once and removed from the map, so it is not stored as a
		// variable. The flag suppresses the messages and to-do handling below.
		boolean autoAudit = (variables == null || variables.get("autoAudit") == null) ? false
				: (Boolean) variables.get("autoAudit");
		logInfo.append(task.getBillNo()).append(' ');
		logInfo.append(task.getName().toString());
		if (autoAudit) {
			variables.remove("autoAudit");
			logInfo.append(
					ResManager.loadKDString(" 自动审核  ", "TaskHelper_4", "bos-wf-engine", new Object[0]));
		} else if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
			logInfo.append(
					ResManager.loadKDString(" 人工审核  ", "TaskHelper_5", "bos-wf-engine", new Object[0]));
		}

		// A taskCompensation entry is popped from the map, so it is not stored. Its presence alone
		// keeps the to-do from being settled here.
		Object compensation = WfUtils.pop(variables, "taskCompensation");

		if (variables != null) {
			task.removeTransientVariable("auditNumber");
			// 驳回后再处理时，判断任务节点是否设置了驳回后再处理
			if (variables.get("auditType") != null && "approve".equals(variables.get("auditType"))) {
				// A "dismissed" task, one being resubmitted after a reject, that is approved may
				// be sent back to the node that rejected it. The node flag backRejectedActivity
				// and a found reject node set nextNodeId, dynName and dynType;
				// wrapBackToRejectVariables may then overwrite them.
				if ("dismissed".equals(task.getHandleState())) {
					String currentNodeId = task.getTaskDefinitionKey();
					Long processInstanceId = task.getProcessInstanceId();
					Long currentActInstId = task.getExecution().getCurrentActInstId();
					kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), processInstanceId);
					// 下一个需要提交的节点ID(back_rejected_activity)
					String rejectNodeId = this.getRejectNodeId(processInstanceId, currentActInstId);
					// 当前节点的配置是否勾选了
					UserTask ut = (UserTask) process.getFlowElement(currentNodeId);
					// The current node is cast to UserTask, so this path assumes the task's node
					// is a user task.
					if (ut.isBackRejectedActivity() && WfUtils.isNotEmpty(rejectNodeId)) {
						variables.put("nextNodeId", rejectNodeId);
						variables.put("dynName", ResManager.loadKDString("驳回后再处理", "TaskHelper_6", "bos-wf-engine", new Object[0]));
						variables.put("dynType", "dynBackToRejectNode");
					}
					// Sensitive-field changes are captured before routing, because
					// wrapBackToRejectVariables refuses to route back when that key is present.
					// The operation logs are then patched with the change note.
					String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(),
							task.getTaskDefinitionKey());
					if (variables != null && variables.get(buildSensitiveFieldKey) == null) {
						getSensitiveFieldInfos(task, variables);
					}
					wrapBackToRejectVariables(commandContext, task, variables);
					if (variables != null && variables.get(buildSensitiveFieldKey) != null) {
						this.updateOperationLogForNote(commandContext, variables, task);
					}
				}
			}

			// 按动态类型提取当前节点的变量
			variables = DynamicFlowUtil.extraCurNodeVariablesByDynType(task.getExecution(), variables);

			// From here on, variables is the map returned by extraCurNodeVariablesByDynType, which
			// may not be the caller's map. dynParticipant is dropped when the task already holds
			// it locally, and any priority variable is removed from the task.
			if (task.hasVariableLocal("dynParticipant")) {
				variables.remove("dynParticipant");
			}
			if (task.hasVariable("priority")) {
				task.removeVariable("priority");
			}
			// Map-valued audit messages and names are stored as JSON strings. handelData later
			// reads them back per language for the log text.
			Object auditMessage = variables.get("auditMessage");
			if (auditMessage instanceof Map) {
				variables.put("auditMessage", SerializationUtils.toJsonString(auditMessage));
			}
			Object auditName = variables.get("auditName");
			if (auditName instanceof Map) {
				variables.put("auditName", SerializationUtils.toJsonString(auditName));
			}
			Object auditType = variables.get("auditType");
			// 处理其他分支的节点执行类型
			if (auditType != null && "terminate".equals(auditType.toString())) {
				// A terminate decision marks the activities on the other parallel branches with
				// execution type "skip" in the history.
				commandContext.getHistoryManager().recordOtherBranchActivityExecutionType(task.getExecution(),
						"skip");
			}
			// An empty nextNodeId on a reject is removed, so no empty reject target is stored as a
			// variable.
			if (WfUtils.isEmpty((String)variables.get("nextNodeId")) && "reject".equals((String) variables.get("auditType"))) {
				variables.remove("nextNodeId");
			}
			// With local scope the variables go on the task. Otherwise they go on the execution
			// when the task has one, and on the task's own variable scope when it has none.
			if (localScope) {
				task.setVariablesLocal(variables);
			} else {
				if (task.getExecutionId() != null) {
					task.setExecutionVariables(variables);
				} else {
					task.setVariables(variables);
				}
			}
			// The log text for audit tasks also includes the message, in the form
			// [number-name-type-message]; other tasks log [number-name-type].
			if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
				logInfo.append(String.format("[%s-%s-%s-%s]", variables.get("auditNumber"), handelData(variables.get("auditName")), variables.get("auditType"), handelData(variables.get("auditMessage"))));
			} else {
				logInfo.append(String.format("[%s-%s-%s]", variables.get("auditNumber"), handelData(variables.get("auditName")), variables.get("auditType")));
			}
		}
		ILocaleString userName = null;
		// The user is resolved as in completeCustomTask: missing or 0 means the request user, and
		// -1 means the auto-approver, named by the assignee variable.
		if (userId == null || userId == 0) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0L : Long.parseLong(currentUserId);
			userName = WfUtils.findUserName(userId);
		} else {
			if (userId.equals(Long.valueOf(-1))) {// 自动审批人
				ILocaleString assignee = null;
				if (variables != null) {
					assignee = WfUtils.getLocaleStringVariable(variables, "assignee");
				}
				userName = assignee != null ? assignee : WfUtils.getAutoApproverName();
			}
		}

		if (userName == null) {
			userName = WfUtils.findUserName(userId);
		}
		logInfo.append(userName);
		commandContext.getTaskEntityManager().changeTaskAssignee(task, userId, userName);

		executeTaskComplete(commandContext, task, userId, variables, localScope);

		// A task that enters a boundary event stops here, after executeTaskComplete has run its
		// listeners.
		if ("enterBoundary".equals(task.getExecutionType())) {// 进入边界事件
			return;
		}
		
		executeSubscribeEvent(variables, task.getId(), commandContext);

		// Subscriber and delegator notifications are sent only for manual handling; automatic
		// approval returns early inside both methods.
		sendYunzhijiaMsgBySubscribe(autoAudit, commandContext, task, variables);

		sendDealResultMsgToAssignor(autoAudit, commandContext, task, userId, variables);

		// The to-do stays open for automatic approval, for compensation, for SSCApprove, and for
		// both image-upload categories.
		boolean isSSCApprove = "SSCApprove".equals(task.getCategory());
		boolean isSSCImageUpload = "SSCImageUploadNew".equals(task.getCategory()) || "SSCImageUpload".equals(task.getCategory());

		// 补偿标记、auto:不处理自动审批、SSCApprove:联查审批任务不处理待办、SSCImageUpload:影像不处理待办
		if (!Boolean.valueOf(autoAudit) && task != null && compensation == null && !isSSCApprove && !isSSCImageUpload) {
			task.setTransientVariableLocal("approvalResult", variables == null ? "" : variables.get("auditType"));
			// 待办处理人优先取发起人，否则取当前用户
			Object initiator = variables != null ? variables.get("_initiator_") : "";
			// The to-do user is the _initiator_ variable when it is numeric, otherwise the request
			// user. For example, "123" settles for user 123, while "abc" or a missing value uses
			// the request user, and nothing is settled when neither is numeric.
			String uid = !WfUtils.isNotEmptyString(initiator) || !StringUtils.isNumeric(initiator.toString())? RequestContext.get().getUserId() : initiator.toString();
			if(WfUtils.isNotEmptyString(uid) && StringUtils.isNumeric(uid)) {
			    commandContext.getMessageService().dealToDo(task, Long.valueOf(Long.parseLong(uid)), false);
			}
		}

		WfUtils.addOpLog("wf_task", "completeTask", new MultiLangEnumBridge("完成任务", "TaskHelper_7", "bos-wf-engine"), new MultiLangEnumBridge("操作成功。", "TaskHelper_16", "bos-wf-engine"));
	}

	/**
	 * Turns a stored audit value into display text. A JSON object string gives its entry for the
	 * current language, falling back to the "GLang" entry; any other value is returned as its
	 * string form, and an empty value gives "". For example, {"en_US":"Agree"} read with language
	 * en_US gives "Agree".
	 */
	private static String handelData(Object obj) {
	    if (WfUtils.isEmptyString(obj))
			return "";
	    String lang = Lang.get().toString();
	    String data = obj.toString();
	    if (WfUtils.isJSONObject(obj)) {
	    	JSONObject jsonObject = JSONObject.parseObject(data);
	    	data = jsonObject.getString(lang);
	    	if (WfUtils.isEmpty(data)) {
	    		data = jsonObject.getString("GLang");
	    	}
	    }
	    return data;
	}

	/**
	 * Returns the owner id of the first identity link on the task that belongs to this user, is of
	 * type "participant" and has a non-empty owner. It returns null for a missing or non-positive
	 * user, a null task, or a task without links.
	 */
	private Long findOwnerId(Long userId, TaskEntity task) {
		if ((userId == null) || (userId <= 0) || task == null || task.getIdentityLinks() == null
				|| (task.getIdentityLinks().size() <= 0))
			return null;
		List<IdentityLinkEntity> users = task.getIdentityLinks();
		for (IdentityLinkEntity user : users) {
			if (user != null) {
				if (userId.equals(user.getUserId())) {
					if (WfUtils.isNotEmpty(user.getOwnerId())
							&& "participant".equals(user.getType())) {
						return user.getOwnerId();
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取敏感字段的内容
	 * @param task
	 * @param variables 流程变量
	 */
	public void getSensitiveFieldInfos(TaskEntity task, Map<String, Object> variables) {
		// Does nothing unless the sensitive-change switch is on and the task's node defines
		// sensitive field data. A change is stored in the variables as JSON under the key built
		// from business key and node id, where initSensitiveFielsChangeInfo later reads it. A
		// missing business object or an unchanged record stores nothing.
		if (!WfConfigurationUtil.sensitiveChangeSwitch()) {
			return;
		}
		final WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		final TaskService taskService = wfService.getTaskService();
		if (this.getSetSensitiveField(task)) {
			String businessKey = task.getBusinessKey();
			String entityNumber = task.getEntityNumber();
			final DynamicObject dataEntity = WfUtils.findBusinessObject(businessKey, entityNumber);
			if (dataEntity == null) {
				return;
			}
			// 获取敏感字段是否有变化
			final SensitiveFieldInfo sensitiveFieldInfo = taskService.getSensitiveFieldInfo(entityNumber, dataEntity, "approve", task.getCategory(), task.getId());
			if (sensitiveFieldInfo != null && sensitiveFieldInfo.getIsSensitiveChange()) {
				String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(businessKey, task.getTaskDefinitionKey());
				variables.put(buildSensitiveFieldKey,SerializationUtils.toJsonString(sensitiveFieldInfo));
			}
		}
	}

	
    /**
     * Returns true only for user-task nodes whose sensitive field configuration has non-empty
     * data. The node is looked up in the BPMN model of the task's definition and instance.
     */
    public boolean getSetSensitiveField(final TaskEntity taskEntity) {
        final WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        final RepositoryService repositoryService = wfService.getRepositoryService();
        final BpmnModel bpmnModel = repositoryService.getBpmnModel(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
        final String taskDefinitionKey = taskEntity.getTaskDefinitionKey();
        final FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
        if (!BpmnModelUtil.instanceofUserTask(flowElement.getType())) {
            return false;
        }
        final UserTask userTask = (UserTask)flowElement;
        final SensitiveField sensitiveField = userTask.getSensitiveField();
        return null != sensitiveField && WfUtils.isNotEmpty(sensitiveField.getSensitiveFieldData());
    }
	
	/**
	 * When the variables carry subscribeSign = true, marks the request user's first historic
	 * identity link on this task as subscribed. The request user id must be numeric, and nothing
	 * happens when that user has no historic link.
	 */
	private void executeSubscribeEvent(final Map<String, Object> variables, final Long taskId, final CommandContext commandContext) {
		if (variables != null && variables.get("subscribeSign") != null) {
			final boolean subscribeSign = (Boolean)variables.get("subscribeSign");
			if (subscribeSign) {
				final String userId = RequestContext.get().getUserId();
				final List<HistoricIdentityLinkEntity> hiidentityLinks = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskUserGroupAndType(taskId, Long.parseLong(userId), null);
				if (hiidentityLinks == null || hiidentityLinks.isEmpty()) {
					return;
				}
				final HistoricIdentityLinkEntity entity = hiidentityLinks.get(0);
				entity.setSubscribesign(subscribeSign);
				commandContext.getHistoricIdentityLinkEntityManager().update(entity);
			}
		}
	}
	
    /**
     * Notifies every user who subscribed to this task that it was handled, using the configured
     * transfer name and the "transferCompleteNotation" template scene. The method returns early
     * for automatic approval and sends nothing when there are no subscribers.
     */
    private void sendYunzhijiaMsgBySubscribe(final boolean autoAudit, final CommandContext commandContext, final TaskEntity task, final Map<String, Object> variables) {
        if (autoAudit) {
            return;
        }
        try {
            final List<Long> subscribeUserIds = this.getSubscribeUserIds(commandContext, task);
            if (!subscribeUserIds.isEmpty()) {
                final ILocaleString messageContent = WfUtils.getPromptWordLocaleString("%1$s的任务\u201c%2$s\u201d已被\u201c%3$s\u201d处理，最终结果为\u201c%4$s\u201d。", "TaskHelper_15", "bos-wf-engine");
                final ILocaleString transferName = WfConfigurationUtil.getLocaleStringTransferName();
                this.buildAndSendMessage(commandContext, task, variables, subscribeUserIds, messageContent, transferName, "transferCompleteNotation");
            }
        }
        catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Collects the owner ids of handle-log rows for this task with subscribe = "1", without
     * duplicates and in first-seen order. Returns an empty list when there are none.
     */
    private List<Long> getSubscribeUserIds(final CommandContext commandContext, final TaskEntity task) {
        final QFilter filterTaskId = new QFilter("taskId", "=", task.getId());
        final QFilter filterSubscribe = new QFilter("subscribe", "=", "1");
        QFilter[] filters = { filterTaskId, filterSubscribe };
        final List<Long> subscribeUserIds = new ArrayList<Long>();
        final List<TaskHandleLogEntity> taskHandleLogs = commandContext.getTaskHandleLogEntityManager().findByQueryFilters(filters);
        if (taskHandleLogs == null || taskHandleLogs.isEmpty()) {
            return subscribeUserIds;
        }
        for (final TaskHandleLogEntity taskHandleLog : taskHandleLogs) {
            final Long userId = taskHandleLog.getOwnerId();
            if (!subscribeUserIds.contains(userId)) {
                subscribeUserIds.add(userId);
            }
        }
        return subscribeUserIds;
    }
    
    /**
     * Notifies the delegators whose delegation setting asks for it that the delegated task was
     * handled. The method returns early for automatic approval.
     */
    private void sendDealResultMsgToAssignor(final boolean autoAudit, final CommandContext commandContext, final TaskEntity task, final Long userId, final Map<String, Object> variables) {
        if (autoAudit) {
            return;
        }
        try {
            final List<Long> sendMsgAssignorIds = this.getSendMsgAssignorIds(commandContext, task, userId);
            if (!sendMsgAssignorIds.isEmpty()) {
                final ILocaleString messageContent = WfUtils.getPromptWordLocaleString("委托任务\u201c%1$s\u201d已被\u201c%2$s\u201d处理，最终结果为\u201c%3$s\u201d。", "TaskHelper_34", "bos-wf-engine");
                this.buildAndSendMessage(commandContext, task, variables, sendMsgAssignorIds, messageContent, null, MessageTypeEnum.COMPLETEDELEGATE.getNumber());
            }
        }
        catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Selects the acting user's historic participant links on this task that carry a delegate id.
     * Each link's delegate setting is then checked, and the assignor is added only when
     * sendMsgToAssignor is TRUE. Ids are not de-duplicated.
     */
    private List<Long> getSendMsgAssignorIds(final CommandContext commandContext, final TaskEntity task, final Long userId) {
        final List<Long> sendMsgAssignorIds = new ArrayList<Long>();
        final QFilter filter1 = new QFilter("taskId", "=", task.getId());
        final QFilter filter2 = new QFilter("type", "=", "participant");
        final QFilter filter3 = new QFilter("userId", "=", userId);
        final QFilter filter4 = new QFilter("delegateid", "!=", 0L);
        QFilter[] qFilters = { filter1, filter2, filter3, filter4 };
        final List<HistoricIdentityLinkEntity> hiIdentityLinks = commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(qFilters);
        if (hiIdentityLinks == null || hiIdentityLinks.isEmpty()) {
            return sendMsgAssignorIds;
        }
        for (final HistoricIdentityLinkEntity hiIdentityLink : hiIdentityLinks) {
            final DelegateSettingEntity delegate = commandContext.getDelegateSettingEntityManager().findById(hiIdentityLink.getDelegateId());
            if (delegate != null) {
                final Boolean isSendMsg = delegate.isSendMsgToAssignor();
                if (isSendMsg == null || !isSendMsg) {
                    continue;
                }
                sendMsgAssignorIds.add(delegate.getAssignorId());
            }
        }
        return sendMsgAssignorIds;
    }
    
    /**
     * Fills the message content and sends it to userIds through the message service. variables
     * must not be null, because auditName is read from it. With a transfer name the content takes
     * four arguments (transfer name, subject, assignee, result); without one it takes three, and a
     * view link to the task page is added.
     */
    private void buildAndSendMessage(final CommandContext commandContext, final TaskEntity task, final Map<String, Object> variables, final List<Long> userIds, final ILocaleString messageContent, final ILocaleString transferName, final String tplScene) {
        final Object auditName = variables.get("auditName");
        ILocaleString auditNameLocale = new LocaleString();
        if (auditName != null) {
            // A value wrapped in braces is treated as a JSON language map, and an empty map leaves
            // the result empty. Any other value is converted as plain text.
            if (auditName.toString().startsWith("{") && auditName.toString().endsWith("}")) {
                final Map<String, String> map = SerializationUtils.fromJsonString(auditName.toString(), Map.class);
                if (WfUtils.isNotEmptyForMap(map)) {
                    auditNameLocale = LocaleString.fromMap(map);
                }
            }
            else {
                auditNameLocale = WfMultiLangUtils.getMultiLangValue(auditName.toString());
            }
        }
        final MessageContext messageContext = MessageServiceUtil.buildMessageContext(task.getId());
        final MessageInfo messageInfo = MessageServiceUtil.buildMessageInfo(task.getProcessInstanceId(), task.getTaskDefinitionKey());
        ILocaleString messageContentStr = new LocaleString();
        if (WfUtils.isNotEmpty(transferName)) {
            messageContentStr = WfMultiLangUtils.getMultiLangValue(messageContent, transferName, task.getSubject(), task.getTaskAssignee(), auditNameLocale);
        }
        else {
            messageContentStr = WfMultiLangUtils.getMultiLangValue(messageContent, task.getSubject(), task.getTaskAssignee(), auditNameLocale);
        }
        messageInfo.setMessageContent(messageContentStr);
        // With a template scene, the message is typed "message" and bound to the historic-task
        // entity for both the info and the context. The view URL is set for web and mobile only
        // when no transfer name is used.
        if (!WfUtils.isEmpty(tplScene)) {
            messageInfo.setTplScene(tplScene);
            messageInfo.setType("message");
            if (!WfUtils.isNotEmpty(transferName)) {
                final String url = MessageServiceUtil.buildWebPageUrlForTaskEntity(task) + "&ado=view";
                messageInfo.setContentUrl(url);
                messageInfo.setMobContentUrl(url);
            }
            messageInfo.setEntityNumber(EntityNumberConstant.getHiTaskInstEntityNumber());
            messageContext.setEntityNumber(EntityNumberConstant.getHiTaskInstEntityNumber());
        }
        messageInfo.setUserIds(userIds);
        commandContext.getMessageService().sendMessage(messageContext, messageInfo);
    }
    
    /**
     * Completes the runtime task: it rejects pending delegations, fires the complete listeners,
     * records lastUserDealNode, involves the user as "dynparticipant", resumes delegated tasks,
     * deletes the task with reason "task complete", and ends the user's historic links. A task
     * entering a boundary event stops right after the listeners. localScope is not read here.
     */
    protected void executeTaskComplete(final CommandContext commandContext, final TaskEntity taskEntity, Long userId, final Map<String, Object> variables, final boolean localScope) {
        if (taskEntity.getDelegationState() != null && taskEntity.getDelegationState().equals(DelegationState.PENDING.toString())) {
            throw new WFEngineException("A delegated task cannot be completed, but should be resolved instead.");
        }
        // The complete listeners run for business tasks and for every task whose current element
        // is not a YunzhijiaTask, so a YunzhijiaTask's sub-tasks do not trigger them.
        if (taskEntity.isBizTask() || !(taskEntity.getExecution().getCurrentFlowElement() instanceof YunzhijiaTask)) {
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(taskEntity, "complete");
        }
        if ("enterBoundary".equals(taskEntity.getExecutionType())) {
            return;
        }
        // Automatic approval marks itself with from = "autoAudit". The marker is consumed, and
        // lastUserDealNode is then left unchanged, so an automatically approved node never becomes
        // the last user node.
        if (variables != null && variables.get("from") != null && "autoAudit".equals(variables.get("from"))) {
            variables.remove("from");
        }
        else if (taskEntity.getSource().equalsIgnoreCase("wf")) {
            final Object lastuserdealNode = taskEntity.getExecution().getVariableLocal("lastUserDealNode");
            // Under strong control from the start marker, the execution type is cleared on both
            // the task and its historic activity instead of recording a new last node.
            if (WfConfigurationUtil.isSupportStrongControl() && "startStrongControl".equals(lastuserdealNode)) {
                taskEntity.setExecutionType(null);
                final HistoricActivityInstanceEntity hiActInst = commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(taskEntity.getId());
                hiActInst.setExecutionType(null);
                commandContext.getHistoricActivityInstanceEntityManager().update(hiActInst);
            }
            else {
                ExecutionEntity execution = taskEntity.getExecution();
                // YunzhijiaTask sub-tasks record the node on the parent execution, where the node
                // itself runs.
                if ("YunzhijiaTask".equals(taskEntity.getCategory())) {
                    execution = execution.getParent();
                }
                execution.setVariableLocal("lastUserDealNode", taskEntity.getTaskDefinitionKey());
            }
        }
        if (userId == null || userId == 0L) {
            final String currentUserId = RequestContext.get().getUserId();
            userId = ((currentUserId == null) ? 0L : Long.parseLong(currentUserId));
        }
        // The user is linked to the process instance as "dynparticipant", so the handler stays
        // associated with the instance after the task is gone.
        if (userId != null && taskEntity.getProcessInstanceId() != null) {
            final ExecutionEntity processInstanceEntity = commandContext.getExecutionEntityManager().findById(taskEntity.getProcessInstanceId());
            commandContext.getIdentityLinkEntityManager().involveUser(processInstanceEntity, userId, "dynparticipant");
        }
        if (variables != null) {
            final Object updateQSDone = variables.get("updateQuantitySummaryDone");
            // The quantity-summary marker is exposed as a transient variable only while
            // deleteTaskEntity runs and is removed right after it.
            if (updateQSDone != null && (Boolean)updateQSDone) {
                taskEntity.setTransientVariable("updateQuantitySummaryDone", updateQSDone);
            }
        }
        // Delegated copies of the task are resumed before the task itself is deleted.
        new ResumeDelegateTasksCmd(taskEntity.getId(), "task complete", userId).execute(commandContext);
        commandContext.getTaskHelper().deleteTaskEntity(taskEntity, "task complete", false, false);
        taskEntity.removeTransientVariable("updateQuantitySummaryDone");
        this.updateHistoricIdentityLinkEntities(commandContext, taskEntity.getId(), userId);
    }
    
    /**
     * Stamps the end time and duration on every historic identity link of this user on this task.
     * An empty user id falls back to the request user. For example, a link created at 10:00:00 and
     * ended at 10:00:30 gets a duration of 30000 ms.
     */
    public void updateHistoricIdentityLinkEntities(final CommandContext commandContext, final Long taskId, Long userId) {
        final HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
        if (WfUtils.isEmpty(userId)) {
            userId = Long.parseLong(RequestContext.get().getUserId());
        }
        final List<HistoricIdentityLinkEntity> historicIdentityLinkEntities = manager.findHistoricIdentityLinksByTaskIdUserId(taskId, userId);
        if (null == historicIdentityLinkEntities || 0 == historicIdentityLinkEntities.size()) {
            return;
        }
        final Date currentDate = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        for (final HistoricIdentityLinkEntity entity : historicIdentityLinkEntities) {
            entity.setEndTime(currentDate);
            entity.setDurationInMillis(currentDate.getTime() - entity.getCreateDate().getTime());
            manager.update(entity);
        }
    }
    
    /**
     * Points the execution at the completed task, and the parent execution at the parent task for
     * sub-tasks, then schedules an async trigger job so the process continues in a later job.
     * Nothing is scheduled when no execution can be found.
     */
    public void planExecutionOperationAsync(final CommandContext commandContext, final TaskEntity taskEntity) {
        ExecutionEntity executionEntity = taskEntity.getExecution();
        if (executionEntity == null && taskEntity.getExecutionId() != null) {
            executionEntity = commandContext.getExecutionEntityManager().findById(taskEntity.getExecutionId());
        }
        if (executionEntity != null) {
            executionEntity.setCurrentTask(taskEntity);
            if (WfUtils.isNotEmpty(taskEntity.getParentTaskId()) && WfUtils.isNotEmpty(executionEntity.getParentId())) {
                executionEntity.getParent().setCurrentTask(taskEntity.getParentTaskInstance());
                executionEntity.getParent().setCurrentTaskId(taskEntity.getParentTaskId());
            }
        }
        if (executionEntity != null) {
            final JobEntity job = commandContext.getJobManager().createAsyncTriggerJob(executionEntity, false);
            commandContext.getJobManager().scheduleAsyncJob(job);
        }
    }
    
    /**
     * Schedules the same async trigger job directly for a known execution.
     */
    public void planExecutionOperationAsync(final CommandContext commandContext, final ExecutionEntity executionEntity) {
        final JobEntity job = commandContext.getJobManager().createAsyncTriggerJob(executionEntity, false);
        commandContext.getJobManager().scheduleAsyncJob(job);
    }
    
    /**
     * Tells whether the current node was reached by a reject. This holds when a directly preceding
     * call activity left the sub-process result value tested below, or when a preceding audit or
     * YunzhijiaTask node's first returned comment is reject or forceReject and its nextNodeId
     * lists curNodeId. It returns false when currentActInstId is empty.
     */
    public boolean isRejectTask(final Long processInstanceId, final Long currentActInstId, final String curNodeId) {
        if (WfUtils.isEmpty(currentActInstId)) {
            return false;
        }
        final HistoricVariableInstanceEntityManager historicVariableInstanceEntityManager = Context.getCommandContext().getHistoricVariableInstanceEntityManager();
        final CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
        final List<HistoricActivityInstanceEntity> lastNodes = this.findLastNodes(processInstanceId, currentActInstId, false);
        for (final HistoricActivityInstanceEntity lastNode : lastNodes) {
            // findLastNodes keeps a null entry for a flow whose source activity was not found.
            if (lastNode == null) {
                continue;
            }
            if (BpmnModelUtil.instanceofCallActivity(lastNode.getActivityType())) {
                // The sub-process result is a process variable named
                // "<activityId>_subProcessResult".
                final String subRetKey = String.format("%s_%s", lastNode.getActivityId(), "subProcessResult");
                final List<ValueFields> valueFields = historicVariableInstanceEntityManager.findHistoricVariableInstancesByProcessInstanceId(processInstanceId, new String[] { subRetKey });
                if (WfUtils.isNotEmptyForCollection(valueFields) && "120".equals(valueFields.get(0).getValue())) {
                    return true;
                }
                continue;
            }
            else {
                Long taskId = null;
                if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
                    taskId = lastNode.getParentTaskId();
                }
                else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
                    taskId = lastNode.getTaskId();
                }
                // Nodes that are neither YunzhijiaTask (parent task id) nor audit tasks (own task
                // id) have no task to inspect and are passed over.
                if (!WfUtils.isNotEmpty(taskId)) {
                    continue;
                }
                final List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
                if (list == null || list.size() <= 0 || (!"reject".equals(list.get(0).getDecisionType()) && !"forceReject".equals(list.get(0).getDecisionType()))) {
                    continue;
                }
                final HistoricVariableInstanceEntity task = historicVariableInstanceEntityManager.findHistoricVariableInstancesByTaskIdAndVarName(taskId, "nextNodeId");
                if (task == null || task.getValue() == null) {
                    continue;
                }
                final String value = (String)task.getValue();
                // nextNodeId may list several targets separated by commas, compared without case.
                // For example, "A,B" matches a curNodeId of "b".
                for (final String nid : value.split("\\,")) {
                    if (curNodeId.equalsIgnoreCase(nid)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the nearest earlier handled nodes before the given activity instance. Hidden steps
     * are stepped over by preLoop, and with onlyUserAuditNode only audit tasks are kept.
     */
    public List<HistoricActivityInstanceEntity> findLastNodes(final Long processInstanceId, final Long currentActInstId, final boolean onlyUserAuditNode) {
        final List<HistoricActivityInstanceEntity> lastNodes = new ArrayList<HistoricActivityInstanceEntity>();
        preLoop(lastNodes, processInstanceId, currentActInstId, onlyUserAuditNode);
        return lastNodes;
    }

	/**
	 * 递归查找至返签人工办理节点
	 */
	private void preLoop(List<HistoricActivityInstanceEntity> lastNodes, Long processInstanceId, Long currentActInstId,
			boolean onlyUserAuditNode) {

		// Recursively walks incoming sequence flows backwards. Each flow's source activity is
		// either recursed into, when it is skipped, automatic, notify, jump or an auto-audit that
		// did not reject, or added to lastNodes. A YunzhijiaTask instance has no incoming flow, so
		// its source element is used instead.
		HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext()
				.getHistoricActivityInstanceEntityManager();
		// 查找上一个节点或线
		List<HistoricActivityInstanceEntity> lastSeqFlows = hisActivityManager.findByTargetId(processInstanceId,
				currentActInstId);
		// 云之家自定义任务，找到父节点
		if (WfUtils.isEmptyForCollection(lastSeqFlows)) {
			HistoricActivityInstanceEntity entity = hisActivityManager.findById(currentActInstId);
			if (entity != null && BpmnModelUtil.instanceofYunzhijiaTask(entity.getActivityType())) {
				lastSeqFlows.add(hisActivityManager.findById(entity.getSourceElementId()));
			}
		}

		// The walk stops at the first incoming entry that is not a sequence flow; entries after it
		// are not visited.
		for (HistoricActivityInstanceEntity seqFlow : lastSeqFlows) {
			if ("SequenceFlow".equalsIgnoreCase(seqFlow.getActivityType())
					&& !"StartSignalEvent".equalsIgnoreCase(seqFlow.getActivityType())) {
				HistoricActivityInstanceEntity activity = hisActivityManager.findById(seqFlow.getSourceElementId());
				boolean loop = false;
				boolean autoReject = false;
				if (null != activity) {
					// 根据auditTask.autoAudit.autoDecisionWhenMatch判断该任务是否是通过方式自动审批，如果是继续回溯，否则跳过该节点
					if ("byAuto".equals(activity.getExecutionType())
							&& BpmnModelUtil.instanceofAuditTask(activity.getActivityType())) {
						BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
						AuditTask autoAuditTask = (AuditTask) bpmnModel.getFlowElement(activity.getActivityId());
						// An auto-approved audit task is passed over unless its configured
						// automatic decision is a reject. An automatically rejecting node
						// therefore stays as a last node, which the reject checks need.
						loop = (autoAuditTask.getAutoAudit() == null
								|| !"reject"
									.equalsIgnoreCase(
										BpmnModelUtil.getDecisionType(autoAuditTask,
												autoAuditTask.getAutoAudit().getAutoDecisionWhenMatch())));
						autoReject = true;
					}
					else {
						loop = "skip".equals(activity.getExecutionType())
								|| BpmnModelUtil.instanceofAutoTask(activity.getActivityType())
								|| BpmnModelUtil.instanceofNotifyTask(activity.getActivityType())
								|| "jump".equals(activity.getExecutionType());
					}
				}
				if (!loop) {
					/*
					 * 满足两个条件则开始递归
					 * 1).只查人工处理节点且当前节点是自动审批
					 * 2).非auditTask节点，即系统任务
					 */
					if (onlyUserAuditNode && null != activity) {
						// With onlyUserAuditNode, every non-audit activity is passed over too, so
						// only audit tasks, including automatically rejecting ones, end up in
						// lastNodes.
						loop = (!autoReject && "byAuto".equals(activity.getExecutionType())
								|| !BpmnModelUtil.instanceofAuditTask(activity.getActivityType()));
					}
				}
				// 继续递归
				if (loop) {
					preLoop(lastNodes, processInstanceId, activity.getId(), onlyUserAuditNode);
				}
				else {
					// A source activity that was not found also lands here, as a null entry that
					// callers must skip.
					lastNodes.add(activity);
				}
			}
			else {
				break;
			}
		}
	}

	/**
	 * 寻找被驳回到的节点ID
	 */
	public String getRejectNodeId(Long processInstanceId, Long currentActInstId) {
		// Returns the activity id of the reject node found by getRejectHiActInstEntity, or null
		// when there is none.
		HistoricActivityInstanceEntity lastNode = this.getRejectHiActInstEntity(processInstanceId, currentActInstId);
		if (lastNode != null) {
			return lastNode.getActivityId();
		}
		return null;
	}

	/**
	 * 寻找被驳回到的节点实体
	 */
	public HistoricActivityInstanceEntity getRejectHiActInstEntity(Long processInstanceId, Long currentActInstId) {
		// Returns the first audit-only last node whose task's first returned comment is reject or
		// forceReject. YunzhijiaTask nodes are checked through their parent task.
		List<HistoricActivityInstanceEntity> lastNodes = this.findLastNodes(processInstanceId, currentActInstId, true);
		for (HistoricActivityInstanceEntity lastNode : lastNodes) {
			Long taskId = null;
			if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
				taskId = lastNode.getParentTaskId();
			}
			else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
				taskId = lastNode.getTaskId();
			}

			if (WfUtils.isNotEmpty(taskId)) {
				CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
				List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
				if (CollectionUtil.isNotEmpty(list) && list.get(0) != null
						&& ("reject".equals(list.get(0).getDecisionType())
								|| "forceReject".equals(list.get(0).getDecisionType()))) {
					return lastNode;
				}
			}
		}
		return null;
	}

    /**
     * Fires the delete or complete event only when the task still exists, then deletes by id in
     * every case.
     */
    public void deleteTask(Long taskId, String deleteReason, boolean cascade) {
        TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        if (taskEntity != null) {
            this.dispatchEventListener(taskEntity, deleteReason);
        }

        Context.getCommandContext().getTaskEntityManager().deleteTask(taskId, deleteReason, cascade);
    }

    /**
     * Fires the event for the given entity, then deletes it, passing the cancel flag through to
     * the manager.
     */
    public void deleteTaskEntity(TaskEntity taskEntity, String deleteReason, boolean cascade, boolean cancel) {
        this.dispatchEventListener(taskEntity, deleteReason);
        Context.getCommandContext().getTaskEntityManager().deleteTask(taskEntity, deleteReason, cascade, cancel);
    }

	/**
	 * Unlike the three-argument form, this one dispatches without a null check, so the task must
	 * exist.
	 */
	public void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean sub) {
		TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);
		this.dispatchEventListener(taskEntity, deleteReason);
		Context.getCommandContext().getTaskEntityManager().deleteTask(taskId, deleteReason, cascade, sub);
	}

	/**
	 * Deletes only the historic task row; the reason, cascade and cancel arguments are not used.
	 */
	public void deleteTaskEntity(HistoricTaskInstanceEntity taskEntity, String deleteReason, boolean cascade,
			boolean cancel) {
		Context.getCommandContext().getHistoricTaskInstanceEntityManager().delete(taskEntity);
	}

	/**
	 * Fires task events only for completions or for displayed tasks. Completion reasons give
	 * TASK_COMPLETED, the two skip reasons give TASK_SKIP, and any other reason gives
	 * TASK_DELETED. For the last two the reason is exposed as a transient deleteReason during
	 * dispatch only, and an empty reason gives TASK_DELETED without it.
	 */
	private void dispatchEventListener(TaskEntity taskEntity, String deleteReason) {
		if ("task complete".equals(deleteReason) || taskEntity.isDisplay()) {
			ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
			if (eventDispatcher.isEnabled()) {

				log.debug("qs_dispatchEventListener_enabled");
				if (WfUtils.isNotEmpty(deleteReason)) {
					// "yunzhijiaTask completed" reaches this branch only for displayed tasks,
					// since the outer check lets non-completion reasons through only when the task
					// is displayed.
					if ("task complete".equals(deleteReason) || "yunzhijiaTask completed".equals(deleteReason)) {
						eventDispatcher.dispatchEvent(
								ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_COMPLETED, taskEntity));
						log.debug("qs_dispatchEventListener_enabled_finish");
					}
					else if ("task skip".equals(deleteReason) || "first_usertask_skip".equals(deleteReason)) {
						taskEntity.setTransientVariable("deleteReason", deleteReason);
						eventDispatcher.dispatchEvent(
								ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_SKIP, taskEntity));
						taskEntity.removeTransientVariable("deleteReason");
					}
					else {
						taskEntity.setTransientVariable("deleteReason", deleteReason);
						eventDispatcher.dispatchEvent(
								ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_DELETED, taskEntity));
						taskEntity.removeTransientVariable("deleteReason");
					}
				}
				else {
					eventDispatcher.dispatchEvent(
							ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_DELETED, taskEntity));
				}
			}
		}
		else {
			log.debug(String.format("qs_dispatchEventListener_taskEntity[%s], deleteReason[%s]", taskEntity.getId(), deleteReason));
		}
	}

	@Deprecated
	public void updateTaskCompleteQuantitySummary(List<TaskEntity> taskEntities, Long assigneeId) {
	}

	/**
	 * 跳转任务. 该方法是节点的跳过。
	 */
	public void skipTask(TaskEntity task, Long userId, Map<String, Object> variables) {
		// Skips a task instead of approving it. For a sub-task the parent is skipped and all its
		// sub-tasks are later checked for composite links. The variables are stored locally on the
		// task, its parent and its execution; the process then continues through an async job.
		CommandContext commandContext = Context.getCommandContext();
		TaskEntity parentTask = task;
		List<Long> taskIdsForComposite = new ArrayList<>();

		// 如果该任务是云只家任务，则父任务应该complete
		if (task.getParentTaskId() != null) {
			// The sibling ids are collected before the skip deletes the parent, so every sibling's
			// composite links can be repaired afterwards.
			parentTask = commandContext.getTaskEntityManager().findById(task.getParentTaskId());
			List<TaskEntity> subTasks = commandContext.getTaskEntityManager()
					.findTasksByParentTaskId(task.getParentTaskId());
			if (subTasks != null) {
				for (Task subTask : subTasks) {
					taskIdsForComposite.add(subTask.getId());
				}
			}
		}
		else {
			taskIdsForComposite.add(task.getId());
		}
		if (variables != null) {
			task.setVariablesLocal(variables);
			if (!task.equals(parentTask)) {
				parentTask.setVariablesLocal(variables);
			}
		}

		if (task.hasVariable("priority")) {
			task.removeVariable("priority");
		}

		// 如果没有传入跳转人，以当前登录用户为准执行跳转
		if (userId == null || userId.longValue() == 0) {
			// An absent or zero user falls back to the request user, or to 0 when there is none.
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0L : Long.parseLong(currentUserId);
		}

		executeSkipTask(commandContext, parentTask, userId, variables);
		// 跳过时传入的动态变量（dynType 等）由执行实例带到离开节点时（TakeOutgoingSequenceFlowsOperation）
		if (variables != null && task.getExecution() != null) {
			// The skip variables, such as dynType, are also stored on the execution, so they are
			// available when the execution leaves the node.
			task.getExecution().setVariablesLocal(variables);
		}
		// Scheduling starts from the original task; planExecutionOperationAsync also points the
		// parent execution at the parent task.
		planExecutionOperationAsync(commandContext, task);
		// Runs after the deletion, so dealWithCompositeTask sees the skipped tasks as gone when it
		// re-votes or clears composite links.
		executeCompositeTask(taskIdsForComposite);

	}

	/**
	 * Re-votes or clears composite links for each id; null or empty lists do nothing.
	 */
	private void executeCompositeTask(List<Long> taskIdsForComposite) {
		if (taskIdsForComposite != null && !taskIdsForComposite.isEmpty()) {
			for (Long taskId : taskIdsForComposite) {
				TaskHelper.dealWithCompositeTask(taskId);
			}
		}
	}

	/**
	 * Skips one runtime task: it rejects pending delegations, involves the user as "skiper",
	 * records the execution type and skip reason from the task's variables in the history, updates
	 * the task, fires the complete listeners and deletes it with reason "task skip", which
	 * dispatches TASK_SKIP.
	 */
	private void executeSkipTask(CommandContext commandContext, TaskEntity taskEntity, Long userId,
			Map<String, Object> variables) {
		if (taskEntity.getDelegationState() != null
				&& taskEntity.getDelegationState().equals(DelegationState.PENDING.toString())) {
			throw new WFEngineException("A delegated task cannot be completed, but should be resolved instead.");
		}

		// 如果没有传入跳转人，以当前登录用户为准执行跳转
		if (userId == null || userId.longValue() == 0) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0L : Long.parseLong(currentUserId);
		}

		if (userId != null && taskEntity.getProcessInstanceId() != null) {
			ExecutionEntity processInstanceEntity = commandContext.getExecutionEntityManager()
					.findById(taskEntity.getProcessInstanceId());
			commandContext.getIdentityLinkEntityManager().involveUser(processInstanceEntity, userId, "skiper");
		}

		String skipReason = (String)taskEntity.getVariable("skipReason");
		String executionType = (String)taskEntity.getVariable("executionType");
		String taskDefKey = taskEntity.getTaskDefinitionKey();
		// A node key containing "YunzhijiaTask" has its history recorded once per sub-task
		// execution rather than on the parent's own execution.
		if (WfUtils.isNotEmpty(taskDefKey) && taskDefKey.contains("YunzhijiaTask")) {
			List<TaskEntity> tasks = commandContext.getTaskEntityManager()
					.findTasksByParentTaskId(taskEntity.getId());
			for (TaskEntity task : tasks) {
				commandContext.getHistoryManager().recordActivityExecutionType(task.getExecution(), executionType,
						skipReason);
			}
		}
		else {
			// 更新历史表中节点的执行方式
			commandContext.getHistoryManager().recordActivityExecutionType(taskEntity.getExecution(), executionType,
					skipReason);
		}
		// 更新任务实例执行方式
		commandContext.getTaskEntityManager().changeTaskExecutionType(taskEntity, executionType);

		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeTaskListeners(taskEntity, "complete");

		commandContext.getTaskHelper().deleteTaskEntity(taskEntity, "task skip", false, false);
	}

	/**
	 * 自动审批。
	 */

	public void autoAudit(DelegateExecution execution, TaskEntity task, Map<String, Object> variables,
			Long assigneeId) {

		// 上一处理节点为启动节点时，改记为流程启动
		String lastUserNode = (String)execution.getVariableLocal("lastUserDealNode");
		// A start marker becomes "startProcessInstance". setLastUsedDealNode folds it back to
		// "start", and because executeTaskComplete leaves the marker alone for automatic approval,
		// the start marker survives the auto-approved node.
		if (WfUtils.isNotEmpty(lastUserNode)
				&& ("start".equals(lastUserNode) || "startStrongControl".equals(lastUserNode))) {
			execution.setVariableLocal("lastUserDealNode", "startProcessInstance");
		}

		String executeType = "byAuto";
		// An expireAutoAudit value marks an approval triggered by expiry. It records
		// "byExpireAuto" and does not add the autoAudit marker, so lastUserDealNode is updated as
		// for manual handling. The variable map must not be null.
		String expireAutoAudit = (String)variables.get("expireAutoAudit");
		if (WfUtils.isNotEmpty(expireAutoAudit)) {
			executeType = "byExpireAuto";
		}

		// 更新任务执行方式为自动审批
		Context.getProcessEngineConfiguration().getTaskEntityManager()
				.changeTaskExecutionType(task, executeType);
		// 更新节点执行方式为自动审批
		Context.getProcessEngineConfiguration().getHistoryManager()
				.recordActivityExecutionType((ExecutionEntity)execution, executeType,
					"AUTOAUDIT");

		// The comment is written before CompleteTask because addComment throws once the task has
		// been deleted.
		Long taskId = task.getId();
		// 新增自动审批评论
		this.addComment(taskId, execution.getProcessInstanceId(), assigneeId, null, variables);

		if (WfUtils.isEmpty(expireAutoAudit)) {
			variables.put("from", "autoAudit");
		}
		// The approval variables are stored locally on the task.
		this.CompleteTask(task, assigneeId, variables, true);
		// 触发自动审批事件
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		if (eventDispatcher.isEnabled()) {
			eventDispatcher.dispatchEvent(
					ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_AUTOAUDIT, task));
		}
	}

	/**
	 * Builds the base variables for automatic approval: autoAudit = TRUE, the decision number, the
	 * decision scene, the multilingual decision name and the audit type. A terminate decision also
	 * sets dynType to "auditAbort".
	 */
	private Map<String, Object> getAutoAuditVariables(ExecutionEntity exec, DecisionOption autoDecision) {
		Map<String, Object> variables = new HashMap<>();
		variables.put("autoAudit", Boolean.TRUE);
		variables.put("auditNumber", autoDecision.getNumber());
		variables.put("decisionscene", autoDecision.getDecisionScene());

		// The decision name is read from the instance's multilingual data under a key built from
		// the current activity and the decision id, falling back to the option's plain name.
		String multiKey = BpmnModelUtil
				.getDecisionNameMultiKey(exec.getCurrentActivityId(), autoDecision.getId());
		variables.put("auditName",
				BpmnModelUtil.getMultiLangFieldValue(exec.getProcessInstanceId(), multiKey, autoDecision.getName()));
		variables.put("auditType", autoDecision.getAuditType());
		if ("terminate".equalsIgnoreCase(autoDecision.getAuditType())) {
			variables.put("dynType", "auditAbort");
		}
		return variables;
	}

	/**
	 * 未传入签章时，按当前处理人取默认签章（如允许）
	 */
	private static void handleSignature(Map<String, Object> variables, TaskEntity taskEntity, long currUserId) {
		// Adds the default signature allowed for this user only when no non-empty signature was
		// passed in.
		Object sig = variables.get("signature");
		if (WfUtils.isNotEmptyString(sig)) {
			return;
		}
		String defaultSig = SignatureUtils.getDefaultSignatureIfAllow(taskEntity, currUserId);
		if (WfUtils.isNotEmptyString(defaultSig)) {
			variables.put("signature", defaultSig);
		}
	}

	/**
	 * 如果审批选项为驳回，则填入相关变量
	 */
	private void putRejectVariables(ExecutionEntity exec,DecisionOption autoDecision,
			Map<String, Object> variables) {
		// For reject decisions, picks the dynamic-reject target: the first reject option that is
		// not skipped and will not be auto-approved again. rejectBackToNode is set to "false"
		// first. For example, with options A (skipped), B (auto-audit condition true) and C, the
		// target is C.
		if (autoDecision.getAuditType().equals("reject")) {
			// 默认为动态驳回，不退回到原节点
			variables.put("rejectBackToNode", "false");

			// 根据RejectOptions(驳回选项)获取驳回的节点
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(exec.getProcessDefinitionId(),
					exec.getProcessInstanceId());
			List<SelectNodesModel> rejectOptions = autoDecision.getRejectOptions();

			// 根据系统参数决定没有经过的节点是否过滤掉
			if (WfConfigurationUtil.isIgnoreNoThroughNode()) {
				// When configured, options for nodes this instance never passed are removed first,
				// which can leave no target at all.
				rejectOptions = filterUnFlowThrough(rejectOptions, exec.getProcessInstanceId());
			}

			// 取第一个不会被跳过或自动审批的驳回节点作为动态驳回目标
			for (SelectNodesModel rejectOption : rejectOptions) {
				UserTask reUserTask = process.findFlowElementsOfTypeAndId(UserTask.class,
						rejectOption.getItemId(), false);
				// Plain user tasks, and options whose lookup found no user task, are taken as the
				// target at once without the skip or auto-audit checks.
				if (reUserTask instanceof AuditTask) {
					boolean skip = DynamicFlowUtil.isSkipTask(reUserTask, exec.getCurrentTask(), exec)
							.isSkip();
					if (skip) {
						continue;
					}
					// 驳回节点未启用自动审批或自动审批条件不满足时，驳回到该节点
					AutoAudit reAutoAudit = ((AuditTask)reUserTask).getAutoAudit();
					// A target without enabled auto-audit is taken at once; otherwise its
					// auto-audit condition is evaluated against the current execution.
					if (reAutoAudit == null || !reAutoAudit.isAutoAuditWhenMatch()) {
						variables.put("dynType", "dynReject");
						variables.put("nextNodeId", rejectOption.getItemId());
						break;
					}
					ConditionType.logOpDesc(reAutoAudit.getAutoAuditCondition());
					String key = ConditionUtil.getConInstKey(
							reUserTask.getNumber(), "autoAudit");
					boolean reAuto = ConditionUtil.hasTrueCondition(
							reAutoAudit.getAutoAuditCondition(), exec, key);
					if (!reAuto) {
						variables.put("dynType", "dynReject");
						variables.put("nextNodeId", rejectOption.getItemId());
						break;
					}
					continue;
				}
				variables.put("dynType", "dynReject");
				variables.put("nextNodeId", rejectOption.getItemId());
				break;
			}

			// With no usable reject options and a decision configured to reject to the parent
			// process, the process is aborted that way instead.
			if (WfUtils.isEmptyForCollection(rejectOptions) && autoDecision.isRejectToParentProcessScene()) {
				variables.put("dynType", "abortByRejectToParentProcess");
			}
		}
	}
	
	// 只保留流程实例中实际经过的驳回选项节点
	public static List<SelectNodesModel> filterUnFlowThrough(List<SelectNodesModel> list, Long procId) {
		// Keeps, in their original order, only the options whose node id appears among this
		// instance's historic activities. For example, options [A, B] with history [A, C] give
		// [A].
		List<SelectNodesModel> nodeList = new ArrayList<>();
		List<HistoricActivityInstanceEntity> entities = Context.getCommandContext()
				.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(procId);
		int len = list.size();
		for (int i = 0; i < len; i++) {
			SelectNodesModel node = list.get(i);
			String nextNodeId = node.getItemId();
			int length = entities.size();
			for (int j = 0; j < length; j++) {
				if (nextNodeId.equals(entities.get(j).getActivityId())) {
					nodeList.add(node);
					break;
				}
			}
		}
		return nodeList;
	}

	public void doAutoAudit(ExecutionEntity exec, DecisionOption autoDecision, Long assigneeId,
			ILocaleString auditMessage) {
		doAutoAudit(exec, autoDecision, assigneeId, auditMessage, null);
	}

	/**
	 * Approves automatically with a decision option and an optional message, as the system user -1
	 * unless an assignee is given. A null decision is only logged. The message becomes the default
	 * text when empty, stays unchanged when it already contains the default text, and otherwise
	 * becomes "message(default)", so "Checked" becomes "Checked(default)".
	 */
	public void doAutoAudit(ExecutionEntity exec, DecisionOption autoDecision, Long assigneeId, ILocaleString auditMessage, ILocaleString autoAuditReason) {
		if(autoDecision==null) {
			log.warn(exec.getCurrentTaskId() + " 自动审批失败，原因：决策项为空或没有默认决策项！");
			return;
		}
		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);
		//自动审批意见逻辑：（1）无自动审批意见；（2）有自动审批意见不包含自动审批固定标志；（3）有自动审批意见包含自动审批固定标志
		ILocaleString defaultMessage = WFMultiLangConstants.getAutoAuditDefaultMessageLocaleString();
		ILocaleString message = null;
		if(WfUtils.isEmpty(auditMessage)){//无自动审批意见，使用默认自动审批
			message = defaultMessage;
		}else if(auditMessage.getLocaleValue().contains(defaultMessage.getLocaleValue())){
			message = auditMessage;
		}else {
			message = WfMultiLangUtils.getMultiLangValue(new LocaleString("%s(%s)"), auditMessage, defaultMessage);
		}
		variables.put("auditMessage", message);
		if(autoAuditReason != null && WfConfigurationUtil.needSaveOperationByAutoAuditReason()){
			variables.put("autoAuditReason", autoAuditReason);
		}
		
		// A null assignee means the system approves as -1 under the default automatic-approval
		// name. A given user supplies their own name, or null when the user is not found.
		if(assigneeId==null){ 
			assigneeId = -1L;// -1 表示系统自动审批
			variables.put("assignee", WFMultiLangConstants.getAutoAuditDefaultMessage());
		}else {
			User user = WfUtils.findUserById(assigneeId);
			variables.put("assignee", user == null ? null : user.getName());
		}
		
		// 触发自动审批的相关数据输出tracelog
		log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(), exec.getCurrentTaskId(), assigneeId));
		
		// 基于配置和参与者与提交人相同相关信息移交签章
		handleSignature(variables, exec.getCurrentTask(), assigneeId);
		
		//处于继续流程操作中时，以回调方式延后执行审批
		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		// Inside a ContinueProcessOperation the approval is deferred to a callback on that
		// operation; otherwise it runs at once through the engine's configured TaskHelper.
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation)agendaOperation).getCallbacks().add(new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId));
		} else {
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();	
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}
	}
	/**
	 * 自动审批
	 * @param autoAudit  按钮，配置人员
	 * @param autoDecision 选值
	 * @param opinion 审批意见
	 */
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion) {
		// Same as the five-argument form without an automatic-approval reason.
		doAutoAudit(exec, autoAudit, autoDecision, opinion, null);
	}
	
	/**
	 * 自动审批
	 * @param autoAudit  按钮，配置人员
	 * @param autoDecision 选值
	 * @param opinion 审批意见
	 */
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion,ILocaleString autoAuditReason) {
		// Approves automatically from the node's AutoAudit configuration. The message is the given
		// opinion, or the configured opinion with its ${var} placeholders filled in. The assignee
		// name is the configured process handler, and reject or terminate routing is applied. The
		// approver is -1 unless participants are used as approvers and exactly one non-delegated
		// identity link exists.
		String activityId = exec.getCurrentActivityId();
		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(exec.getProcessInstanceId());
		if(WfUtils.isNotEmpty(opinion)){
			variables.put("auditMessage", opinion);
		}else{
			ILocaleString multiValue=BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.autoOpinionWhenMatch", activityId), autoAudit.getAutoOpinionWhenMatch());
			if (multiValue == null) {
				multiValue=WfUtils.getMultiLangValue(autoAudit.getAutoOpinionWhenMatch());
			}
			multiValue = replaceAutoOpinionVariables(exec,autoAudit,multiValue);
			variables.put("auditMessage",multiValue);
		}
		
		ILocaleString multiValue=BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.processHandler", activityId), autoAudit.getProcessHandler());
		variables.put("assignee", multiValue!=null?multiValue:WfUtils.getMultiLangValue(autoAudit.getProcessHandler()));
		
		if(autoAuditReason != null && WfConfigurationUtil.needSaveOperationByAutoAuditReason()){
			variables.put("autoAuditReason", autoAuditReason);
		}
		
		putRejectVariables(exec, autoDecision, variables);
		// The terminate marker goes onto the execution as dynType, not into the variable map.
		putTerminateVariable(exec, autoDecision, variables);
		
		boolean isParticipantAsAutoAuditor = Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor());
		// 自动审批参与人作为审批人			
		Long assigneeId=-1L;
		if(isParticipantAsAutoAuditor) {
			//查询参与者
			List<IdentityLinkEntity> userIds = Context.getProcessEngineConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(exec.getCurrentTaskId());
			// Delegated links are dropped before counting, so a task with one participant plus
			// delegates still counts as having a single approver.
			userIds = userIds.stream().filter(user->WfUtils.isEmpty(user.getDelegateId())).collect(Collectors.toList());
			if (userIds.size() == 1) {
				assigneeId = userIds.get(0).getUserId();
				ILocaleString userName = WfUtils.findUserName(assigneeId);
				variables.put("assignee", userName);
				// 基于配置和参与者与提交人相同相关信息移交签章
				handleSignature(variables, exec.getCurrentTask(), assigneeId);
			} 
		}
		
		// 触发自动审批的相关数据输出tracelog
		log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(), exec.getCurrentTaskId(), assigneeId));
		
		//处于继续流程操作中时，以回调方式延后执行审批
		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation)agendaOperation).getCallbacks().add(new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId));
		} else {
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();	
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}
	}
	/**
	 * For terminate decisions, sets dynType = "auditAbort" on the execution itself.
	 */
	private void putTerminateVariable(ExecutionEntity exec, DecisionOption autoDecision,Map<String, Object> variables) {
		if(autoDecision.getAuditType().equals("terminate")){
			exec.setVariable("dynType", "auditAbort");
		}
	}
	
	/**
	 * Only for YunzhijiaTask nodes: writes a message naming the team members who have not yet
	 * handled the node, followed by a prompt suffix. Serial signing reads the historic
	 * participants of the first task; other sign types read the teamMembers variable. For example,
	 * with members 1, 2 and 3 where 2 has commented, the text names 1 and 3.
	 */
	private void participantNotAsAutoAuditor(ExecutionEntity exec, Map<String, Object> variables){
		if(exec.getCurrentFlowElement() instanceof YunzhijiaTask){
			List<Long> userIds=new ArrayList<>();
			if("serialAudit".equals((((YunzhijiaTask)exec.getCurrentFlowElement()).getSignType()))){
				Long taskId=(exec.getTasks()!=null&&!exec.getTasks().isEmpty())?exec.getTasks().get(0).getId():null;
				QFilter qFilter1 = new QFilter("taskId", "=", taskId);
				QFilter qFilter2 = new QFilter("type", "=", "participant");
				QFilter[] filters = new QFilter[] { qFilter1, qFilter2};
				List<HistoricIdentityLinkEntity> userDys=Context.getProcessEngineConfiguration().getHistoricIdentityLinkEntityManager().findByQueryFilters(filters);
				for(HistoricIdentityLinkEntity user:userDys){
					userIds.add(user.getUserId());
				}
			}
			else{
				userIds=(List<Long>) WfUtils.stringToCollection((String) exec.getCurrentTask().getVariable("teamMembers"), ",");
			}
			
			List<Long> alreadyDealtuserIds = new ArrayList<>();
			// Comments are grouped by the parent's current task id, which matches the group id
			// that addComment sets from the parent task id.
			String groupId = WfUtils.isEmpty(exec.getParent().getCurrentTaskId())?null:String.valueOf(exec.getParent().getCurrentTaskId());
			QFilter filter1 = new QFilter("groupid", "=", groupId);
			QFilter[] qFilters = new QFilter[] { filter1 };
			List<CommentEntity> alreadyDealtuserCommentEntity = Context.getProcessEngineConfiguration()
					.getCommentEntityManager().findByQueryFilters(qFilters);
			if(null != alreadyDealtuserCommentEntity && !alreadyDealtuserCommentEntity.isEmpty()){
				for( int i = 0;i < alreadyDealtuserCommentEntity.size();i++ ){
					alreadyDealtuserIds.add(alreadyDealtuserCommentEntity.get(i).getUserId());
				}
			}
			if(null != userIds && !userIds.isEmpty()){
				userIds.removeAll(alreadyDealtuserIds);
				ILocaleString username = new LocaleString();
				ILocaleString suffix = WfUtils.getPromptWordLocaleString("处理超期，自动审批", "TaskHelper_31", "bos-wf-engine");
				for (Long id : userIds) {
					StringBuilder userNames = null;
					ILocaleString name = WfUtils.findUserName(id);
					// The names are accumulated for each language of the suffix, each followed by
					// a full-width comma, so every language gets its own list.
					for (String key : suffix.keySet()) {
						String val = username.get(key);
						if (val == null) {
							userNames = new StringBuilder();
						} else {
							userNames = new StringBuilder(val);
						}
						userNames.append(name.get(key)).append("，");
						username.put(key, userNames.toString());
					}
				}
				ILocaleString tip = new LocaleString();
				for (Map.Entry<String, String> entry : suffix.entrySet()) {
					tip.put(entry.getKey(), String.format("%s %s", username.get(entry.getKey()), entry.getValue()));
				}
				variables.put("auditMessage", tip);
			}
		}
	}
	
	/**
	 * For YunzhijiaTask nodes, every identity link sets the assignee in turn, so the last link's
	 * user wins. For other nodes, exactly one "participant" link is needed to replace the passed
	 * assignee; otherwise the passed id, -1 from the caller, is returned.
	 */
	private Long participantAsAutoAuditor(ExecutionEntity exec, Long assigneeId, Map<String, Object> variables) {
		List<IdentityLinkEntity> userIdList = Context.getProcessEngineConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(exec.getCurrentTaskId());
		if(exec.getCurrentFlowElement() instanceof YunzhijiaTask){
			if(null != userIdList && !userIdList.isEmpty()){
				for(IdentityLinkEntity entity : userIdList){
					assigneeId = entity.getUserId();
					ILocaleString username = WfUtils.findUserName(assigneeId);
    				variables.put("assignee", username);
    				
    				// 基于配置和参与者与提交人相同相关信息移交签章
    				handleSignature(variables, exec.getCurrentTask(), assigneeId);
				}
			}
		}else{
			if (userIdList != null) {
				List<IdentityLinkEntity> participants = userIdList.stream().filter(item -> "participant".equals(item.getType())).collect(Collectors.toList());
				// 如果只有一个参与者，则用该参与者作为审批人，否则沿用传入的审批人
				if (participants != null && participants.size() == 1) {
					assigneeId = participants.get(0).getUserId();
					ILocaleString userName = WfUtils.findUserName(assigneeId);
					variables.put("assignee", userName);

					// 基于配置和参与者与提交人相同相关信息移交签章
					handleSignature(variables, exec.getCurrentTask(), assigneeId);
					
					return assigneeId;
				}
			}
		}
		
		return assigneeId;
	}
	
	/**
	 * Same as the seven-argument form without an automatic-approval reason.
	 */
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion, ILocaleString assigneeName, boolean isAuto) {
		doAutoAudit(exec, autoAudit, autoDecision, opinion, assigneeName, isAuto, null);
	}
	
	/**
	 * 自动审批
	 * @param autoAudit		按钮，配置人员
	 * @param autoDecision	选值项
	 */
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion, ILocaleString assigneeName, boolean isAuto,ILocaleString autoAuditReason) {
		// Like the AutoAudit overload, but the opinion is used without placeholder replacement,
		// and an explicit assigneeName replaces the handler name. isAuto = false drops the
		// autoAudit flag, so completion settles to-dos and sends messages as for manual handling;
		// isAuto = true sets expireAutoAudit and records "byExpireAuto".
		String activityId = exec.getCurrentActivityId();
		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(exec.getProcessInstanceId());
		if(WfUtils.isNotEmpty(opinion)){
			variables.put("auditMessage", opinion);
		}else{
			ILocaleString multiValue=BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.autoOpinionWhenMatch", activityId), autoAudit.getAutoOpinionWhenMatch());
			variables.put("auditMessage", multiValue!=null?multiValue:WfUtils.getMultiLangValue(autoAudit.getAutoOpinionWhenMatch()));
		}
		
		ILocaleString multiValue=BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.processHandler", activityId), autoAudit.getProcessHandler());
		variables.put("assignee", multiValue!=null?multiValue:WfUtils.getMultiLangValue(autoAudit.getProcessHandler()));
		if(autoAuditReason != null && WfConfigurationUtil.needSaveOperationByAutoAuditReason()){
			variables.put("autoAuditReason", autoAuditReason);
		}
		
		putRejectVariables(exec, autoDecision, variables);
		putTerminateVariable(exec, autoDecision, variables);
		
		boolean isParticipantAsAutoAuditor = Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor());
		
		// 自动审批参与人作为审批人			
		Long assigneeId=-1L;
		if(WfUtils.isNotEmpty(assigneeName)){
			variables.put("assignee", assigneeName);
		}
		// The participant path may replace both the assignee and its name; otherwise YunzhijiaTask
		// nodes get the message listing members who have not yet handled them.
		if(isParticipantAsAutoAuditor) {
			//查询参与者
			assigneeId = participantAsAutoAuditor(exec, assigneeId, variables);
		}else{
			participantNotAsAutoAuditor(exec, variables);
		}
		
		if(!isAuto) {
			variables.remove("autoAudit");
		}else {
			variables.put("expireAutoAudit", activityId);
		}
		
		// 触发自动审批的相关数据输出tracelog
		log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(), exec.getCurrentTaskId(), assigneeId));
		
		//处于继续流程操作中时，以回调方式延后执行审批
		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation)agendaOperation).getCallbacks().add(new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId));
		} else {
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}
	}

	/**
	 * 自动审批支持配置常量和变量，这里进行相关变量替换为实际值
	 * */
	private ILocaleString replaceAutoOpinionVariables(ExecutionEntity exec,AutoAudit autoAudit,ILocaleString multiValue){
		// Fills ${name} placeholders found in the raw configured opinion with the execution's
		// variable values, in every language of multiValue. For example, "Amount ${amt}" with amt
		// = 5 becomes "Amount 5". Placeholders without a value stay as they are, and an empty
		// configured opinion returns the input unchanged.
		String autoOpinion=autoAudit.getAutoOpinionWhenMatch();
		if(WfUtils.isEmpty(autoOpinion)){
			return multiValue;
		}

			String regex = "(\\$\\{[a-zA-Z0-9]+\\})";
			// 创建 Pattern 对象
			Pattern pattern = Pattern.compile(regex);
			// 现在创建 matcher 对象
			Matcher matcher = pattern.matcher(autoOpinion);
			Map<String,String> variableMapRelVal=new HashMap<>(16);
			while (matcher.find()) {
				String variable=matcher.group(1);
				if(WfUtils.isEmpty(variable) &&  variable.length()< 4) {
					continue;
				}
				// Strips the leading "${" and the trailing "}" to get the variable name.
				String varNumber=variable.substring(2,variable.length()-1);
				Object value=exec.getVariable(varNumber);
				if(WfUtils.isNotEmptyString(value)){
					variableMapRelVal.put(variable,String.valueOf(value));
				}
			}
			// Only entries with non-empty text are copied into the new value; when nothing
			// resolved, the original multilingual value is returned unchanged.
			if(!variableMapRelVal.isEmpty()){
				ILocaleString replacedMultiValue = new LocaleString();
				for (Map.Entry<String,String> opinionEntry : multiValue.entrySet()){
					String val = opinionEntry.getValue();
					if(WfUtils.isEmpty(val)){
						continue;
					}
					for(Map.Entry<String,String> matchEntry : variableMapRelVal.entrySet()){
						val = val.replace(matchEntry.getKey(),matchEntry.getValue());
					}
					replacedMultiValue.put(opinionEntry.getKey(), val);
				}
				multiValue=replacedMultiValue;
			}
		return multiValue;
	};
	
	/**
	 * Tells whether the task should be auto-approved because the starter is also its approver.
	 * This requires the process flag and a node not reached by a reject. The starter must hold a
	 * participant link as a direct approver, or as a delegate when trust handling is off.
	 */
	public boolean isStarterSameAsAuditor(TaskEntity task){
		CommandContext commandContext = Context.getCommandContext();
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
		if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())) {
			ExecutionEntity execution = task.getExecution();
			//驳回和回退不进行自动审批
			TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
			boolean isReject = taskHelper.isRejectTask(execution.getProcessInstanceId(), execution.getCurrentActInstId(), task.getTaskDefinitionKey());
			if (isReject) {
				return false;
			}
			List<HistoricIdentityLinkEntity> entities = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskId(task.getId());        			
			
			List<HistoricIdentityLinkEntity> approverEntities = new ArrayList<>(entities.size());
			List<HistoricIdentityLinkEntity> trusteeEntities = new ArrayList<>(entities.size());
			Set<Long> trusteeIds =  new HashSet<>();
			List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
			// Users with a delegate id on their runtime link are delegates; their historic links
			// are kept apart from the direct approvers.
			for(IdentityLinkEntity identityLink : identityLinks) {
				if(WfUtils.isNotEmpty(identityLink.getDelegateId())) {
					trusteeIds.add(identityLink.getUserId());
				}
			}
			for(HistoricIdentityLinkEntity entity : entities){
				if(trusteeIds != null && !trusteeIds.isEmpty() && trusteeIds.contains(entity.getUserId())) {
					trusteeEntities.add(entity);
				}else {
					approverEntities.add(entity);
				}
			}
			
			if(entities == null || entities.isEmpty()){
				return false;
			}else{
				for(HistoricIdentityLinkEntity entity : approverEntities){
					if("participant".equals(entity.getType()) && task.getStarterId().equals(entity.getUserId())){
						return true;
					}
				}
				// Delegates count as the starter only when trust handling is switched off.
				if(!WfConfigurationUtil.isTrustHandle()) {
					for(HistoricIdentityLinkEntity entity : trusteeEntities){
						if("participant".equals(entity.getType()) && task.getStarterId().equals(entity.getUserId())){
							return true;
						}
					}
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 快速执行提交待办
	 *
	 * @param task
	 * @param batch
	 */
	public void quickCompleteTask(TaskEntity task, boolean batch) {
		// Settles the to-do for the request user, whose id must be numeric; a null task does
		// nothing.
		CommandContext commandContext = Context.getCommandContext();
		if (task != null) {
			commandContext.getMessageService().dealToDo(task, Long.parseLong(RequestContext.get().getUserId()), batch);
		}
	}

	/**
	 * 快速批量执行提交待办
	 *
	 * @param tasks
	 * @param userId
	 * @param async
	 */
	public void quickBatchCompleteTask(List<TaskEntity> tasks, Long userId, boolean async) {
		// Settles the to-dos of all given tasks for one user in one call; an empty list does
		// nothing.
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		CommandContext commandContext = Context.getCommandContext();
		commandContext.getMessageService().batchDealToDo(tasks, userId, async);
	}
	
	/**
	 * 调度补偿待办作业
	 *
	 * @param task 当前任务节点
	 * @param variables 流程变量
	 */
	public void planCompensationTaskJob(TaskEntity task, Map<String, Object> variables) {
		// Creates a compensation job for one task and schedules it for asynchronous execution.
		CommandContext commandContext = Context.getCommandContext();
		JobEntity job = commandContext.getJobManager().createCompensationTaskJob(task, variables);
		commandContext.getJobManager().scheduleAsyncJob(job);
	}

    /**
     * Creates, inserts and batch-schedules one compensation job per task. All jobs share one
     * variable map, which must not be null. When it has no taskSource, the first task's source is
     * stored and then reused for every later job.
     */
    public void planBatchCompensationTaskJob(List<TaskEntity> tasks, Map<String, Object> variables) {

        if (tasks == null || tasks.isEmpty()) {
            return;
        }

        CommandContext commandContext = Context.getCommandContext();
        JobManager jobManager = commandContext.getJobManager();
        JobEntityManager jobEntityManager = commandContext.getJobEntityManager();
        // The work runs inside a "WF_JOB" trace span, which is closed by try-with-resources.
        try (TraceSpan tracer = Tracer.create("WF_JOB",
            (WfTracerHelper.wrapTagValue("planBatchCompensationTaskJob")))) {

            JobEntity job = null;
            List<JobEntity> jobs = new ArrayList<>(0);
            for (TaskEntity task : tasks) {

                if (variables.get("taskSource") == null) {
                    variables.put("taskSource", task.getSource());
                }

                job = jobManager.createCompensationTaskJob(task, variables);// 创建补偿Job
                jobEntityManager.insert(job);// 保存Job对象
                jobs.add(job);
            }

            // 触发异步执行
            commandContext.getJobManager().batchScheduleAsyncJob(jobs);

        }
    }

    /**
     * Maps a handled result code to a localized status text: approve, reject, terminate and
     * cancel, compared without case, each have their own text, and every other code gets the
     * generic handled text.
     */
    public static Object getHandledStatusDesc(String code) {
        if (WFAuditResultTypeEnum.approve.getValue().equalsIgnoreCase(code)) {
            return ResManager.loadKDString("已同意", "TaskHelper_11", "bos-wf-engine", new Object[0]);
        } else if (WFAuditResultTypeEnum.reject.getValue().equalsIgnoreCase(code)) {
            return ResManager.loadKDString("已驳回", "TaskHelper_12", "bos-wf-engine", new Object[0]);
        } else if (WFAuditResultTypeEnum.terminate.getValue().equalsIgnoreCase(code)) {
            return ResManager.loadKDString("已终止", "TaskHelper_13", "bos-wf-engine", new Object[0]);
        } else if ("cancel".equalsIgnoreCase(code)) {
            return ResManager.loadKDString("已取消", "TaskHelper_20", "bos-wf-engine", new Object[0]);
        } else {// 其它状态
            return ResManager.loadKDString("已处理", "TaskHelper_14", "bos-wf-engine", new Object[0]);
        }
    }

    /**
     * Checks that the task may be submitted with the given audit type. It throws when the task is
     * suspended or frozen, and runs the validate operations that the node configures for that
     * audit type. External-interface operations return their own result; otherwise each
     * comma-separated operation runs on the bill, and the first failure throws a
     * WFBizOperationException carrying the OperationResult.
     */
    public boolean isValidate(TaskEntity task, Map<String, Object> variable) {

        String auditType = (String)variable.get("auditType");
        validateTaskStatus(task.getBillNo(), task.getSuspensionState(), String.valueOf(task.isActive()));
        String validateOp = TaskBehaviorUtil.getValidateOpByAuditTypeForTask(task.getValidateOperation(), auditType,
            task.getCategory());
        if (WfUtils.isNotEmpty(validateOp)) {
            if (ExternalInterfaceUtil.isValidValue(validateOp)) {
                DynamicObject billInfo =
                    BusinessDataServiceHelper.loadSingle(task.getBusinessKey(), task.getEntityNumber());
                return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
            } else {
                // Every non-null variable is passed to the operation as its string form, together
                // with the entity number, business key and task id.
                OperateOption tmp = OperateOption.create();
                for (Map.Entry<String, Object> entry : variable.entrySet()) {
                    String key = entry.getKey();
                    Object obj = entry.getValue();
                    if (obj != null) {
                        tmp.setVariableValue(key, obj.toString());
                    }
                }

                tmp.setVariableValue("entitynumber", task.getEntityNumber());
                tmp.setVariableValue("businesskey", task.getBusinessKey());
                tmp.setVariableValue("taskid", task.getId().toString());
                // 忽略重复操作校验
                tmp.setVariableValue("ignoreIdempotent", String.valueOf(true));
                BusinessLogicServiceHelper.fillDefaultOperateOptions(tmp);

                try {
                    String controlStr = task.getControl();
                    if (WfUtils.isNotEmpty(controlStr)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> controlMap = SerializationUtils.fromJsonString(controlStr, Map.class);
                        // An onlyValidate entry in the task's control JSON is passed through as
                        // "onlyvalidate". A control that cannot be parsed is only logged.
                        if (controlMap != null && controlMap.containsKey("onlyValidate")) {
                            tmp.setVariableValue("onlyvalidate", String.valueOf(controlMap.get("onlyValidate")));
                        }
                    }
                } catch (Exception e) {
                    log.warn("parse task control for onlyValidate failed", e);
                }

                String[] operations = validateOp.split(",");
                for (String op : operations) {
                    String trimOp = op.trim();
                    if (!WfUtils.isEmpty(trimOp)) {
                        OperationResult ret = WfCommonUtil.executeOperate(trimOp, task.getEntityNumber(),
                            new Object[] {task.getBusinessKey()}, tmp);
                        if (!ret.isSuccess()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(ret.getMessage());
                            List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                            String errorCode = null;
                            if (errs != null && !errs.isEmpty()) {
                                for (IOperateInfo info : errs) {
                                    if (info == null) {
                                        continue;
                                    }
                                    // Only the first OperateErrorInfo supplies the error code,
                                    // while the title and message of every entry are appended to
                                    // the text.
                                    if ((info instanceof OperateErrorInfo) && WfUtils.isEmpty(errorCode)) {
                                        errorCode = ((OperateErrorInfo)info).getErrorCode();
                                    }
                                    sb.append(info.getTitle()).append(":").append(info.getMessage());
                                }
                            }
                            KDBizException e = new KDBizException(
                                WFErrorCode.businessBizOperationValidateError(errorCode), new Object[] {sb.toString()});
                            WFBizOperationException bizErr = new WFBizOperationException(e,
                                WFErrorCode.businessBizOperationError(), sb.toString());
                            bizErr.setOperationResult(ret);
                            throw bizErr;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 验证任务状态
     * 
     * @param billNo
     * @param suspensionstate
     * @param active
     */
    public static void validateTaskStatus(String billNo, String suspensionstate, String active) {
        // A state other than the active code means suspended, and an active flag of "false" means
        // frozen; both reject the submission with the bill number in the message.
        if (!ManagementConstants.ACTIVE.getStateCode().equalsIgnoreCase(suspensionstate)) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("任务“%s”为挂起状态，不能提交，请稍后再试或联系管理员。", "TaskHelper_17", "bos-wf-engine", new Object[0]),
                    billNo));
        }

        if ("false".equalsIgnoreCase(active)) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("任务“%s”为冻结状态，不能提交，请稍后再试或联系管理员。", "TaskHelper_18", "bos-wf-engine", new Object[0]),
                    billNo));
        }
    }

    /**
     * 分叉汇聚节点内复合任务与保留任务互斥
     * 
     * @param execution
     * @param userTask
     * @param userIds
     * @param identityLinkMap
     */
    public void calcCompositeTask(DelegateExecution execution, UserTask userTask, List<Long> userIds,
        Map<String, IdentityLinkEntity> identityLinkMap) {
        // Inside a fork/join region, marks a new participant link as subordinate to a task the
        // same user already holds in the same region. Such a link points to the existing task as
        // its composite task and is hidden, in both the runtime and the historic link.
        CommandContext commandContext = Context.getCommandContext();
        Long proInstId = execution.getProcessInstanceId();
        Map<String, NodeForkJoinModel> models =
            ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), proInstId).getForkJoinModels();
        NodeForkJoinModel model = models.get(userTask.getId());
        if (model == null || WfUtils.isEmpty(model.getLatestForkNode())) {
            // 当前节点不在分叉汇聚内
            return;
        }
        String forkNodeId = model.getLatestForkNode();
        // The user ids are passed as an SQL-style list "(1,2)". The result maps each user key to
        // the node id and task id of that user's existing task.
        Map<String, Map<String, Object>> userSameInfo = commandContext.getTaskEntityManager()
            .findTasksByProInstIdAndUserId(proInstId, "(" + WfUtils.listToString(userIds, ",") + ")");
        if (userSameInfo.isEmpty()) {
            return;
        }
        IdentityLinkEntityManager ilkManager = commandContext.getIdentityLinkEntityManager();
        HistoricIdentityLinkEntityManager hilkManager = commandContext.getHistoricIdentityLinkEntityManager();
        for (Map.Entry<String, Map<String, Object>> entry : userSameInfo.entrySet()) {
            String userString = entry.getKey();
            Map<String, Object> tmp = entry.getValue();
            String actId = (String)tmp.get("actId");
            if (WfUtils.isEmpty(actId)) {
                continue;
            }
            NodeForkJoinModel tmpModel = models.get(actId);
            // Walks up from the existing task's node through latestForkNode links, at most 50
            // steps, until it reaches this node's fork. For example, an existing task at X with
            // fork F2, where F2's fork is the target F1, matches on the second step.
            boolean flag = true;
            int i = 0;
            // 沿分叉链向上查找同一分叉节点，最多查找50层
            while (tmpModel != null && WfUtils.isNotEmpty(tmpModel.getLatestForkNode()) && flag
                && i < 50) {
                i++;
                if (forkNodeId.equals(tmpModel.getLatestForkNode())) {
                    flag = false;
                } else {
                    tmpModel = models.get(tmpModel.getLatestForkNode());
                }
            }
            if (!flag) {
                IdentityLinkEntity ile = identityLinkMap.get(userString);
                if (ile != null) {
                    Boolean isDisplay = ile.isDisplay();
                    Long compositeTaskId = (Long)tmp.get("taskId");
                    // Without a composite task id, the link keeps its previous display flag.
                    if (!WfUtils.isEmpty(compositeTaskId)) {
                        ile.setCompositeTaskId(compositeTaskId);
                        isDisplay = Boolean.FALSE;
                    }
                    ile.setDisplay(isDisplay);
                    ilkManager.update(ile);
                    HistoricIdentityLinkEntity hile = hilkManager.findById(ile.getId());
                    if (hile != null) {
                        hile.setCompositeTaskId(ile.getCompositeTaskId());
                        hile.setDisplay(isDisplay);
                        hilkManager.update(hile);
                    }
                }
            }
        }

    }

    /**
     * 重新计算复合任务ID
     * 
     * @param execution
     * @param jump
     */
    public void voteNewCompiTask(DelegateExecution execution, boolean jump) {
        // Re-elects composite tasks after a parent's open child tasks are removed, using the
        // current task itself when jump is true. Every open child is cached as deleted. Links
        // pointing at the other children are kept only when their own task survives. Per old
        // composite id, the first surviving sub-task link (or the first link) becomes the visible
        // composite and the rest point at it and are hidden.
        Long parentTaskId = null;
        CommandContext commandContext = Context.getCommandContext();
        HistoricIdentityLinkEntityManager hilkManager = commandContext.getHistoricIdentityLinkEntityManager();
        HistoricTaskInstanceEntityManager hiTaskMgr = commandContext.getHistoricTaskInstanceEntityManager();
        if (jump) {
            parentTaskId = execution.getCurrentTask().getId();
        } else {
            parentTaskId = execution.getCurrentTask().getParentTaskId();
        }
        if (WfUtils.isNotEmpty(parentTaskId)) {

            QFilter parentTaskIdFilter = new QFilter("parentTaskId", "=", parentTaskId);
            QFilter endtimeFilter = new QFilter("endTime", "is null", null);
            List<HistoricTaskInstanceEntity> hiChildTasks =
                hiTaskMgr.findByQueryFilters(new QFilter[] {parentTaskIdFilter, endtimeFilter});

            List<Long> passiveDeleteTaskIds = new ArrayList<>(hiChildTasks.size());
            Set<String> pdts = new HashSet<>(hiChildTasks.size());// 缓存中需要存放字符串类型

            for (HistoricTaskInstanceEntity ht : hiChildTasks) {
                pdts.add(String.valueOf(ht.getId()));
                passiveDeleteTaskIds.add(ht.getId());
            }
            if (!passiveDeleteTaskIds.isEmpty()) {
                String proInstIdStr = String.valueOf(execution.getProcessInstanceId());
                String[] cachedDeletedTaskIds = pdts.toArray(new String[0]);
                setDeletedCache(execution.getProcessInstanceId(), cachedDeletedTaskIds);

                // Removes the current task's id by value, so links whose composite task is the
                // current one are not re-pointed.
                passiveDeleteTaskIds.remove(execution.getCurrentTask().getId());
                QFilter filter = new QFilter("compositetaskid", "in", passiveDeleteTaskIds);
                List<IdentityLinkEntity> identLinks =
                    commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[] {filter});
                List<IdentityLinkEntity> surviveLinks = new ArrayList<>();

                // The cache was just filled above, so it normally covers every child; links of
                // cached tasks drop out here.
                if (WfCacheHelper.getDeletedTaskIds(proInstIdStr) != null) {
                    List<String> deleteTasks = Arrays.asList(WfCacheHelper.getDeletedTaskIds(proInstIdStr));
                    // 筛出未删除的任务
                    for (IdentityLinkEntity i : identLinks) {
                        if (!deleteTasks.contains(String.valueOf(i.getTaskId()))) {
                            surviveLinks.add(i);
                        }
                    }
                } else {
                    surviveLinks = identLinks;
                }

                Map<String, Long> newCompiTaskIds = new HashMap<>();

                // A link that belongs to a sub-task claims the new composite role for its old
                // composite id, and a later match replaces an earlier one.
                for (IdentityLinkEntity i : surviveLinks) {
                    if (WfUtils.isNotEmpty(i.getParenttaskid())) {

                        newCompiTaskIds.put(String.valueOf(i.getCompositeTaskId()), i.getTaskId());

                    }
                }

                for (IdentityLinkEntity i : surviveLinks) {

                    String oldCompiTaskId = String.valueOf(i.getCompositeTaskId());
                    Long newCompiTaskId = newCompiTaskIds.get(oldCompiTaskId);
                    // 已经指向被删任务对象，现在需要予以重新指向
                    if (WfUtils.isEmpty(newCompiTaskId)) {
                        // 使用第一个幸存的identity作为新的复合任务
                        newCompiTaskId = i.getTaskId();
                        // Without such a claim, the first surviving link for that old id becomes
                        // the composite.
                        newCompiTaskIds.put(oldCompiTaskId, newCompiTaskId);
                    }

                    Boolean isDisplay = i.isDisplay();
                    // The elected link gets composite id 0 and is displayed, while every other
                    // link points at it and is hidden. The historic link is kept in step.
                    if (i.getTaskId().equals(newCompiTaskId)) {
                        i.setCompositeTaskId(0L);
                        isDisplay = Boolean.TRUE;
                    } else {
                        i.setCompositeTaskId(newCompiTaskId);
                        isDisplay = Boolean.FALSE;
                    }
                    i.setDisplay(isDisplay);
                    commandContext.getIdentityLinkEntityManager().update(i);
                    HistoricIdentityLinkEntity hile = hilkManager.findById(i.getId());
                    if (hile != null) {
                        hile.setCompositeTaskId(i.getCompositeTaskId());
                        hile.setDisplay(isDisplay);
                        hilkManager.update(hile);
                    }
                }
            }
        }
    }

    /**
     * 缓存被删任务ID，命令上下文关闭后移除
     * 
     * @param procinstanceId
     * @param taskIds
     */
    public static void setDeletedCache(Long procinstanceId, String[] taskIds) {
        // Adds the task ids to the deleted-task cache of the process instance. A close listener
        // removes them again when the command context closes, whether it succeeds or fails, so the
        // entries never outlive the context.
        String proInstIdStr = String.valueOf(procinstanceId);
        WfCacheHelper.addDeletedTaskIds(proInstIdStr, taskIds);

        // 添加监听器,在事务提交或回滚后删除
        CommandContext ctx = Context.getCommandContext();
        ctx.addCloseListener(new DefaultCommandContextCloseListener("updateDeleteTaskId") {
            @Override
            public void closed(CommandContext commandContext) {
                WfCacheHelper.removeDeletedTaskIds(proInstIdStr, taskIds);
            }

            @Override
            public void closeFailure(CommandContext commandContext) {
                WfCacheHelper.removeDeletedTaskIds(proInstIdStr, taskIds);
            }
        });
    }

    /**
     * 判断是否是复合任务
     */
    public static boolean isComposeTask(Long taskId) {
        // Tells whether other historic identity links use this task as their composite task. The
        // search is limited to the task's scope execution and to links created on or after that
        // execution's creation date. When the task is not found, the current time is used and no
        // instance filter is set.
        boolean isComposeTask = false;
        StringBuilder sb = new StringBuilder();
        // The task is joined to its process-instance execution through fisscope = '1', to read the
        // execution's creation date and id.
        sb.append("select a.fcreatedate createdate,a.fprocinstid procinstid from t_wf_execution a ");
        sb.append("inner join t_wf_task b on a.FID = b.Fprocinstid ");
        sb.append("where a.fisscope='1' and b.fid= ?");
        // 查询任务所在流程实例的创建时间和实例ID,如果查不到,则取当前时间
        Map<String, Object> dt =
            DB.query(DBRoute.workflow, sb.toString(), new Object[] {taskId}, new ResultSetHandler<Map<String, Object>>() {
                @Override
                public Map<String, Object> handle(ResultSet rs) throws SQLException {
                    Map<String, Object> resultMap = new HashMap<String, Object>(2);
                    if (rs.next()) {
                        resultMap.put("createdate", rs.getDate("createdate"));
                        resultMap.put("procinstid", rs.getLong("procinstid"));
                        return resultMap;
                    } else {
                        resultMap.put("createdate", TimeServiceHelper.now());
                        resultMap.put("procinstid", null);
                        return resultMap;
                    }
                }
            });
        QFilter filter = new QFilter("compositetaskid", "=", taskId);
        QFilter filter2 = null;
        if (null != dt.get("procinstid")) {
            filter2 = new QFilter("processInstanceId", "=", dt.get("procinstid"));
        }
        QFilter df = new QFilter("createDate", ">=", dt.get("createdate"));
        boolean exists = QueryServiceHelper.exists(EntityNumberConstant.getHiIdentityLinkEntityNumber(),
            new QFilter[] {filter2, filter, df});
        if (exists) {
            isComposeTask = true;
        }
        return isComposeTask;
    }

    /**
     * 判断任务是否是复合任务附属方任务 true是, false 不是
     * 
     * @param taskId 任务ID
     */
    public static boolean isComposedTask(Long taskId) {
        // Tells whether this task's own historic links point at some composite task. An empty task
        // id returns false.
        boolean isComposedTask = false;
        if (WfUtils.isEmpty(taskId)) {
            return isComposedTask;
        }
        QFilter taskIdFilter = new QFilter("taskId", "=", taskId);
        QFilter compositeTaskIdFilter = new QFilter("compositetaskid", "!=", 0);
        boolean exists = QueryServiceHelper.exists(EntityNumberConstant.getHiIdentityLinkEntityNumber(),
            new QFilter[] {taskIdFilter, compositeTaskIdFilter});

        if (exists) {
            isComposedTask = true;
        }
        return isComposedTask;
    }

    /**
     * 复合任务重新推选复合任务ID，附属方任务清空其复合任务ID
     */
    public static void dealWithCompositeTask(Long taskId) {
        // A composite task has its role re-elected through the task service; a subordinate task
        // has its links cleared back to standalone. Any other task is left alone.
        if (TaskHelper.isComposeTask(taskId)) {
            List<Long> compositeTaskIds = new ArrayList<>();
            compositeTaskIds.add(taskId);
            Context.getCommandContext().getProcessEngineConfiguration().getTaskService()
                .revoteCompositeTaskId(compositeTaskIds);
        } else if (TaskHelper.isComposedTask(taskId)) {
            // 清空
            clearIdentityCompositeTaskId(taskId);
        }
    }

	/**
	 * Resets every runtime and historic identity link of the task to composite id 0 and displayed.
	 */
	public static void clearIdentityCompositeTaskId(Long taskId) {
		IdentityLinkEntityManager identityLinkEntityManager = Context.getCommandContext().getIdentityLinkEntityManager();
		List<IdentityLinkEntity> identityLinks = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
    	for (IdentityLinkEntity identityLinkEntity : identityLinks) {
			identityLinkEntity.setCompositeTaskId(0L);
			identityLinkEntity.setDisplay(Boolean.TRUE);
			identityLinkEntityManager.update(identityLinkEntity);
		}
    	
    	HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = Context.getCommandContext().getHistoricIdentityLinkEntityManager();
    	List<HistoricIdentityLinkEntity> hiIdentityLinks = historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskId(taskId);
    	for (HistoricIdentityLinkEntity historicIdentityLinkEntity : hiIdentityLinks) {
    		historicIdentityLinkEntity.setCompositeTaskId(0L);
    		historicIdentityLinkEntity.setDisplay(Boolean.TRUE);
    		historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);
		}
	}
	
	/**
	 * 自动传阅
	 *
	 * @param userTask
	 * @param execution
	 * @param userIds
	 * @param suggestion
	 */
	public void taskAutoCirculate(CommandContext commandContext, UserTask userTask, DelegateExecution execution, Long taskId, List<Long> userIds, ILocaleString suggestion) {
		// Sends the node's automatic circulation when the model asks for it. Missing recipients
		// and a missing suggestion are recalculated from the execution; when the execution has
		// ended, the call only logs and returns. Any failure becomes a WFCirculateParserException.
		// The Lang variable is always removed from a present execution afterwards.
		CirculateModel circulateModel = userTask.getCirculateModel();

		if (circulateModel == null || !circulateModel.isCirculateWhenMatch()) {
			return;
		}

		Circulate circulate = circulateModel.getCirculate();
		if (circulate == null)
		    return;

		try {

		    ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext.getProcessEngineConfiguration();

			// 根据执行实例重新计算传阅人
			if (CollectionUtil.isEmpty(userIds)) {
			    if(execution == null) {
	                //执行实例已结束
	                log.warn(String.format("执行实例已结束且传阅参与人为空，无法发送自动传阅消息：taskId：%s", taskId));
	                return;
	            }
				userIds = computeCirculateUserIds(commandContext, circulate, execution);
			}

			// 重新计算 意见
			if (suggestion == null) {
			    if(execution == null) {
                    //执行实例已结束
                    log.warn(String.format("执行实例已结束且传阅消息内容为空，无法发送自动传阅消息：taskId：%s", taskId));
                    return;
                }
				suggestion = computeCirculateSuggestion(userTask, circulate, execution);
			}

			// The circulation is sent with sender id 0.
			Long senderId = 0L;

			processEngineConfigurationImpl.getTaskService().taskCirculation(taskId, userIds, suggestion, senderId);
		} catch (Exception e) {
			// The error text uses the execution's bill name, or the node's entity name when no
			// execution exists.
			ILocaleString entraBillName = execution != null ? ((ExecutionEntity) execution).getEntraBillName()
					: new LocaleString(userTask.getEntityName());
			// 您提交的单据“%1$s”在“%2$s”节点自动%3$s时，参与人或者“%4$s意见”解析出错，“%5$s”：“%6$s”。
			String content = String.format(ResManager.loadKDString("您提交的单据“%1$s”在“%2$s”节点自动%3$s时，参与人或者“%4$s意见”解析出错，“%5$s”：“%6$s”。", "TaskHelper_19", "bos-wf-engine", new Object[0]), entraBillName, userTask.getName(), WfConfigurationUtil.getCirculationName(),
					WfConfigurationUtil.getCirculationName(), e.getClass().getName(), e.getMessage());
			throw new WFCirculateParserException(null, WFErrorCode.circulateParserError(), WfConfigurationUtil.getCirculationName(), content);
		} finally {
		    if(execution != null) {
		        // 清除执行实例上的语言变量
		        execution.removeVariable("Lang");
            }
        }
	}

	/**
	 * Calculates the circulation recipients from the configured participants. The start-user
	 * filter is switched off for this calculation, and the condition key used for logging is
	 * always removed afterwards.
	 */
	public List<Long> computeCirculateUserIds(CommandContext commandContext, Circulate circulate, DelegateExecution execution) {
		String businessKey = execution.getBusinessKey();
		List<ParticipantModelEntityImpl> participants = circulate.getParticipant();

		ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext.getProcessEngineConfiguration();
		ParticipantCalculator participantCalculator = processEngineConfigurationImpl.getParticipantCalculator();
		ConditionType.logConditionKey("participantAutoCirculate");
		try {
		    HashMap<String, Object> paramMap = new HashMap<>();
	        paramMap.put("processInstanceId", execution.getProcessInstanceId());
	        paramMap.put(ProcInstStrartUserFilterRuleService.SKIP_PROCINST_START_USER_FILTER, Boolean.TRUE);
	        return participantCalculator.getUserIds(businessKey, execution, participants, paramMap);
		} finally {
		    ConditionType.removeConditionKey();
		}
    }

	/**
	 * Parses the circulation suggestion expression once per language against the business object.
	 * The Lang variable is set to each language during parsing, so language-dependent expressions
	 * resolve for that language, and it is always removed afterwards.
	 */
	public ILocaleString computeCirculateSuggestion(UserTask userTask, Circulate circulate, DelegateExecution execution) {
        String businessKey = execution.getBusinessKey();
        ILocaleString suggestion = new LocaleString();

        /** 获取多语“传阅意见”值 **/
        String suggestionMultiKey = String.format("%s.circulateModel.circulate.suggestion", userTask.getId());
        ILocaleString suggestionExpression = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), suggestionMultiKey, circulate.getSuggestion());
        if (WfUtils.isEmpty(suggestionExpression)) {
            suggestionExpression = new LocaleString(circulate.getSuggestion());
        }

        DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, execution.getEntityNumber());

        try {
            for (Entry<String, String> entry : suggestionExpression.entrySet()) {
                String key = entry.getKey();
                execution.setVariable("Lang", key);
                String suggestionParser = ExpressionCalculatorUtil.contentParser(suggestionExpression.get(key), dynamicObject, execution, true);
                suggestion.setItem(key, suggestionParser);
            }
        } finally {
            execution.removeVariable("Lang");
        }

        return suggestion;
    }
	
	/**
	 * Joins the names of the given users per language, in list order and separated by commas. For
	 * example, users 1 and 2 named A and B give "A,B". A user who is not found, or who has no
	 * name, is only logged and adds nothing.
	 */
	public ILocaleString getParticipantName(List<Long> destUserIds){

		User user = null;
		ILocaleString retName = new LocaleString();
		int size = destUserIds.size();
		for (int i=0;i<size;i++) {
			Long destUserId = destUserIds.get(i);

			user = WfUtils.findUserById(destUserId);
			ILocaleString name = null;
			if (user == null || (name = user.getName()) == null) {
				log.debug(String.format("找不到用户：%s 或该用户的Name为空！", destUserId));
			} else {
				for(Entry<String, String> entry : name.entrySet()){
				    String key = entry.getKey();
				    String value = retName.get(key);
				    StringBuilder sb = null;
				    if(value == null){
				        sb = new StringBuilder();
				    } else
				        sb = new StringBuilder(value);
				    sb.append(name.get(key));
				    // The separator depends on the position in the list, not on whether a later
				    // name follows.
				    if (i < size-1)
						sb.append(",");
				    retName.put(key, sb.toString());
				}
			}
		}

		return retName;
	}
	
	/**
	 * Uses the model and node read inside the five-argument form.
	 */
	public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task, Map<String, Object> variables){
		wrapBackToRejectVariables(commandContext, task, variables, null, null);
	}
	
	/**
	 * 已废弃，始终返回false
	 *
	 * @param commandContext
	 * @param task
	 * @param variables
	 * @param bpmnModel
	 * @param userTask
	 */
	@Deprecated
	public boolean wrapBackToRejectVariablesRe(CommandContext commandContext, TaskEntity task, Map<String, Object> variables, BpmnModel bpmnModel, UserTask userTask) {
		// Does nothing and always returns false.
		return false;
	}

	/**
	 * 封装驳回后再次提交回到驳回节点的变量
	 * 
	 * @param commandContext
	 * @param task
	 * @param variables
	 */
	public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task, Map<String, Object> variables,
			BpmnModel bpmnModel, UserTask userTask) {
		
		/** 判断是否为用户指定了驳回再次提交后不允许回到原节点 **/
		if ("false".equals(String.valueOf(variables.remove("wfop_rejectbacktonode")))) {
			// The remove in the check consumes the flag, so it applies to this submission only; a
			// "false" value writes no routing variables.
			log.info("用户指定了驳回再次提交后不允许回到原节点");
			return;
		}
		
		// The dynamic name is the auditName variable by default. Image-upload tasks replace it,
		// also inside the variables, with the upload prompt, while audit tasks use the re-approve
		// prompt only as dynName.
		Object name = variables.get("auditName");
		
		/**
		* 影像提交的审批流程
		*/
		String category = task.getCategory();
		if("SSCImageUploadNew".equalsIgnoreCase(category)) {
			name = WfUtils.getPromptWordLocaleString("上传影像", "TaskHelper_32", "bos-wf-engine");
			variables.put("auditName", name);
		} 
		//除了影像提交的审批流程处理，其它类型流程处理
		else {
			if(BpmnModelUtil.instanceofAuditTask(category)) {
				// 重新审批
				name = WfUtils.getPromptWordLocaleString("重新审批", "TaskHelper_33", "bos-wf-engine");
			}	
		}		
		
		// Only a task being resubmitted after a reject ("dismissed") is routed back; the handle
		// state must not be null.
		if(task.getHandleState().equals("dismissed")){
			// 是否返回到驳回节点
			boolean goRejectActivity = false;
			boolean isBackRejectedActivity = isBackRejectedActivity(variables, bpmnModel, task, userTask);
			/** 1、如果指定了退回驳回节点，则一定要返回到驳回节点 **/
			if(isBackRejectedActivity){
				goRejectActivity = true;
			}
			
			/** 2、如果允许驳回后回到原节点，则按动态变量额外判断 **/
			boolean isRejectBackToNode = false;
			// allowRejectAndGoBack and rejectBackToNode come from the dynamic variables. "true"
			// routes back, "false" does not, and any other value defers to the rejecting task's
			// historic variable through isRejectBackToNode.
			String allowRejectAndGoBack = DynamicFlowUtil.getDynamicVariableValue(task.getExecution(), "allowRejectAndGoBack");
			if("true".equalsIgnoreCase(allowRejectAndGoBack)){
				String rejectBackToNode = DynamicFlowUtil.getDynamicVariableValue(task.getExecution(), "rejectBackToNode");
				// 为true时返回到驳回节点，为false时不返回，否则以历史变量中的节点配置为准
				if("true".equalsIgnoreCase(rejectBackToNode)){
					goRejectActivity = true;
					isRejectBackToNode = true;
				} else if("false".equals(rejectBackToNode)) {
					goRejectActivity = false;
				} else {
					goRejectActivity = isRejectBackToNode(commandContext, task);
					isRejectBackToNode = goRejectActivity;
				}
			}
			
			if (goRejectActivity) {
				HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager = commandContext.getHistoricActivityInstanceEntityManager();
				// The reject node is searched from the current task's historic activity. Without
				// one, no routing variables are written.
				HistoricActivityInstanceEntity actInst = historicActivityInstanceEntityManager.findActivityByTaskId(task.getId());
				if (actInst != null) {
					/** 获取用户驳回的节点 **/
					String rejectNodeId = getRejectNodeId(task.getProcessInstanceId(), actInst.getId());
					
					/** 获取发送驳回的节点配置 **/
					if(bpmnModel == null){
						bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
						userTask = (UserTask)bpmnModel.getFlowElement(task.getTaskDefinitionKey());
					}
					
					// For a node configured to return to the reject node, a join node can never be
					// the target, and inside fork/join regions the target must have the same fork
					// structure as the current node.
					boolean canBackRejectedNode = true;
					if(isBackRejectedActivity){
						Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
						
						// 驳回节点在分支聚合模型中时，判断当前节点能否退回到驳回节点
						if(WfUtils.isNotEmpty(rejectNodeId) && !models.isEmpty() && models.get(rejectNodeId)!=null){
							String srcNodeId = task.getTaskDefinitionKey();
							NodeForkJoinModel targetModel = models.get(rejectNodeId);
							NodeForkJoinModel srcModel = models.get(srcNodeId);
							
							if(targetModel != null && targetModel.isJoinNode()) {
								//驳回节点是聚合节点时不能退回
								canBackRejectedNode=false;
							} else if(targetModel != null && srcModel != null){
								//驳回节点与当前节点的分支结构相同时才能退回
								canBackRejectedNode=targetModel.getForkStructure().equals(srcModel.getForkStructure());
							}
						}
						log.debug(String.format("rejectNodeId[%s],canSubmitToReject[%s]", rejectNodeId,canBackRejectedNode));
					} 
					
					/** 驳回节点不是审批节点或云之家节点且未指定退回驳回节点时，不回到驳回节点 **/
					boolean canRejectBackToNode = true;
					// A reject node that is neither an audit task nor a YunzhijiaTask is not a
					// target unless backRejectedActivity asks for it.
					FlowElement rejectFlowElement = bpmnModel.getFlowElement(rejectNodeId);
					if(rejectFlowElement != null && !BpmnModelUtil.instanceofAuditTask(rejectFlowElement.getType()) && !BpmnModelUtil.instanceofYunzhijiaTask(rejectFlowElement.getType()) && !isBackRejectedActivity){
						isRejectBackToNode = false;
						canRejectBackToNode = false;
					}
					
					if(isRejectBackToNode){
						// 分支节点内驳回后的通过方式为所有人时，不回到驳回节点
						if(userTask != null && ForkJoinUtils.isForkNode(userTask) 
								&&  "all".equals(userTask.getPassTypeAfterInnerReject())) {
							canRejectBackToNode = false;
						}
						// When the search found no reject node, the rejectBackToNode path falls
						// back to the node of the latest reject or forceReject task.
						if(WfUtils.isEmpty(rejectNodeId)){
							rejectNodeId = getRejectIdForRejectBackToNode(commandContext, task);
						}
					}
					
					// 存在敏感字段信息时，不回到驳回节点
					String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(), task.getTaskDefinitionKey());
					Object sensitivefieldinfo = variables.get(buildSensitiveFieldKey);
					
					// Routing back needs all checks to pass, a known target, and no
					// sensitive-field change in the variables.
					if(canBackRejectedNode && canRejectBackToNode && WfUtils.isNotEmpty(rejectNodeId) && sensitivefieldinfo == null){
			            variables.put("nextNodeId", rejectNodeId);
			            variables.put("dynName", name);
			            variables.put("dynType", "dynBackToRejectNode");
			        }
				}
			}
		}
	}
	
	/**
	 * 判断是否退回到驳回节点
	 * 
	 * @param variables
	 * @param bpmnModel
	 * @param task
	 * @param userTask
	 * @return
	 */
	private boolean isBackRejectedActivity(Map<String, Object> variables, BpmnModel bpmnModel, TaskEntity task,
			UserTask userTask) {
		// The backrejectednode variable = "true" forces the return. Otherwise the current node's
		// backRejectedActivity flag decides, with the model and node loaded when they were not
		// passed in.
		boolean isBackRejectedActivity = false;
		String backRejectedNode = (String) variables.get("backrejectednode");
		if("true".equalsIgnoreCase(backRejectedNode)) {
			isBackRejectedActivity = true;
		} else {
			bpmnModel = (bpmnModel == null)?ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId()):bpmnModel;
			if(bpmnModel != null) {
				userTask = (userTask == null)?(UserTask)bpmnModel.getFlowElement(task.getTaskDefinitionKey()) : userTask;
				isBackRejectedActivity = (userTask != null && userTask.isBackRejectedActivity());
			}
		}
		return isBackRejectedActivity;
	}
	
	/**
	 * 判断当前节点是否是驳回任意节点再次提交时，返回到驳回节点
	 * 取驳回节点的历史变量判断配置信息
	 * @param commandContext
	 * @param taskEntity
	 * @return
	 */
	public boolean isRejectBackToNode(CommandContext commandContext, TaskEntity taskEntity){
		// Reads the rejecting task's historic rejectBackToNode variable and returns true only for
		// "true" (case ignored). The rejecting task is found from the reject node behind the
		// current activity, or else from the latest historic task with handle state "reject";
		// YunzhijiaTask entries use their parent task.
		boolean isRejectBackToNode = false;
		Long currentActInstId = 0L;
		/** 1.获取当前历史节点id **/
		// 无父任务的云之家任务从执行实例获取当前节点历史id
		if(WfUtils.isEmpty(taskEntity.getParentTaskId()) && BpmnModelUtil.instanceofYunzhijiaTask(taskEntity.getCategory())){
			// A top-level YunzhijiaTask takes the current activity instance from its execution;
			// other tasks take it from their historic activity, or keep 0 when none is found.
			ExecutionEntity execution = taskEntity.getExecution();
			currentActInstId = execution.getCurrentActInstId();
		} else {
			HistoricActivityInstanceEntityManager hiActivityInstManager = commandContext.getHistoricActivityInstanceEntityManager();
			HistoricActivityInstanceEntity hiActInst = hiActivityInstManager.findActivityByTaskId(taskEntity.getId());
			if(hiActInst != null)
				currentActInstId = hiActInst.getId();
		}
		
		Long taskId = 0L;
		Long processInstanceId = taskEntity.getProcessInstanceId();
		
		HistoricActivityInstanceEntity rejectHiActInstEntity = getRejectHiActInstEntity(processInstanceId, currentActInstId);
		if(rejectHiActInstEntity != null) {
			taskId = rejectHiActInstEntity.getTaskId();
			// 云之家任务使用其父任务id
			if("YunzhijiaTask".equals(rejectHiActInstEntity.getActivityType())) {
				taskId = rejectHiActInstEntity.getParentTaskId();
			}
		} else {
			/** 未找到驳回节点历史时，从最近的驳回历史任务获取任务id **/
			QFilter filter1 = new QFilter("processInstanceId", "=", processInstanceId);
			QFilter filter2 = new QFilter("handleState", "=", "reject");
			QFilter[] filters = {filter1, filter2};
			List<HistoricTaskInstanceEntity> hiTasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(filters,
					"id,taskDefinitionKey,category,parentTaskId", "createdate desc");
			
			if(hiTasks != null && !hiTasks.isEmpty()){
				HistoricTaskInstanceEntity hiTask = hiTasks.get(0);
			
				taskId = hiTask.getId();
				// 云之家任务使用其父任务id
				if("YunzhijiaTask".equals(hiTask.getCategory())) {
					taskId = hiTask.getParentTaskId();
				}
			}
		}
		
		/** 2.获取对应节点的历史变量，判断节点是否需要直接返回到驳回 **/
		HistoricVariableInstanceEntityManager hiVariableManager = commandContext.getHistoricVariableInstanceEntityManager();
		// When nothing was found, taskId stays 0, and the query then matches only a variable
		// stored with task id 0.
		QFilter qfilter1 = new QFilter("processInstanceId", "=", processInstanceId);
		QFilter qfilter2 = new QFilter("taskId", "=", taskId);
		QFilter qfilter3 = new QFilter("name", "=", "rejectBackToNode");
		QFilter[] qFilters = {qfilter1, qfilter2, qfilter3};
		List<HistoricVariableInstanceEntity> hiVariables = hiVariableManager.findByQueryFilters(qFilters, String.format("%s,%s","textValue","typeName"), null);
		if(hiVariables != null && !hiVariables.isEmpty()){
			String textValue = hiVariables.get(0).getTextValue();
			if("true".equalsIgnoreCase(textValue)) {
				isRejectBackToNode = true;
			}
		}
		return isRejectBackToNode;
	}

    /**
     * 获取当前节点的打回节点ID
     * @param commandContext 命令上下文
     * @param taskEntity 当前任务
     * @return 打回节点的节点标识，找不到时为空串
     */
    public String getRejectIdForRejectBackToNode(CommandContext commandContext, TaskEntity taskEntity){
        // Returns the activity id of the node that rejected the current task, or "" when none can
        // be found. YunzhijiaTask tasks locate their activity through the parent task id, or their
        // own id without a parent. Without a reject node in the history, the newest reject or
        // forceReject task's node is used.
        String activityId = "";
        HistoricActivityInstanceEntityManager hiActivityInstanceMgr = commandContext.getHistoricActivityInstanceEntityManager();
        HistoricActivityInstanceEntity hiActInst = null;
        if("YunzhijiaTask".equals(taskEntity.getCategory()))
        {
            Long yzjAuditParentTaskId = WfUtils.isNotEmpty(taskEntity.getParentTaskId())?taskEntity.getParentTaskId():taskEntity.getId();
            hiActInst = hiActivityInstanceMgr.findActivityByYzjAuditParentTaskId(taskEntity.getProcessInstanceId(),yzjAuditParentTaskId);
        }
        else{
            hiActInst = hiActivityInstanceMgr.findActivityByTaskId(taskEntity.getId());
        }
        if (hiActInst != null) {
            HistoricActivityInstanceEntity rejectNodeHistoricActivityInstanceEntity = getRejectHiActInstEntity(taskEntity.getProcessInstanceId(),hiActInst.getId());
            if (rejectNodeHistoricActivityInstanceEntity != null) {
                activityId = rejectNodeHistoricActivityInstanceEntity.getActivityId();
            }
            else {
                /**
                 * 未找到打回节点的历史活动时，
                 * 取最近一次驳回或强制驳回的历史任务的节点标识
                 */
                QFilter filter1 = new QFilter("processInstanceId", "=", taskEntity.getProcessInstanceId());
                List<String> handlestate = new ArrayList<>(2);
                handlestate.add("reject");
                handlestate.add("forceReject");
                QFilter filter2 = new QFilter("handleState", "in", handlestate);
                QFilter[] filters = { filter1, filter2 };
                //按创建时间倒序排列(DESC)
                List<HistoricTaskInstanceEntity> hiTasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(
                        filters, "id,taskDefinitionKey", "createdate desc");
                if ((hiTasks != null) && (!hiTasks.isEmpty())){
                    activityId = hiTasks.get(0).getTaskDefinitionKey();
                }
            }
        }
        return activityId;
    }

    /**
     * 计算任务的待办分组并返回分组ID
     * @param taskEntity 当前任务
     * @param execution 当前执行
     */
    public static Long addGroupInfo(TaskEntity taskEntity, ExecutionEntity execution) {
        // Returns the to-do group id for a task. Without a groupby_id variable, the group is the
        // business trace number, used as both name and rule, or 0 without one. Otherwise the group
        // name is parsed from the configured display expression per language, and the rule from
        // groupby_rule, optionally suffixed with the node.
        Map<String, Object> variables = execution.getProcessInstance().getVariables();
        //具体分组信息的关键字字段
        String groupById = (String)variables.get("groupby_id");

        //查询待办分组表获取分组ID
        TaskToDoGroupEntityManager groupManager = Context.getCommandContext().getTaskToDoGroupEntityManager();
        Long groupId = 0L;
        if (WfUtils.isEmpty(groupById)) {
            String groupName = taskEntity.getBizTraceNo();
            if(WfUtils.isNotEmpty(groupName)){
                groupId = getTaskToDoGroupEntityId(groupManager, new LocaleString(groupName), groupName);
            }
            return groupId;
        }

        //分组信息的显示字段
        String multiKey = String.format("node_1.variableGroup.variables.[%s].grouprealvalue.showinfo", groupById);
        // The display expression lives in the instance's multilingual data under a key that embeds
        // groupby_id; when it is empty, the id stays 0.
        ILocaleString showInfo = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey, null);
        if (WfUtils.isEmpty(showInfo)) {
            return groupId;
        }

        //获取显示信息
        ILocaleString groupName = new LocaleString();
        DynamicObject obj = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
        Set<Map.Entry<String, String>> showInfos = showInfo.entrySet();
        for (Map.Entry<String, String> si : showInfos) {
            String lang = si.getKey();
            // The language is exposed as the transient "lang" variable while each language's
            // expression is parsed, and it is removed afterwards.
            execution.setTransientVariable("lang", lang);
            String siExp = ExpressionCalculatorUtil.removeDateFormatExprVal(si.getValue());
            String name = ExpressionCalculatorUtil.contentParser(siExp, obj, execution, true);
            // Names and rules longer than 500 characters are cut to their first 500, matching the
            // group table columns.
            name = (name.length() <= 500)?name:name.substring(0, 500);
            groupName.setItem(lang, name);
        }
        execution.removeTransientVariable("lang");

        //具体分组信息的分组规则
        String groupRule = (String)variables.get("groupby_rule");
        String groupRuleExp = ExpressionCalculatorUtil.removeDateFormatExprVal(groupRule);
        groupRule = ExpressionCalculatorUtil.contentParser(groupRuleExp, obj, execution, true);
        groupRule = (groupRule.length() <= 500)?groupRule:groupRule.substring(0, 500);

        //按审批节点分组时，分组规则追加节点标识
        Boolean isGroupbynode = (Boolean)variables.get("groupby_node");
        // With groupby_node the rule gets "_" plus the node's business identify key, or the task's
        // node key. For example, rule "R1" at node "N" becomes "R1_N".
        if (isGroupbynode != null && isGroupbynode.booleanValue()) {
            FlowElement currentFlowElement = taskEntity.getExecution().getCurrentFlowElement();
            StringBuilder sb = new StringBuilder();
            if (currentFlowElement instanceof UserTask && WfUtils.isNotEmpty(((UserTask)currentFlowElement).getBizIdentifyKey())) {
                groupRule = sb.append(groupRule).append("_").append(((UserTask)currentFlowElement).getBizIdentifyKey()).toString();
            }
            else {
                groupRule = sb.append(groupRule).append("_").append(taskEntity.getTaskDefinitionKey()).toString();
            }
        }

        groupId = getTaskToDoGroupEntityId(groupManager, groupName, groupRule);
        return groupId;
    }
    /**
     * 获取待办分组ID
     * @param groupManager 待办分组管理器
     * @param groupName  分组的名称
     * @param groupRule   分组规则
     * @return 分组ID
     */
    private static Long getTaskToDoGroupEntityId(TaskToDoGroupEntityManager groupManager, ILocaleString groupName,
                                                 String groupRule) {
        // Returns the group number of an existing group with this rule whose name matches,
        // ignoring case. Otherwise a per-rule distributed lock is taken for at most 60 seconds,
        // the rule alone is re-checked, and a new group is created in its own transaction. If the
        // lock cannot be taken, 0 is returned.
        Long groupId = 0L;
        List<TaskToDoGroupEntity> groups = groupManager.getTaskToDoGroupEntityByRule(groupRule);
        for (int i = 0; i < groups.size(); i++) {
            TaskToDoGroupEntity group = groups.get(i);
            if (WfUtils.isNotEmpty(group.getName()) && WfUtils.isNotEmpty(groupName) && WfUtils.isNotEmpty(groupName.toString()) && groupName.toString().equalsIgnoreCase(group.getName().toString())) {
                groupId = group.getGroupNumber();
                return groupId;
            }
        }
        try (DLock lock = DLock.create(String.format("wf/updateToHandleGroup/%s", groupRule)).fastMode()) {
            boolean canLock = lock.tryLock(60000L);
            if (!canLock) {
                //获取不到锁认为有别的线程在处理
                return groupId;
            }
            QFilter f1 = new QFilter("rule", "=", groupRule);
            DynamicObjectCollection dyobjs = QueryServiceHelper.query("wf_tohandlegroup", "id", new QFilter[] { f1 });
            // Under the lock, a group is matched by rule only, so a group created meanwhile by
            // another caller under a different name is reused.
            if (dyobjs != null && dyobjs.size() > 0) {
                return dyobjs.get(0).getLong("id");
            }

            ProcessEngineConfigurationImpl processEngineConfiguration = Context.getCommandContext().getProcessEngineConfiguration();
            CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
            // The group is created in a requires-new transaction, so it is stored even if the
            // surrounding command later rolls back.
            groupId = processEngineConfiguration.getCommandExecutor().execute(commandConfig, new AddTaskGroupCmd(groupRule, groupName));
        }
        return groupId;
    }


    /**
     * 转审后按重复审批人规则自动处理任务
     * @param commandContext 命令上下文
     * @param taskId 要转审的任务id
     * @param transfererId 转审的userId
     */
    public void autoTransferRepeaterApproval(CommandContext commandContext, Long taskId, Long transfererId){
        // After a transfer, handles the task automatically when the transferee has already
        // approved earlier, but only for tasks with exactly one identity link. When after-audit
        // control finds a later node with the same handler, the task is skipped with number
        // "Consent". Otherwise a repeater-enabled audit node reuses the transferee's earlier
        // approval: "auto" approves automatically, and "skip" skips the task.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if(task == null ||task.getIdentityLinks().size() != 1)
        {
            return;
        }
        Long processInstanceId = task.getProcessInstanceId();
        Long prodefid = task.getProcessDefinitionId();
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(prodefid,processInstanceId);
        FlowElement ele = process.getFlowElement(task.getTaskDefinitionKey());
        ExecutionEntity execution = task.getExecution();
        //审批人后审控制
        if(WfAfterAuditUtil.canDoAfterAudit(task)){
            //获取后序节点的预计算结果
            IPreComputorRecord record = PreComputorHelper.doAfterAuditPreComputor(execution.getProcessInstanceId());
            // The pre-computed later node is the one the transferee would handle next; when there
            // is none, the repeater rules below apply instead.
            IPreComputorRecordItem item = PreComputorHelper.getNextAfterAuditNode(record, execution.getCurrentActivityId(), transfererId);
            task.setExecution(execution);
            if(item != null){
                TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                Map<String, Object> variables = new HashMap<>();
                variables.put("auditNumber", "Consent");
                taskHelper.skipTask(task, transfererId, variables);
                this.saveOperationLog(task.getId(),item.getNodeName());
                Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution, "skip", "SameParticipant");
                return;
            }
        }
        // A YunzhijiaTask node is cast to AuditTask here, so this branch assumes that its node
        // class extends it.
        if(ele instanceof AuditTask || ele instanceof YunzhijiaTask)
        {
            AuditTask auditTask = (AuditTask) ele;
            if(!auditTask.isRepeaterbtn()){
                return;
            }
            String repeaterModel = auditTask.getRepeaterModel();
            Boolean adjacentnodeonly = auditTask.isAdjacentnodeonly();
            // Only decisions of audit type approve can be reused; they are keyed by number so the
            // earlier result can be matched.
            Map<String,DecisionOption> approvalNumbers = new HashMap<>();
            for(DecisionOption op: auditTask.getDecisionOptions()){
                if("approve".equals(op.getAuditType())){
                    approvalNumbers.put(op.getNumber(), op);
                }
            }
            Map<String, String> remainSourceIdKeyMap = new HashMap<>();
            List<Long> transfererIds = new ArrayList<Long>();
            transfererIds.add(transfererId);
            List<Map<String, String>> repeaterApprovalInfo = new ArrayList<>();
            if(adjacentnodeonly)
            {
                repeaterApprovalInfo = TaskUtils.getRepeaterAdjacentNodes(transfererIds, execution.getProcessInstanceId(), auditTask.getId());
            }else{
                repeaterApprovalInfo = TaskUtils.getRepeaterApprovalAllNumber(transfererIds, processInstanceId, prodefid, execution, remainSourceIdKeyMap);
            }
            String hiAuditNumber = "";
            ILocaleString auditMessage = new LocaleString();
            Long hicommentId = 0L;
            for(Map<String, String> appInfo : repeaterApprovalInfo)
            {
                // The first earlier approval whose number is an approve option of this node and
                // which has a comment supplies the message; later ones are ignored.
                if(!approvalNumbers.containsKey(appInfo.get("resultNumber"))){
                    continue;
                }
                hicommentId = Long.valueOf(appInfo.get("commentId"));
                hiAuditNumber = appInfo.get("resultNumber");
                if(WfUtils.isNotEmpty(hicommentId))
                {
                    CommentEntity comment = Context.getCommandContext().getCommentEntityManager().findById(hicommentId);
                    auditMessage = comment.getCommentMessage();
                    break;
                }
            }
            if("auto".equals(repeaterModel)){
                if(WfUtils.isNotEmpty(hicommentId) && WfUtils.isNotEmpty(hiAuditNumber))
                {
                    Map<String, Object> variables = new HashMap<>();
                    DecisionOption autoDecision = approvalNumbers.get(hiAuditNumber);
                    variables.put("autoAudit", Boolean.TRUE);
                    variables.put("auditNumber", autoDecision.getNumber());
                    String multiKey = BpmnModelUtil.getDecisionNameMultiKey(execution.getActivityId(),autoDecision.getId());
                    ILocaleString autoDecisionName = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey,autoDecision.getName());
                    ILocaleString auto = WfUtils.getPromptWordLocaleString("[自动]", "AuditTaskActivityBehavior_1","bos-wf-engine");
                    // The name is the decision name followed by the automatic marker, and it also
                    // serves as the message unless the earlier comment supplies one.
                    ILocaleString auditName = WfMultiLangUtils.getMultiLangValue(new LocaleString("%s%s"), autoDecisionName,auto);
                    variables.put("auditName", auditName);
                    variables.put("auditType", autoDecision.getAuditType());
                    variables.put("auditMessage", auditName);
                    variables.put("decisionscene", autoDecision.getDecisionScene());
                    if(WfUtils.isNotEmpty(auditMessage)){
                        variables.put("auditMessage", auditMessage);
                    }
                    TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                    taskHelper.autoAudit(execution, task, variables, transfererId);
                }
            } else if ("skip".equals(repeaterModel)) {
                if(WfUtils.isNotEmpty(hicommentId) && WfUtils.isNotEmpty(hiAuditNumber)){
                    TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                    Map<String, Object> variables = new HashMap<>();
                    variables.put("auditNumber", hiAuditNumber);
                    taskHelper.skipTask(task, transfererId, variables);
                    Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution, "skip", "SameParticipant");
                }
            }
        }

    }

    /**
     * Writes a background comment log for the after-audit skip, whose note names the later node
     * with the same handler.
     */
    private void saveOperationLog(Long taskId, ILocaleString nodeName){
        CommandContext commandContext = Context.getCommandContext();
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("comment");
        operationLog.setNote(WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("审批人后审控制，与后序节点（%s）处理人相同", "AuditTaskActivityBehavior_3", "bos-wf-engine"), nodeName));
        operationLog.setTerminalWay("background");
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * Applies a task-mark priority to the task and to every runtime and historic identity link,
     * and records the rule-task relation for the request user. The mark's value must be numeric,
     * and an empty value leaves the task's priority but sets null on the links. Nothing happens
     * for empty links or an unknown mark.
     */
    public static void setTaskPriority(String taskLevel, List<IdentityLinkEntity> identityLinkEntities, TaskEntity task) {
        if (!WfUtils.isNotEmptyForCollection(identityLinkEntities)) {
            return;
        }
        Long taskId = task.getId();
        TaskMarkEntity entity = Context.getCommandContext().getTaskMarkEntityManager().getTaskMarkEntityByNumber(taskLevel);
        if (null != entity) {
            String value = entity.getValue();
            Integer priority = null;
            if (WfUtils.isNotEmpty(value)) {
                priority = Integer.valueOf(value); //优先级值
                task.setPriority(priority);
            }

            //同时设置用户id里面的优先级
            IdentityLinkEntityManager identityLinkEntityManager = Context.getCommandContext().getIdentityLinkEntityManager();
            HistoricIdentityLinkEntityManager hIdentityLinkEntityManager = Context.getCommandContext().getHistoricIdentityLinkEntityManager();
            HistoricIdentityLinkEntity hIdentityLinkEntity = null;
            for(IdentityLinkEntity identityLinkEntity : identityLinkEntities){
                //设置当前子任务人员优先级
                identityLinkEntity.setPriority(priority);
                identityLinkEntityManager.update(identityLinkEntity);

                //设置历史扩展表任务人员优先级
                hIdentityLinkEntity = hIdentityLinkEntityManager.findById(identityLinkEntity.getId());
                // Each link is assumed to have a historic counterpart with the same id.
                hIdentityLinkEntity.setPriority(priority);
                hIdentityLinkEntityManager.update(hIdentityLinkEntity);
            }

            //保存审批标记任务关系
            RuleTaskRelationEntityManager manager = Context.getCommandContext().getRuleTaskRelationEntityManager();
            RuleTaskRelationEntity relationEntity = new RuleTaskRelationEntityImpl();
            relationEntity.setTaskid(taskId);
            relationEntity.setMarkid(entity.getId());
            relationEntity.setRuletype(entity.getNumber());
            relationEntity.setUserid(Long.valueOf(RequestContext.get().getUserId()));
            relationEntity.setPriority(priority); //保存优先级
            manager.insert(relationEntity);
        }
    }

    /**
     * 获取页面参数并保存到任务的局部变量
     * @param userTask 节点
     * @param task 当前任务
     */
    public static void planSavePageParameter(UserTask userTask, TaskEntity task) {
        // Evaluates the node's page parameters and stores them on the task as a JSON local
        // variable named pageParameter, only when at least one has a value. Values written as
        // ${...} are parsed as expressions against the task, and any other value is kept
        // literally; for example, "${billno}" is evaluated, while "abc" stays "abc".
        Map<String, Object> pageParameterMap = new HashMap<String, Object>();
        // 获取页面参数
        if (null != userTask) {
            BillSetting billSetting = userTask.getBillSetting();
            if (null != billSetting) {
                List<PageParameter> pageParameter = billSetting.getPageParameter();
                if (WfUtils.isNotEmptyForCollection(pageParameter)) {
                    String parameterValue = null;
                    Object expressionValue = null;
                    for (PageParameter p : pageParameter) {
                        parameterValue = p.getParameterValue();
                        if (WfUtils.isNotEmpty(parameterValue)) {
                            if (parameterValue.startsWith("${") && parameterValue.matches("\\$\\{.+\\}")) {
                                String paramValExp = ExpressionCalculatorUtil.removeDateFormatExprVal(parameterValue);
                                expressionValue = ExpressionCalculatorUtil.parseValue(null, task, paramValExp, null);
                            } else {
                                expressionValue = parameterValue;
                            }
                            pageParameterMap.put(p.getParameterNumber(), expressionValue);
                        }
                    }
                }
            }
        }
        if (WfUtils.isNotEmptyForMap(pageParameterMap)) {
            task.setVariableLocal("pageParameter", SerializationUtils.toJsonString(pageParameterMap));
        }
    }

    /**
     * Returns the mark value as an Integer, or 0 when the level is empty or unknown. The value
     * must be numeric.
     */
    public static Integer getPriorityValueByTaskLevel(Object taskLevel, Long taskId) {
        Integer priority = 0;
        String priorityValue = getMarkValueByTaskLevel(taskLevel, taskId);
        if (WfUtils.isNotEmpty(priorityValue)) {
            priority = Integer.valueOf(priorityValue);
        }
        return priority;

    }

    /**
     * 根据任务级别编码获取任务标记的值
     */
    public static String getMarkValueByTaskLevel(Object taskLevel, Long taskId){
        // Returns the value of the task mark whose number equals taskLevel, or "" when the level
        // is empty or no mark matches.
        String priority = "";
        if (WfUtils.isNotEmptyString(taskLevel)) {
            String level = null;
            TaskMarkEntity entity = Context.getCommandContext().getTaskMarkEntityManager().getTaskMarkEntityByNumber(taskLevel.toString());
            if (null != entity) {
                priority = entity.getValue();
                ILocaleString levelILocal = entity.getName();
                if (null != levelILocal) {
                    level = levelILocal.getLocaleValue();
                }
            }
        }
        return priority;
    }

    /**
     * Writes one comment-type operation log per task from the audit variables, filled like a
     * comment. Without batchOpType or auditNumber no log is written, and savedLogMark is removed
     * so that addComment records its own log instead of backfilling.
     */
    public void addOperationLogForTasks(CommandContext commandContext, List<TaskEntity> ts, Map<String, Object> variables, Long userId) {
        if (WfUtils.isEmptyForCollection(ts) || null == variables) {
            return;
        }
        if (variables.get("batchOpType") == null && variables.get("auditNumber") == null) {
            variables.remove("savedLogMark");
            return;
        }
        for (TaskEntity t : ts) {
            OperationLogEntity operationLog = new OperationLogEntityImpl();
            operationLog.setTaskId(t.getId());
            buildLogInfoLikeComment(operationLog, variables, userId, t);
            WfOperationLogUtil.recordOperationLogByIdAndType(commandContext, operationLog, t.getProcessInstanceId(), "comment");
        }
    }


    /**
     * 根据任务Id和人员Id修改终端类型
     */
    public void updateTaskHandleLogForTasks(CommandContext commandContext, Long taskId, Object terminalWay, Long userId) {
        // 判断终端类型是否为null,不为null则更新
        if (terminalWay != null) {
            // 根据任务ID 和人员ID 来查找常规任务的日志数据
            QFilter filterTaskId = new QFilter("taskId", "=", taskId);
            QFilter filterUserId = new QFilter("assigneeid", "=", userId);
            QFilter[] filters = new QFilter[] {filterTaskId, filterUserId};
            // Every handle log of this task assigned to this user gets the terminal way; a null
            // terminal way leaves them unchanged.
            List<TaskHandleLogEntity> taskHandleLogs = commandContext.getTaskHandleLogEntityManager().findByQueryFilters(filters);
            for(TaskHandleLogEntity taskHandleLog : taskHandleLogs) {
                // 将日志中的终端字段更新为传入的终端类型
                taskHandleLog.setTerminalWay(String.valueOf(terminalWay));
                commandContext.getTaskHandleLogEntityManager().update(taskHandleLog);
            }
        }

    }

    /**
     * 修改审批意见中的敏感字段
     *
     * @param taskEntity     取其中的任务ID、流程实例ID、businessKey和任务定义key
     */
    public void updateOperationLogForNote(CommandContext commandContext, Map<String, Object> variables, TaskEntity taskEntity) {
        // Copies the sensitive-field change log onto the task's comment-type operation logs and
        // the change message onto its comments. Any exception is only logged at debug level, so a
        // failure here never stops completion.
        try {
            Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables, taskEntity.getBusinessKey(), taskEntity.getTaskDefinitionKey());

            if (sensitiveInfo.get("sensitiveChangeLog") != null) {
                OperationLogEntityManager manager = commandContext.getOperationLogEntityManager();
                QFilter qFilter1 = new QFilter("taskid", "=", taskEntity.getId());
                QFilter qFilter2 = new QFilter("procinstid", "=", taskEntity.getProcessInstanceId());
                QFilter qFilter3 = new QFilter("type", "=", "comment");
                QFilter[] filters = new QFilter[] { qFilter1, qFilter2, qFilter3 };
                List<OperationLogEntity> entities = manager.findByQueryFilters(filters, manager.getSelectFields(),
                        null);
                for (OperationLogEntity entity : entities) {
                    entity.setNote((LocaleString) sensitiveInfo.get("sensitiveChangeLog"));
                    manager.update(entity);
                }
            }

            if (sensitiveInfo.get("sensitiveChangeMsg") != null) {
                CommentEntityManager commentEntityManager = commandContext.getCommentEntityManager();
                List<CommentEntity> commentEntitys = commentEntityManager
                        .findCommentsByTaskId(taskEntity.getId());

                for (CommentEntity commentEntity : commentEntitys) {
                    commentEntity.setSensitivefieldchange((LocaleString) sensitiveInfo.get("sensitiveChangeMsg"));
                    commentEntityManager.update(commentEntity);
                }
            }
        } catch (Exception e) {
            log.debug("updateOperationLogForNote 异常：" + WfUtils.getExceptionStacktrace(e));
        }
    }


    @SuppressWarnings("unchecked")
    private void buildLogInfoLikeComment(OperationLogEntity operationLog, Map<String, Object> variables, Long userId, TaskEntity taskEntity) {
        Object auditMessage = variables.get("auditMessage");
        ILocaleString message = null;
        if (auditMessage instanceof Map) {
            Map<String, String> clearAuditMessage = new HashMap<>();
            ((Map<String, String>) auditMessage).entrySet().stream().forEach(auditMsg -> {
                clearAuditMessage.put(auditMsg.getKey(), RichTextUtil.cleanTags(auditMsg.getValue()));
            });
            message = LocaleString.fromMap(clearAuditMessage);
        } else {
            String clearAuditMessage = auditMessage != null ? auditMessage.toString() : "";
            message = WfUtils.getMultiLangValue(RichTextUtil.cleanTags(clearAuditMessage));
        }
        operationLog.setNOpinion(message);

        operationLog.setResultNumber((String) variables.get("auditNumber"));
        Object tempResult = variables.get("auditName");
        ILocaleString result = null;
        // A LocaleString value goes through getLocaleStringVariable instead of being copied as a
        // raw map.
        if (tempResult instanceof Map && !(tempResult instanceof LocaleString)) {
            result = LocaleString.fromMap((Map<String, String>) tempResult);
        } else {
            result = WfUtils.getLocaleStringVariable(variables, "auditName");
        }
        operationLog.setResultName(result);
        operationLog.setDecisionType((String) variables.get("auditType"));
        operationLog.setTerminalWay((String) variables.get("terminal"));
        Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables, taskEntity.getBusinessKey(), taskEntity.getTaskDefinitionKey());

        if(sensitiveInfo.get("sensitiveChangeLog") != null){
            operationLog.setNote((LocaleString) sensitiveInfo.get("sensitiveChangeLog"));
        }

        // 驳回时若设置了再次提交直接回到本节点，在日志备注中注明
        if ("reject".equals(operationLog.getDecisionType()) && "true".equals(variables.get("rejectBackToNode"))) {
            operationLog.setNote(WfMultiLangUtils.getMultiLangValue(
                    WfUtils.getPromptWordLocaleString("驳回后再次提交时直接回到本节点", "TaskHelper_35",
                            "bos-wf-engine")));
        }

        if (WfUtils.isNotEmptyString(variables.get("assignee"))) {
            Object obj = variables.get("assignee");
            if (obj instanceof ILocaleString && !WfUtils.isEmpty(((ILocaleString) obj).toString())) {
                operationLog.setAssignee((ILocaleString) obj);
            } else if (obj instanceof String) {
                ILocaleString localStr = new LocaleString();
                localStr.setLocaleValue((String) obj);
                if (!WfUtils.isEmpty(localStr.toString())) {
                    operationLog.setAssignee(localStr);
                }

            }
        } else if (userId != null && userId > 0) {
            ILocaleString userName = WfUtils.findUserName(userId);
            if (userName != null && !WfUtils.isEmpty(userName.toString())) {
                operationLog.setAssignee(userName);
            }
        }
    }

    /**
     * 递归查找上一个节点的数据 使用了seqflow的sourceElementId和targetElementId来分析。
     *
     * @param lastNodes        查询返回的结果
     * @param currentActInstId 当前处理的活动记录实例节点
     */
    public List<HistoricActivityInstanceEntity> loopAdjacentNode(List<HistoricActivityInstanceEntity> lastNodes,
                                                                  Long processInstanceId, Long currentActInstId) {
        // Collects the nearest earlier nodes that appear in to-do lists, recursing past skipped,
        // automatic, notify, wait, inclusive-gateway, subprocess, SSC and jump activities. An
        // auto-approved audit node without an assignee is passed over unless its automatic
        // decision rejects and it uses participants as approvers. A reject target is replaced by
        // that activity's previous instance.
        HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext()
                .getHistoricActivityInstanceEntityManager();
        List<HistoricActivityInstanceEntity> lastSeqFlows = hisActivityManager.findByTargetId(processInstanceId,
                currentActInstId); // 所有的连接线实例
        if (WfUtils.isEmptyForCollection(lastSeqFlows)) {// 未从连线的目标节点找到上一节点
            HistoricActivityInstanceEntity entity = hisActivityManager.findById(currentActInstId);
            if (entity != null
                    && BpmnModelUtil.instanceofYunzhijiaTask(entity.getActivityType())) {
                // 此类节点没有指向它的连接线，只能通过sourceElementId找到来源
                lastSeqFlows.add(hisActivityManager.findById(entity.getSourceElementId()));
            }
        }
        // The walk ends at the first entry that is not a sequence flow.
        for (HistoricActivityInstanceEntity seqFlow : lastSeqFlows) {
            if (!"SequenceFlow".equalsIgnoreCase(seqFlow.getActivityType())
                    || "StartSignalEvent".equalsIgnoreCase(seqFlow.getActivityType())) {// 如果是开始节点，直接结束
                break;
            }
            HistoricActivityInstanceEntity activity = hisActivityManager.findById(seqFlow.getSourceElementId());
            if (activity != null) {
                boolean loop = false;
                // 跳过自动审批、自动任务、子流程、通知、包容网关等不显示在待办事项的节点。
                if ("byAuto".equals(activity.getExecutionType()) && BpmnModelUtil.instanceofAuditTask(activity.getActivityType())) {
                    if (WfUtils.isEmpty(activity.getAssigneeId())) {
                        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
                        AuditTask autoAuditTask = (AuditTask) bpmnModel.getFlowElement(activity.getActivityId());
                        // loop is false only when the node auto-rejects and uses participants as
                        // approvers; then the node is kept, because that auto-approval was done
                        // for a real participant.
                        loop = autoAuditTask.getAutoAudit() != null && "reject".equalsIgnoreCase(BpmnModelUtil.getDecisionType(autoAuditTask, autoAuditTask.getAutoAudit().getAutoDecisionWhenMatch()))
                                && autoAuditTask.getAutoAudit().getParticipantAsAutoAuditor() ? loop : Boolean.TRUE;
                    }
                } else {
                    loop = "skip".equals(activity.getExecutionType()) || BpmnModelUtil.instanceofAutoTask(activity.getActivityType()) ||
                            BpmnModelUtil.instanceofNotifyTask(activity.getActivityType()) || BpmnModelUtil.isInstanceof(activity.getActivityType(), "WaitTask") ||
                            "InclusiveGateway".equals(activity.getActivityType()) ||
                            BpmnModelUtil.isInstanceof(activity.getActivityType(), "SubProcess") ||
                            BpmnModelUtil.instanceofSSCApprover(activity.getActivityType()) ||
                            BpmnModelUtil.instanceofSSCImageUpload(activity.getActivityType()) ||
                            "jump".equals(activity.getExecutionType());
                }
                if (loop) {
                    loopAdjacentNode(lastNodes, processInstanceId, activity.getId());
                } else if (isRejectActivity(activity)) {// 如果是驳回返回上一个未跳过的节点目标ID
                    String activityId = activity.getActivityId();
                    Date createDate = activity.getCreateDate();
                    // The newest earlier instance of the same activity stands in for a node that
                    // was reached by a reject, and the walk continues from it.
                    List<HistoricActivityInstanceEntity> rejectNodes = getBackRejectNode(processInstanceId, activityId, createDate);
                    if (!rejectNodes.isEmpty()) {
                        Long id = rejectNodes.get(0).getId();
                        loopAdjacentNode(lastNodes, processInstanceId, id);
                    }
                } else {
                    lastNodes.add(activity);
                }
            }
        }
        return lastNodes;
    }

    /**
     * 是否驳回节点
     */
    private boolean isRejectActivity(HistoricActivityInstanceEntity lastNode) {
        // True when the node's first returned comment is a plain reject (forceReject is not
        // counted) and that task's nextNodeId lists this node's own activity id.
        if (lastNode != null) {
            Long taskId = null;
            String curNodeId = lastNode.getActivityId();// 当前节点
            if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
                taskId = lastNode.getParentTaskId();
            } else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
                taskId = lastNode.getTaskId();
            }
            if (WfUtils.isNotEmpty(taskId)) {
                CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
                List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
                if (list != null && !list.isEmpty() && "reject".equals(list.get(0).getDecisionType())) {
                    HistoricVariableInstanceEntity task = Context.getCommandContext()
                            .getHistoricVariableInstanceEntityManager()
                            .findHistoricVariableInstancesByTaskIdAndVarName(taskId, "nextNodeId");
                    if (task!=null && task.getValue()!=null) {
                        String value = (String) task.getValue();
                        for (String nid : value.split("\\,")) {
                            if (curNodeId.equalsIgnoreCase(nid)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获得同一节点在指定时间之前的历史活动实例，按创建时间倒序
     */
    public List<HistoricActivityInstanceEntity> getBackRejectNode(Long processInstanceId, String activityId, Date createDate) {
        // Returns the instances of one activity in the process that were created before the given
        // date, newest first.
        HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext().getHistoricActivityInstanceEntityManager();
        QFilter proFilter = new QFilter("processinstanceid", "=", processInstanceId);
        QFilter dateFilter = new QFilter("createdate", "<", createDate);
        QFilter actFilter = new QFilter("activityid", "=", activityId);
        return hisActivityManager.findByQueryFilters(new QFilter[]{proFilter, dateFilter, actFilter}, "", "createdate desc");
    }

    /**
     * 删除任务中未处理的协办人员数据
     */
    public void deleteUndealCoordinateTask(CommandContext commandContext, List<TaskEntity> tasks){
        // For YunzhijiaTask tasks, removes the coordinate participants: their to-dos, their
        // runtime and historic coordinate links, and their coordinate rule relations. Other tasks,
        // and tasks without coordinate links, are left alone.
        if(CollectionUtils.isEmpty(tasks)){
            return ;
        }
        for(TaskEntity task : tasks){
            if(!"YunzhijiaTask".equals(task.getCategory()) ||
                    CollectionUtils.isEmpty(task.getIdentityLinks())){
                continue;
            }
            List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
            List<Long> userIds = new ArrayList<>(identityLinks.size());
            for(IdentityLinkEntity identityLink : identityLinks){
                if("coordinate".equals(identityLink.getType())){
                    userIds.add(identityLink.getUserId());
                }
            }
            if(userIds.isEmpty()){
                continue;
            }
            Long taskId = task.getId();
            QFilter taskFilter = new QFilter("taskid","=",taskId);
            QFilter typeFilter = new QFilter("type","=", "coordinate");
            // The to-dos are deleted before the links that identify the coordinators are removed.
            commandContext.getMessageService().deleteToDo(taskId, userIds);

            QFilter userFilter = new QFilter("userid","in",userIds);
            commandContext.getIdentityLinkEntityManager().deleteByFilters(new QFilter[]{taskFilter, typeFilter, userFilter});
            commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[]{taskFilter, typeFilter, userFilter});
            userFilter = new QFilter("userid","in",userIds);
            QFilter ruleTypeFilter = new QFilter("ruletype","=","coordinate");
            commandContext.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[]{taskFilter, ruleTypeFilter, userFilter});
        }
    }

    /**
     * 在进行工作流每日数据变更汇总比对操作时，收集正常处理工作流运转的数据 (单条)
     */
    public void gatherAsyncCompensationData(TaskEntity taskEntity, QuantitySummary quantitySummary) {
        // Records one task in the daily quantity-summary comparison for the request user, with the
        // given summary direction; a null task does nothing.
        if (taskEntity == null) {
            return;
        }
        List<TaskEntity> taskEntities = new ArrayList<>();
        taskEntities.add(taskEntity);
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        service.gatherDiffData(RequestContext.get().getUserId(), taskEntities, quantitySummary);
    }

    /**
     * 在进行工作流每日数据变更汇总比对操作时，收集正常处理工作流运转的数据(单条)
     */
    public void gatherAsyncCompensationData(TaskEntity taskEntity) {
        // Records one task with the MINUS direction; a null task does nothing.
        if (taskEntity == null) {
            return;
        }
        List<TaskEntity> taskEntities = new ArrayList<>();
        taskEntities.add(taskEntity);
        gatherAsyncCompensationData(taskEntities);
    }

    /**
     * 在进行工作流每日数据变更汇总比对操作时，收集正常处理工作流运转的数据
     */
    public void gatherAsyncCompensationData(List<TaskEntity> taskEntities) {
        // Records the given tasks for the request user with the MINUS direction.
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        service.gatherDiffData(RequestContext.get().getUserId(), taskEntities, QuantitySummary.MINUS);
    }
}
