package kd.bos.workflow.engine.impl.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.runtime.Execution;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFProInstanceException;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

public class TaskHelper {
	
	private Log log = LogFactory.getLog(getClass());
	
	private static final String SPERATER = "%s(%s)";
	
	private static final String SENSITIVECHANGLOG = "sensitiveChangeLog";
	private static final String SENSITIVECHANGMSG = "sensitiveChangeMsg";
	
	public static final String LANG = "Lang";

	/**
	 * Adds a comment on the specified task.
	 */
	public Comment addComment(Long taskId, Long inProcessInstanceId, Long userId, String type,
			Map<String, Object> variables) {
		return addComment(taskId, inProcessInstanceId, userId, type, variables, null);
	}

	/**
	 * Adds a comment for a task and/or process instance. Either id may be null, but a given id
	 * must exist and must not be suspended. The variables map may be null and is modified.
	 */
	public Comment addComment(Long taskId, Long inProcessInstanceId, Long userId, String type,
			Map<String, Object> variables, Date time) {
		CommandContext commandContext = Context.getCommandContext();

		TaskEntity task = null;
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

		// A missing or zero user id falls back to the request's user. It stays 0 when the request
		// has none, and the assignee name lookup below then skips it.
		if (userId == null || userId == 0L) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0 : Long.parseLong(currentUserId);
		}

		Long ownerId = findOwnerId(userId, task);
		CommentEntity comment = commandContext.getCommentEntityManager().create();
		comment.setUserId(userId);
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

		// Step numbering runs only for tasks from the "wf" source. Comments without a task also
		// get step 0.
		if (task != null && task.getSource().equalsIgnoreCase("wf")) {
			comment.setStep(commandContext.getCommentEntityManager().calculateStep(inProcessInstanceId));
		} else {
			comment.setStep(0);// 非wf来源产生的意见设置为0
		}
		if (task != null && !WfUtils.isEmpty(task.getParentTaskId())) {
			comment.setGroupId(String.valueOf(task.getParentTaskId()));
		}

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
			Object auditTime = variables.get("auditTime");
			if (null != auditTime) {
				// An audit time overrides the time set above, including an explicit time argument.
				// It must be epoch milliseconds as a Long, and it is removed from the caller's
				// map.
				comment.setTime(new Date((Long) auditTime));
				variables.remove("auditTime");
			}
			comment.setResultNumber((String) variables.get("auditNumber"));
			ILocaleString result = WfUtils.getLocaleStringVariable(variables, "auditName");
			comment.setResultName(result);

			Object auditMessage = variables.get("auditMessage");
			ILocaleString message = null;
			// A Map here is taken as language-to-text entries. Any other value is converted as
			// text, and null becomes an empty message.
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

			// The user's name is used only when no assignee is passed. A passed assignee that is
			// empty after conversion leaves the assignee unset.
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
			comment.setUserNameFormatter(assigneeFormat);

