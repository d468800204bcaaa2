/*
 * Validates a TaskEntityInfo, turns it into a persisted TaskEntity and announces the new task.
 * execute calls checkValidity and throws KDException when the info or its number, entity number or
 * business key is missing. Otherwise createTask builds the entity from the info, inserts it, then
 * in a fixed order runs the listener hooks, participant assignment, the engine TASK_CREATED event,
 * to-do creation and the business create event. The taskEntityInfo field is the shared input read
 * at every step and must be set before execute. The post-build, participant and listener hooks are
 * empty here and are protected, so subclasses may override them.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFErrorCode;

public class CreateTaskCmd extends HandleTask implements Command<TaskInfo> {

    protected static Log logger = LogFactory.getLog(CreateTaskCmd.class);

    /**
     * Entity number of the registry of source-system and business-type pairs; wrapBizTaskSource
     * both checks it and inserts into it.
     */
    public static final String WF_TASKTHIRDSOURCE = "wf_taskthirdsource";

    /**
     * Input for the task to build. Only checkValidity tolerates null; buildTaskEntity and
     * planToDoJob dereference it directly, which is safe only because they run after validation
     * passes.
     */
    protected TaskEntityInfo taskEntityInfo;

    /**
     * 校验输入并创建任务
     *
     * @param commandContext
     * @return
     */
    @Override
    public TaskInfo execute(CommandContext commandContext) {
        // Validation runs first, so incomplete input never reaches the insert, the to-do creation
        // or any event.
        ResultInfo resultInfo = checkValidity();
        if (!resultInfo.isSuccess()) {
            // Only the description from the failed ResultInfo goes into the exception; its data
            // map is not used here.
            throw new KDException(WFErrorCode.verifyNotPassError(), "create",
                    "", resultInfo.getDescription());
        }

        // createTask returns a TaskEntity, which is handed back as the TaskInfo result.
        return createTask(commandContext);
    }

    /**
     * 验证传入数据合法性
     *
     * @return ResultInfo
     */
    protected ResultInfo checkValidity() {
        ResultInfo resultInfo = new ResultInfo(true, "create task successfully");
        // The three values are read null-safely, so a null info reaches the combined check and is
        // logged instead of raising a NullPointerException.
        String taskModelNumber = taskEntityInfo == null ? null : taskEntityInfo.getNumber();
        String entityNumber = taskEntityInfo == null ? null : taskEntityInfo.getEntityNumber();
        String businessKey = taskEntityInfo == null ? null : taskEntityInfo.getBusinessKey();
        // Fails when the info is null or any one of the three values is empty. For example, number
        // "T1" and entity "bill" with an empty business key is rejected.
        if ((taskEntityInfo == null) || WfUtils.isEmpty(taskModelNumber) || WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
            logger.info(String.format("create task is fail and taskEntityInfo: %s", taskEntityInfo));
            Map<String, Object> data = new HashMap<>();
            resultInfo = new ResultInfo(false, "create task is fail and taskEntityInfo", data);
        }
        return resultInfo;
    }

    /**
     * 创建并保存任务信息
     *
     * @param commandContext
     * @return
     */
    protected TaskEntity createTask(CommandContext commandContext) {
        // afterBuildTaskEntity runs before the insert, so anything a subclass changes in it is
        // part of the inserted task.
        TaskEntity taskEntity = buildTaskEntity(commandContext);
        afterBuildTaskEntity(taskEntity);
        commandContext.getTaskEntityManager().insert(taskEntity, null);

        // 处理前监听器触发
        executeBeforeHandleTaskListeners(taskEntity, null);

        // Participants are assigned after the insert and before any event, so the TASK_CREATED
        // event and the business event both see them.
        assignTaskParticipants(taskEntity);

        // 任务创建事件
        dispatchTaskListeners(taskEntity);

        // 处理中监听触发
        executeHandleTaskListeners(taskEntity, null);
        // 待办创建
        planToDoJob(commandContext, taskEntity.getId());

        // 触发任务创建事件
        triggerCreateTaskEvent(taskEntity, new ArrayList<>(taskEntity.getParticipants()), commandContext);
        // 处理后监听触发
        executeAfterHandleTaskListeners(taskEntity, null);

        return taskEntity;
    }

    /**
     * 对任务对象TaskEntity的后处理
     *
     * @param taskEntity
     */
    protected void afterBuildTaskEntity(TaskEntity taskEntity) {}

    /**
     * 任务参与者设置
     *
     * @param taskEntity
     * @return void
     */
    protected void assignTaskParticipants(TaskEntity taskEntity) {}

    /**
     * 发布任务创建事件
     *
     * @param taskEntity
     * @return void
     * @Title: dispatchTaskListeners
     */
    private void dispatchTaskListeners(TaskEntity taskEntity) {
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        // The TASK_CREATED event is sent only while the engine dispatcher is enabled; otherwise
        // this step does nothing.
        if (eventDispatcher.isEnabled()) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_CREATED, taskEntity));
        }
    }

    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {

    }

    @Override
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> params) {}

    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> params) {

    }

    /**
     * 任务待办创建
     *
     * @param commandContext
     * @param taskId
     * @return void
     * @Title: planToDoJob
     */
    protected void planToDoJob(CommandContext commandContext, Long taskId) {
        // A to-do is created only when the info allows sending one; otherwise the task exists with
        // no to-do.
        if (taskEntityInfo.isAllowSendTodo()) {
            commandContext.getMessageService().createToDo(taskId);
        }
    }

    /**
     * 触发创建任务事件
     *
     * @param task
     * @param userIds
     * @param commandContext
     * @return void
     */
    private void triggerCreateTaskEvent(TaskEntity task, List<Long> userIds, CommandContext commandContext) {
        // The business create event is skipped entirely unless the BEC event dispatcher is enabled
        // in the engine configuration.
        if (!commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            return;
        }
        // The listed task fields are collected into this map and serialized to JSON. The JSON is
        // passed with the TASK_CREATE_EVENT code to EventTriggerCmd, which runs within the same
        // command context.
        Map<String, Object> map = new HashMap<>();
        // 可以获取到该任务的参与人员
        map.put("taskId", task.getId());
        map.put("userIds", userIds);
        map.put("busKey", task.getBusinessKey());
        map.put("billNo", task.getBillNo());
        map.put("entityNum", task.getEntityNumber());
        map.put("taskTitle", task.getSubject());
        map.put("activityId", task.getTaskDefinitionKey());
        map.put("activityName", task.getName());
        map.put("createTime", task.getCreateDate());
        new EventTriggerCmd(TaskEventTypeEnum.TASK_CREATE_EVENT.getCode(),
                        SerializationUtils.toJsonString(map)).execute(commandContext);
    }

    /**
     * 根据TaskEntityInfo中的taskInfo创建activitiTaskEntity
     *
     * @param commandContext
     * @return TaskEntity
     */
    private TaskEntity buildTaskEntity(CommandContext commandContext) {
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        TaskEntity taskEntity = taskEntityManager.create();
        // An explicit id from the info replaces the one assigned by create(); an empty id keeps
        // the generated one.
        if (WfUtils.isNotEmpty(taskEntityInfo.getId())) {
            taskEntity.setId(taskEntityInfo.getId());
        }
        taskEntity.setName(taskEntityInfo.getName());
        ILocaleString description = taskEntityInfo.getDescription();
        if (WfUtils.isNotEmpty(description)) {
            // Only the locale value of the multilingual description is stored on the task.
            taskEntity.setDescription((description.getLocaleValue()));
        }
        taskEntity.setEndType(taskEntityInfo.getEndType());
        taskEntity.setDisplay(taskEntityInfo.isDisplay());
        // When the info names no handling page, the desktop and mobile pages fall back to fixed
        // blank handling pages.
        if (WfUtils.isNotEmpty(taskEntityInfo.getProcessingPage())) {
            taskEntity.setProcessingPage(taskEntityInfo.getProcessingPage());
        } else {
            taskEntity.setProcessingPage("wf_task_blankhandlepage");
        }

        if (WfUtils.isNotEmpty(taskEntityInfo.getProcessingMobilePage())) {
            taskEntity.setProcessingMobilePage(taskEntityInfo.getProcessingMobilePage());
        } else {
            taskEntity.setProcessingMobilePage("wf_task_blankhandlemobile");
        }

        taskEntity.setFormKey(taskEntityInfo.getFormKey());
        taskEntity.setMobileFormKey(taskEntityInfo.getMobileFormKey());
        taskEntity.setEntityNumber(taskEntityInfo.getEntityNumber());
        taskEntity.setBizApp(taskEntityInfo.getBizApp());
        taskEntity.setOrgUnit(taskEntityInfo.getOrgUnit());
        taskEntity.setBillNo(taskEntityInfo.getBillNo());
        taskEntity.setBusinessKey(taskEntityInfo.getBusinessKey());
        // Adds the bill type and entity name looked up from the business record named by the
        // info's entity number and business key.
        setEntityProperties(taskEntity);

        taskEntity.setStarterId(taskEntityInfo.getStarterId());
        // The starter's name is resolved from the starter id, and the formatted name is set to the
        // same value.
        taskEntity.setStartName(WfUtils.findUserName(taskEntityInfo.getStarterId()));
        taskEntity.setStartNameFormat(taskEntity.getStartName());
        taskEntity.setDueDate(taskEntityInfo.getDueDate());
        taskEntity.setSubject(taskEntityInfo.getSubject());
        taskEntity.setHandleState(taskEntityInfo.getHandleState());
        taskEntity.setCategory(taskEntityInfo.getCategory());
        taskEntity.setValidateOperation(taskEntityInfo.getValidateOperation());

        Map<String, Object> params = taskEntityInfo.getParams();

        // params must not be null. control is copied only when the key is present, and its value
        // is cast to String.
        if (params.containsKey("control")) {
            taskEntity.setControl((String)params.get("control"));
        }

        String source = taskEntityInfo.getSource();
        taskEntity.setSource(source);
        // Must run after setSource. For business tasks it fills in the source name and group and
        // registers the source pair.
        wrapBizTaskSource(taskEntity);

        if (WfUtils.isNotEmpty(taskEntityInfo.getResourceId())) {
            taskEntity.setResourceId(taskEntityInfo.getResourceId());
        }

        if (WfUtils.isNotEmpty(taskEntityInfo.getUrl())) {
            taskEntity.setUrl(taskEntityInfo.getUrl());
        }

        if (WfUtils.isNotEmpty(taskEntityInfo.getMobileUrl())) {
            taskEntity.setMobileUrl(taskEntityInfo.getMobileUrl());
        }

        taskEntity.setProcessInstanceId(taskEntityInfo.getProcessInstanceId());
        return taskEntity;
    }

    /**
     * 业务任务来源处理：设置来源信息并登记第三方来源
     *
     * @param taskEntity
     * @return void
     */
    private void wrapBizTaskSource(TaskEntity taskEntity) {
        String source = taskEntityInfo.getSource();
        // Sources that TaskUtils does not treat as business tasks return here, leaving the source
        // name and group unset.
        if (!TaskUtils.isBizTask(source)) {
            return;
        }
        String sysNumber = "";
        String bizNumber = "";
        ILocaleString sysName = null;
        ILocaleString bizName = null;
        // An external system, meaning a non-empty source other than "cosmic" in any letter case,
        // also records its source name. With "cosmic" or an empty source, sysName stays null and
        // no source name is set on the task.
        if (WfUtils.isNotEmpty(source) && !"cosmic".equalsIgnoreCase(source)) {
            sysNumber = taskEntityInfo.getSource();
            sysName = taskEntityInfo.getSourceName();
            // getBizType() is dereferenced without a check, so a business task must carry a
            // business type.
            bizNumber = taskEntityInfo.getBizType().getNumber();
            bizName = taskEntityInfo.getBizType().getName();
            taskEntity.setSourceName(sysName);
            // The business type number is stored as the task's group id.
            taskEntity.setYzjGroupId(bizNumber);
        } else {
            sysNumber = taskEntityInfo.getSource();
            bizNumber = taskEntityInfo.getBizType().getNumber();
            bizName = taskEntityInfo.getBizType().getName();
            taskEntity.setYzjGroupId(bizNumber);
        }
        // Registry errors are only logged, so a failed lookup or save never stops task creation.
        try {
            QFilter f1 = new QFilter("sysnumber", "=", sysNumber);
            QFilter f2 = new QFilter("biznumber", "=", bizNumber);
            // Check-then-insert keyed on the system number and business number, so an existing
            // pair is not saved again by this path.
            boolean exists = QueryServiceHelper.exists(WF_TASKTHIRDSOURCE, new QFilter[] {f1, f2});
            if (!exists) {
                DynamicObject taskThridSource = BusinessDataServiceHelper.newDynamicObject(WF_TASKTHIRDSOURCE);
                taskThridSource.set("sysnumber", sysNumber);
                taskThridSource.set("sysname", sysName);
                taskThridSource.set("biznumber", bizNumber);
                taskThridSource.set("bizname", bizName);
                SaveServiceHelper.save(new DynamicObject[] {taskThridSource});
            }
        } catch (Exception e) {
            logger.error(String.format("query&insert %s occur error, errorInfo[%s]", WF_TASKTHIRDSOURCE,
                WfUtils.getExceptionStacktrace(e)));
        }
    }

    private void setEntityProperties(TaskEntity taskEntity) {
        String entityNumber = taskEntityInfo.getEntityNumber();
        String businessKey = taskEntityInfo.getBusinessKey();
        // With either key empty there is no record to look up, so bill type and entity name stay
        // unset.
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
            return;
        }

        Map<String, Object> entityProperties = WfUtils.getEntityProperties(entityNumber, businessKey);
        // An empty map means nothing was found for the record, so nothing is copied.
        if (entityProperties.isEmpty()) {
            return;
        }
        String billType = (String)entityProperties.get("billType");
        if (WfUtils.isNotEmpty(billType)) {
            taskEntity.setBillType(billType);
        }

        LocaleString entityName = (LocaleString)entityProperties.get("entityName");
        if (WfUtils.isNotEmpty(entityName)) {
            taskEntity.setEntityName(entityName);
        }
    }

    public static boolean isOuterSystemTask(String category) {
        // Matches either category in any letter case. A null category matches neither and returns
        // false.
        if ("outerentitytask".equalsIgnoreCase(category) || "outernoentitytask".equalsIgnoreCase(category)) {
            return true;
        }
        return false;
    }

}
