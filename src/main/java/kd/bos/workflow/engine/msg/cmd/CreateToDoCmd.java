/*
 * Creates a NEW to-do for a workflow task and, when requested through transient flags, first fires
 * the node's taskReceived execution listeners. execute resolves the task, skips NotifyTask
 * categories, and calls buildModel. buildModel picks the to-do type and resolves recipients,
 * either the caller's list or identity-link users minus delegators who opted out. It then drops
 * users matched by auto-transfer rules and fills title, content, URL and JSON params. The task and
 * userIds fields are shared by these helpers, and buildModel may assign userIds. The model is
 * queued only on the async path when the task allows to-dos.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class CreateToDoCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String CATEGORY_NOTIFY_TASK = "NotifyTask";


  private Log logger = LogFactory.getLog(this.getClass());

  /**
   * Resolved from task in every constructor when passed empty.
   */
  private Long taskId;
  private TaskEntity task;
  private boolean async = true;
  private String todoType;
  /**
   * Optional caller-chosen recipients; buildModel fills it with the computed list when empty.
   */
  private List<Long> userIds;
  
  /**
   * When non-empty, it replaces the task subject in the content and the "subject" param.
   */
  private LocaleString taskSubject = null;

  /**
   * Each constructor applies the same rule: an empty taskId is taken from the given task's id.
   */
  public CreateToDoCmd(Long taskId, TaskEntity task, boolean async){
    this.task = task;
    this.taskId = taskId;
    this.async = async;
    if(WfUtils.isEmpty(taskId) && task != null){
      this.taskId = task.getId();
    }
  }

  public CreateToDoCmd(Long taskId, TaskEntity task, boolean async, String todoType){
    this.taskId = taskId;
    this.task = task;
    this.async = async;
    this.todoType = todoType;
    if(WfUtils.isEmpty(taskId) && task != null){
      this.taskId = task.getId();
    }
  }

  public CreateToDoCmd(Long taskId, TaskEntity task, boolean async, String todoType, List<Long> userIds){
    this.taskId = taskId;
    this.task = task;
    this.async = async;
    this.todoType = todoType;
    this.userIds = userIds;
    if(WfUtils.isEmpty(taskId) && task != null){
      this.taskId = task.getId();
    }
  }
  
  public CreateToDoCmd(Long taskId, TaskEntity task, boolean async, String todoType, List<Long> userIds, LocaleString taskSubject){
	this.taskId = taskId;
	this.task = task;
	this.async = async;
	this.todoType = todoType;
	this.userIds = userIds;
	this.taskSubject = taskSubject;
	if(WfUtils.isEmpty(taskId) && task != null){
	  this.taskId = task.getId();
	}
  }

  @Override
  public Void execute(CommandContext commandContext) {
    argumentsCheck();
    // A task passed in is used as is; otherwise it is loaded by id, and a missing task raises a
    // message service exception.
    if (task == null) {
      task = commandContext.getTaskEntityManager().findById(taskId);
    }
    if (task == null) {
      throw ExceptionUtil.createWFMessageServiceException(null, null, WFErrorCode.taskNotFound());
    }
	
	// NotifyTask tasks (case-insensitive) get no to-do and no close listener.
	if(StringUtils.equalsIgnoreCase(CATEGORY_NOTIFY_TASK, task.getCategory())){
		logger.debug(String.format("任务[%s]为NotifyTask类型，跳过待办创建", task.getId()));
		return null;
	}
    //消息上下文
    MessageContext ctx = MessageServiceUtil.buildMessageContext(task.getId());

    ToDoInfo model = buildModel(commandContext, task, userIds);
    // No recipients after filtering means no message is built or sent.
    if(WfUtils.isEmptyForCollection(model.getUserIds())){
      logger.debug(String.format("任务[%s]计算的发送消息的人员为空.[%s]", model.getTaskId(), model.getTitle()));
      return null;
    }
	ExecutionEntity execution = task.getExecution();
	// 判断节点只发送taskReceived消息
	if(execution != null && execution.getTransientVariableLocal("allowSendTaskReceivedMsg") != null) {
		StringBuilder sb = new StringBuilder();	
		// Iterates the userIds field, which buildModel has set when it was empty. Users [1, 2]
		// become "1,2", and the substring drops the trailing comma.
		for(Long userid : userIds) {
			sb.append(userid).append(',');
		}
		task.setTransientVariableLocal("taskReceivers", sb.toString().substring(0, sb.toString().length() - 1));	
		sendMessageForNodeOnlyTaskReceived(execution);
		execution.removeTransientVariableLocal("allowSendTaskReceivedMsg");
	}	
    // This flag stops to-do creation after the taskReceived step and is cleared so it applies
    // once.
    if (execution != null && execution.getTransientVariableLocal("isNotAllowSendTodo") != null) {
    	logger.debug(String.format("[%s], send TaskReceived mesagge successful, not allow send to do!", task.getName()));
    	execution.removeTransientVariableLocal("isNotAllowSendTodo");
    	return null;
	}
	boolean isAllowSendTodo = MessageServiceUtil.isAllowSendTodo(task);
    // Only this path queues the to-do, so with async false this method sends nothing.
    if(async && isAllowSendTodo){
      //异步
      MessageScheduleHelper.sendToDoAsync(ctx, model);
    }
    commandContext.addCloseListener(new DefaultCommandContextCloseListener("todo-handler-"+model.getState().name()) {
      @Override
      public void closed(CommandContext commandContext) {
        super.closed(commandContext);
      }
    });

    return null;
  }

  /**
   * 参数检查
   */
  private void argumentsCheck() {
    // At least one of task and taskId must be given.
    if (task == null && WfUtils.isEmpty(taskId)){
      throw new WFIllegalArgumentException("task and taskId cannot both be null");
    }
  }

  /**
   * 构造待办消息模型
   *
   * @param commandContext
   * @param task        任务节点对象
   * @param oriUserIds  原始接收人员
   * @return 待办消息模型
   */
  protected ToDoInfo buildModel(CommandContext commandContext, TaskEntity task, List<Long> oriUserIds) {
    ToDoInfo model = new ToDoInfo();
    model.setTaskId(taskId);
	//待办类型
	if(WfUtils.isEmpty(todoType)){
	  //获取任务类型
	  String taskSource = task.getSource();
	  //普通流程才去获取
	  if(taskSource.equalsIgnoreCase("wf")){
		//流程图模型
		BpmnModel bp = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
		// No BPMN model or no matching element leaves the type unset at this stage.
		if (bp != null) {
		  //节点定义
		  FlowElement elem = bp.getFlowElement(task.getTaskDefinitionKey());
		  if (elem != null && elem.isAddSign()) {
			//设置任务加签类型
			model.setTodoType(MessageTypeEnum.ADDSIGN.getNumber());
		  }
		}
	  }
	  //驳回
	  if("dismissed".equalsIgnoreCase(task.getHandleState())){
		// Each later check overwrites the earlier ones, so priority outranks rejection, which
		// outranks add-sign.
		model.setTodoType(MessageTypeEnum.REJECT.getNumber());
	  }
	  //紧急
	  if(100 == task.getPriority()){
		// Example: a dismissed task with priority 100 ends up URGENCY, not REJECT.
		model.setTodoType(MessageTypeEnum.URGENCY.getNumber());
	  }
	  //默认
	  if(WfUtils.isEmpty(model.getTodoType())){
		// Applied only when none of the checks above matched.
		model.setTodoType(MessageTypeEnum.TODO.getNumber());
	  }
	}else{
	  // A caller-given type skips all derivation.
	  model.setTodoType(todoType);
	}

	if(oriUserIds == null || oriUserIds.isEmpty()) {
	  // Recipients are computed from identity links only when the caller gave none.
	  oriUserIds = this.getUserIds(commandContext, task);
	}
	
	if (userIds == null || userIds.isEmpty()) {
		// execute passes this field as oriUserIds, so the two usually refer to the same list. The
		// rule filtering below therefore also changes the list later set on the model.
		userIds = oriUserIds;
	}

	// Coordinate and withdrawTansferTask to-dos keep their recipients unfiltered, but only when
	// recipients exist.
	if(oriUserIds != null && !oriUserIds.isEmpty()
		&& (MessageTypeEnum.COORDINATE.getNumber().equalsIgnoreCase(todoType) || "withdrawTansferTask".equalsIgnoreCase(todoType))){
	  //协办直接保留，不进行规则过滤
	}else{
		//自动转办处理
	  filterAutoTransferRule(commandContext, task,userIds);
	}
	//标题
	LocaleString title = (LocaleString)this.buildTitle();
	if(title != null){
	  model.setTitle(title.getLocaleValue());
	  model.setToDoTitle(title);
	}
	//内容
	LocaleString content = (LocaleString)this.buildContent(task, this.taskSubject);
	if(content != null){
	  model.setContent(content.getLocaleValue());
	  model.setToDoContent(content);
	}
	//URL,Mobile
	String url;
	//业务流程
	if (TaskUtils.isBizTask(task.getSource())) {
	  url = task.getMobileUrl();
	} else {
	  url = MessageServiceUtil.buildWebPageUrlForTaskEntity(task);
	}
	model.setUserIds(oriUserIds);
	model.setUrl(url);
	model.setState(ToDoInfo.State.NEW);
	model.setNotifyType(MessageServiceUtil.getChangeNotifyType(task.getEndType()));
	model.setCheck(true);
	model.setCategory(task.getCategory());
	model.setBillNo(task.getBillNo());
	//额外参数
	Map<String, Object> param = new HashMap<>();
	// parsesubject serializes taskSubject even when it is null, while "subject" falls back to the
	// task's subject.
	param.put("parsesubject", SerializationUtils.toJsonString(taskSubject));
	ILocaleString subject = null;
	if(WfUtils.isNotEmpty(taskSubject)){
		subject = taskSubject;
	}else{
		subject = task.getSubject();
	}
	param.put("subject", subject == null ? "" : SerializationUtils.toJsonString(subject));
	param.put("entityname", SerializationUtils.toJsonString(task.getEntityName()));
	param.put("startname", SerializationUtils.toJsonString(task.getStartName()));
	//流程类型
	param.put("processType", task != null ? task.getProcessType() : "");
	//是否是业务任务
	param.put("isBizTask", task.isBizTask());
	model.setParams(param);
    return model;
  }

  /**
   * Fills the localized template with the task's start name and entity name, in that order.
   */
  private ILocaleString buildTitle() {
	//支持国际化
	ILocaleString splicingTitle = WfUtils.getPromptWordLocaleString("请处理%1$s提交的%2$s",
			"CreateToDoCmd_4", "bos-wf-engine");
    ILocaleString startName = task.getStartName();
    ILocaleString entityName = task.getEntityName();
	return WfMultiLangUtils.getMultiLangValue(splicingTitle, startName, entityName);
  }

  /**
   * Uses taskSubject when it is non-empty, else the task subject. Any locale value longer than 500
   * characters is cut to its first 500 through setItem on that subject.
   */
  private ILocaleString buildContent(TaskEntity task, LocaleString taskSubject) {
	  ILocaleString subject;
	  if(taskSubject!=null && !taskSubject.isEmpty()) {
		  subject=taskSubject;
	  }else {
		  subject=task.getSubject();
	  }	
	//对内容长度做处理
	int maxLen = 500;
	for(Map.Entry<String, String> entry : subject.entrySet()){
		String key = entry.getKey();
		String value = entry.getValue();
		if(WfUtils.isNotEmpty(value) && value.length() > maxLen){
			subject.setItem(key, value.substring(0, maxLen));
		}
	}
	//支持国际化
	  ILocaleString contentPrefix = WfUtils.getPromptWordLocaleString("请处理：",
			  "CreateToDoCmd_3", "bos-wf-engine");
	  // The content joins the localized prefix, the entity name and the subject with no
	  // separators.
	  return WfMultiLangUtils.getMultiLangValue(new LocaleString("%s%s%s"),
			  contentPrefix,task.getEntityName(),  subject);
  }

  /**
   * 得到最终待办接收人，
   * 最终接收人=身份人员-委托不接受消息的人员
   * @param commandContext
   * @param task
   * @return 待办接收人
   */
  private List<Long> getUserIds(CommandContext commandContext, TaskEntity task){
	// Coordinate to-dos return the caller's list directly.
	List<Long> identityLinkUserIds = new ArrayList<Long>();
	//协办直接取传参，不进行后续计算
	if(MessageTypeEnum.COORDINATE.getNumber().equalsIgnoreCase(todoType)) {
		return userIds;
	}
	//委托不接受消息的人员
	Set<Long> notReceiveMsgUserIds = new HashSet<>();
	// 查找身份和委托不接受消息的人员
	findTargetUserIds(commandContext, task, identityLinkUserIds, notReceiveMsgUserIds);
	// 如果身份为空或者没有不接受消息的人员,直接返回
	if (identityLinkUserIds.isEmpty() ||  notReceiveMsgUserIds.isEmpty()) {
		return identityLinkUserIds;
	}
	// Example: link users [1, 2, 3] and opted-out {2} give [1, 3]. removeAll drops every duplicate
	// of 2 as well.
	identityLinkUserIds.removeAll(notReceiveMsgUserIds);

	return identityLinkUserIds;
  }

  /**
   * 待办人员自动转办规则处理
   * @param commandContext
   * @param task
   * @param userIds
   */
  private void filterAutoTransferRule(CommandContext commandContext, TaskEntity task, List<Long> userIds){
	//如果没有参与人员,直接跳过
	if(userIds == null || userIds.isEmpty()) {
		return;
	}
	List<Long> participantUserIds  = userIds;
	// Maps user id to whether an auto-transfer rule matched; users absent from the map are kept.
	Map<Long, Boolean> ret = commandContext.getTaskCenterRuleEntityManager().matchAutoTransferRule(task, participantUserIds);
	if(ret == null || ret.isEmpty()) {
		return;
	}
	//存在委托但不转交时，记录委托关系中的人员，匹配到的人员不删除
	Map<Long, Long> existsDelegateAndNeedCreateToDo = new HashMap<>();
	// With this setting on, participant links in the list whose delegate and owner ids are both
	// non-zero are recorded as owner-to-user pairs.
	if (WfConfigurationUtil.existsDelegateAndNotTransfer()) {
		List<IdentityLinkEntity> identityLinkEntities = task.getIdentityLinks();
		for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
			if ("participant".equals(identityLinkEntity.getType())
					&& participantUserIds.contains(identityLinkEntity.getUserId())
					&& identityLinkEntity.getDelegateId() != 0 && identityLinkEntity.getOwnerId() != 0) {
				existsDelegateAndNeedCreateToDo.put(
						identityLinkEntity.getOwnerId(),
						identityLinkEntity.getUserId()
				);
			}
		}
	}
	Iterator<Long> iter = participantUserIds.iterator();
	while(iter.hasNext()){
		Long t = iter.next();
		// A matched user is removed unless it appears as an owner key in the delegate map.
		if(ret.get(t) != null && ret.get(t)){
			logger.debug(String.format("task[%s] participant[%s] match auto transfer rule", task.getId(), t));
			boolean delete = true;
			if (existsDelegateAndNeedCreateToDo.size() > 0 && WfUtils.isNotEmpty(existsDelegateAndNeedCreateToDo.get(t))) {
				delete = false;
			}
			if (delete) {
				// Removal through the iterator lets the list shrink during the loop without a
				// concurrent modification error.
				iter.remove();
			}
		}
	}
  }

  /**
   * 身份和不接收消息的人员
   * @param commandContext
   * @param task
   * @param identityLinkUserIds
   * @param notReceiveMsgUserIds
   */
  private void findTargetUserIds(CommandContext commandContext, TaskEntity task, List<Long> identityLinkUserIds, Set<Long> notReceiveMsgUserIds) {
	// Fills both output collections. Users can repeat in the identity list if several links name
	// them.
	List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
	for (IdentityLinkEntity identityLink : identityLinks) {
	  Long identityLinkUserId = identityLink.getUserId();
	  Long delegateId = identityLink.getDelegateId();
	  //如果委托，则查询委托不接受待办消息的人员
	  if (!WfUtils.isEmpty(delegateId)) {
		DelegateSettingEntity delegate = commandContext.getDelegateSettingEntityManager().findById(delegateId);
		// 判断委托是否不接受待办消息
		if (delegate != null && "1".equals(delegate.getStatus())) {
		  Boolean isReceiveMsg = delegate.isReceiveTodoTask();
		  if (isReceiveMsg != null && !isReceiveMsg) {
			notReceiveMsgUserIds.add(delegate.getAssignorId());
		  }
		}
	  }
	  /**
	   * 已删除或属于组合任务的身份不产生待办
	   */
	  if (!identityLink.isDeleted() && WfUtils.isEmpty(identityLink.getCompositeTaskId())) {
		identityLinkUserIds.add(identityLinkUserId);
	  }
	}
  }

  /**
   * 节点只发送taskReceived消息时，触发taskReceived执行监听
   * @param execution
   */
  private void sendMessageForNodeOnlyTaskReceived(ExecutionEntity execution) {
	FlowElement flowElement = execution.getCurrentFlowElement();
	// Listeners fire for any non-YunzhijiaTask element, and for a YunzhijiaTask only with
	// sequential multi-instance behavior.
	if (!(flowElement instanceof YunzhijiaTask)
			|| (flowElement instanceof YunzhijiaTask && ((YunzhijiaTask) flowElement).getBehavior() instanceof SequentialMultiInstanceBehavior)) {
	  dispatchTaskReceivedListener(execution, flowElement);
	}
  }

  /**
   * 转发taskReceived消息
   * @param execution
   * @param flowElement
   */
  private void dispatchTaskReceivedListener(ExecutionEntity execution, FlowElement flowElement) {
	boolean flag = false;
	// flag becomes true only if the element supports messages and one of its inbound messages has
	// send event "taskReceived".
	if (flowElement instanceof IMessageSupport) {
	  List<MessageSendModel> inMsgs = ((IMessageSupport)flowElement).getInMsg();
	  if (inMsgs == null) {
		return;
	  }
	  for (MessageSendModel msg : inMsgs) {
		if (flag = "taskReceived".equals(msg.getSendevt())) {
		  break;
		}
	  }
	}
	if (flag) {
	  // Set by execute just before this call; without it no listener runs.
	  Object taskReceivers = task.getTransientVariableLocal("taskReceivers");
	  if (taskReceivers != null) {
		// auditType and currentParticipant are set only while the listeners run. Afterwards the
		// previous currentParticipant is restored and auditType removed, so later code sees the
		// old values.
		task.setTransientVariable("auditType", "Consent");
		Object currentParticipant = task.getTransientVariable("currentParticipant");
		task.setTransientVariableLocal("currentParticipant", taskReceivers);
		logger.debug(String.format("over, currentParticipant[%s]", task.getVariable("currentParticipant")));
		executeTaskReceivedExecutionListeners(execution, (Activity)flowElement);
		task.setTransientVariableLocal("currentParticipant", currentParticipant);
		task.removeTransientVariable("auditType");
	  }
	}
  }
  /**
   * 执行taskReceived执行监听器
   * @param execution
   * @param activity
   */
  private void executeTaskReceivedExecutionListeners(ExecutionEntity execution, Activity activity) {
	// Runs the activity's execution listeners registered for the "taskReceived" event against this
	// execution.
	Context.getCommandContext().getProcessEngineConfiguration().getListenerNotificationHelper().executeExecutionListeners(activity, execution, "taskReceived");
  }
}