			if (task != null) {
				// The acting user's identity link is looked up only when the task has identity
				// links. Its first match supplies the formatter and the current subject.
				List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
				if (identityLinks != null && !identityLinks.isEmpty()) {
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
						if (WfUtils.isEmpty(userNameFormatter)) {
							Map<Long, ILocaleString> userNameFormatterMap = ParticipantHelper
									.getParticipantDisplayInfo(task, Collections.singletonList(userId));
							userNameFormatter = userNameFormatterMap.get(userId);
						}
						comment.setUserNameFormatter(userNameFormatter);
					}

					setCommentAssignorName(userId, ownerId, comment, identityLinks, variables);

				}
			}
			comment.setDecisionType((String) variables.get("auditType"));
			String terminal = (String) variables.get("terminal");
			// Without a terminal in the variables, the request's client is recorded.
			comment.setTerminalWay(WfUtils.isEmpty(terminal) ? RequestContext.get().getClient(): terminal);
		}
		
		// The sensitive-change log is used only when an operation log is written below, never when
		// savedLogMark is present.
		LocaleString note = null;
		if (task != null) {
			ExecutionEntity executionEntity = task.getExecution();
			if (executionEntity != null) {
				Map<String, Object> sensitiveInfo = this.initSensitiveFielsChangeInfo(variables,
						executionEntity.getBusinessKey(), executionEntity.getActivityId());
				if(sensitiveInfo.get(SENSITIVECHANGMSG) != null){
					comment.setSensitivefieldchange((LocaleString) sensitiveInfo.get(SENSITIVECHANGMSG));
					note = (LocaleString) sensitiveInfo.get(SENSITIVECHANGLOG);
				}
			}
		}
		
		// Runs after the fields above are set, so the task values it copies replace earlier ones,
		// the create date among them.
		updateHiCommentRedundancyFieldFromOtherTable(commandContext, task, comment);
		
		if (task != null) {
			String processType = task.getProcessType();
			// Only a reject on a NoCodeFlow task with a target node records that node's id and
			// name as transient task variables. This must follow setDecisionType, which it reads.
			if (ModelType.NoCodeFlow.name().equalsIgnoreCase(processType) && variables != null
					&& variables.get("nextNodeId") != null
					&& "reject".equalsIgnoreCase(comment.getDecisionType())) {
				FlowElement flowElement = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
						.getFlowElement(variables.get("nextNodeId").toString());
				task.setTransientVariable("rejectActivityId", variables.get("nextNodeId").toString());
				task.setTransientVariable("rejectActivityName", flowElement.getName());
			}
		}
		
		// The insert must come before the log back-fill below, which reads the new comment's id.
		commandContext.getCommentEntityManager().insert(comment);
		
		if (null != variables && null != variables.get("savedLogMark")) {// 已记录操作日志时，回填意见id
			// The mark is removed from the caller's map, so reusing the map does not skip the
			// operation log on a later call. Every comment-type log of this task then gets this
			// comment's id.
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
			LocaleString autoAuditReason = null;
			if (null != variables) {
				autoAuditReason = (LocaleString) variables.get("autoAuditReason");
			}
			if (autoAuditReason != null) {
				// The auto-audit reason is appended to the sensitive-change note, separated by a
				// newline.
				note = WfUtils.joinLocaleString(new LocaleString[]{ note, autoAuditReason }, "\n");
			}
			WfOperationLogUtil.recordOperationLogFromComment(commandContext, comment, note, null);
		}
		
		return comment;
	}
	
	/**
	 * Copies task fields onto the comment, cutting texts to fixed lengths, for example category to
	 * 50 and sender name to 400 characters. A null task changes nothing.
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
			TaskExtendFieldUtil.setExtendTaskBusinessField(comment.getDynamicObject(), task.getDynamicObject());
		}
	}
	
	/**
	 * The display flag comes from the historic task when one exists, otherwise from the runtime
	 * task. A null task changes nothing.
	 */
	public static void updateHiCommentRedundancyFieldFromOtherTable(CommandContext commandContext, TaskEntity task,CommentEntity comment){
		if(task != null){
			HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(task.getId());
			boolean isDisplay = hiTask != null ? hiTask.isDisplay() : task.isDisplay();
			updateHiCommentRedundancyFieldFromOtherTable(commandContext, task, comment, isDisplay);
		}
	}
	
	/**
	 * Reads a JSON string stored in the variables under a key built from the business key and
	 * activity id. It returns an empty map when there are no variables, the value is blank, or no
	 * change message is present.
	 */
	private Map<String, Object> initSensitiveFielsChangeInfo(Map<String, Object> variables, String businessKey, String activityId){
		Map<String, Object> sensitiveInfo = new HashMap<String, Object>(2);
		String sensitiveInfoChangeKey = SensitiveFieldUtil.buildSensitiveFieldKey(businessKey,
				activityId);
		String sensitiveInfoChangeKeyChange = variables != null ? (String) variables.get(sensitiveInfoChangeKey) : "";
		if (StringUtils.isNotBlank(sensitiveInfoChangeKeyChange)) {
			Map<String, Object> sensitiveFieldInfoMap = (Map<String, Object>) SerializationUtils
					.fromJsonString(sensitiveInfoChangeKeyChange, Map.class);
			if (sensitiveFieldInfoMap != null && !sensitiveFieldInfoMap.isEmpty()) {
				Object object = sensitiveFieldInfoMap.get(SENSITIVECHANGMSG);
				if(!WfUtils.isNullObject(object)){
					ILocaleString sensitiveChangeMsg = new LocaleString();
					String sensitiveChangeMsgStr = SerializationUtils.toJsonString(object);
					// The message is stored as one JSON string, identical in every supported
					// language.
					for (Lang lang : WfUtils.getSupportLangs()) {// 同一个值写入所有语言
						sensitiveChangeMsg.put(lang.name(), sensitiveChangeMsgStr);
					}
					sensitiveInfo.put(SENSITIVECHANGMSG, sensitiveChangeMsg);
					sensitiveInfo.put(SENSITIVECHANGLOG,
							LocaleString.fromMap((Map<String, String>) sensitiveFieldInfoMap.get(SENSITIVECHANGLOG)));
				}
			}
		}
		return sensitiveInfo;
	}
	
	/**
	 * Joins the two strings per language with no separator.
	 */
	public static ILocaleString mulitLangAppend(ILocaleString lString1,ILocaleString lString2) {
		return WfMultiLangUtils.jointILocaleString(lString1, lString2, "");
	}
	
	/**
	 * Modifies and returns the given string. An empty item counts as "", so an item "a" plus "b"
	 * gives "ab". Languages outside the supported list are left unchanged.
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
	 * For each identity link with a delegate, when the owner differs from the acting user, records
	 * the owner's name and the delegate id. A later matching link overwrites an earlier one.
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
	 * The variables map must not be null. Attachment info may be a JSON string or a List, and
	 * other types are ignored. One historic attachment is inserted per entry, linked to the
	 * comment's id.
	 */
	public void addHiAttachment(Comment comment, Map<String, Object> varaibles) {
		Object procAttachObject = varaibles.get("procAttachInfos");
		if(WfUtils.isNullObject(procAttachObject)){
			return;
		}
		
		List<Map<String, Object>> procAttachInfos = null;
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
		for (Map<String, Object> procAttachInfo : procAttachInfos) {
			entity = entityManager.create();
			entity.setUserId(comment.getUserId());
			Map<String, Object> dynamicObject = (Map<String, Object>) procAttachInfo
					.get("dynamicObject");
			// Entries carry either a dynamicObject with a name map and a Long urlid, or
			// attachmentId and attachmentName.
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
				Object aid = procAttachInfo.get("attachmentId");
				Object name = procAttachInfo.get("attachmentName");
				if(aid != null) {
					Long attachmentId = null;
					if (aid instanceof Long) {
						attachmentId =  (Long) aid;
					} else if(aid instanceof String) {
						// A non-numeric id string leaves the url id null. The failure is only
						// logged at debug level.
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
					// A name of any other type sets the attachment name to null.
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
			entity.setContentId(comment.getId());
			entityManager.insert(entity);
		}
	}
}
