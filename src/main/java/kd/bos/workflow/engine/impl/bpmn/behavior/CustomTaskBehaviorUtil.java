/*
 * Creates a to-do task from a TaskEntityInfo and reports the outcome as a result map built by
 * CustomTaskUtils.getResult. createTask checks the input first. buildTaskEntity then copies the
 * info into a new TaskEntity and fills defaults for source, processing pages, handle state and end
 * type. createTask inserts the task, links each participant's user id as a "participant",
 * dispatches TASK_CREATED when the dispatcher is enabled, fires the task-assign listener, and
 * finally asks the message service for the to-do message. Exceptions after the input check are
 * caught and returned as a failed result carrying the stack trace instead of being thrown.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;

public class CustomTaskBehaviorUtil {
    /**
     * The logger
     */
    private static Log logger = LogFactory.getLog(CustomTaskBehaviorUtil.class);

    /**
     * 创建待办任务
     */
    public static Map<String, Object> createTask(CommandContext commandContext, TaskEntityInfo taskEntityInfo){

        // A null info or an empty participant list returns a failure result before any entity is
        // built or inserted.
        if (taskEntityInfo == null || taskEntityInfo.getParticipantInfos().size() == 0){
            logger.debug(String.format("create task is fail and taskEntityInfo: %s",taskEntityInfo));
            return CustomTaskUtils.getResult(false,"create task is fail and taskEntityInfo");
        }

        // Both the try and the catch branch reassign this, so the returned map is never this empty
        // one.
        Map<String, Object> taskResult = new HashMap<>();

        try {
            TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
            // Building before insert means the defaults and bill properties are already on the
            // entity when it is persisted.
            TaskEntity taskEntity = buildTaskEntity(commandContext, taskEntityInfo);

            //创建待办
            taskEntityManager.insert(taskEntity, null);

            // User ids keep participant order, and duplicates are passed on unchanged.
            List<ParticipantInfo> participantInfos = taskEntityInfo.getParticipantInfos();
            List<Long> userIds = new ArrayList<>(participantInfos.size());
            for (ParticipantInfo participantInfo : participantInfos) {
                userIds.add(participantInfo.getUserId());
            }

            //添加参与人
            taskEntity.addUserIdentityLinks(userIds, "participant");

            // Send events
            if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                // The event fires only after insert and identity links, so listeners see a stored
                // task that already has its participants.
                Context.getProcessEngineConfiguration().getEventDispatcher()
                        .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_CREATED, taskEntity));
            }

            // 触发任务分配监听
            TaskBehaviorUtil.dispatchTaskAssignListener(taskEntity,null);

            // 创建待办消息
            planToDoJob(commandContext, taskEntity.getId());

            // The success result carries the new id as a JSON string, e.g. {"taskId":123}.
            JSONObject data = new JSONObject();
            data.put("taskId", taskEntity.getId());

            taskResult = CustomTaskUtils.getResult(true,"create task is success",data.toJSONString());
        } catch (Exception e){
            // The failure description is the full stack trace of the caught exception.
            String  desc = WfUtils.getExceptionStacktrace(e);
            logger.warn("task create us fail and desc " + desc);
            taskResult = CustomTaskUtils.getResult(false,desc);
        }

        return taskResult;
    }

    /**
     * 构建任务实体
     */
    private static TaskEntity buildTaskEntity(CommandContext commandContext, TaskEntityInfo taskEntityInfo){
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        TaskEntity task = taskEntityManager.create();
        // The id comes from the info object rather than being generated here.
        task.setId(taskEntityInfo.getId());
        task.setName(taskEntityInfo.getName());
        task.setSubject(taskEntityInfo.getSubject());
        // Only the value of the description's LocaleString for the current locale is stored.
        task.setDescription(taskEntityInfo.getDescription().getLocaleValue());
        task.setDueDate(taskEntityInfo.getDueDate());
        task.setFormKey(taskEntityInfo.getFormKey());
        task.setMobileFormKey(taskEntityInfo.getMobileFormKey());

        task.setBillNo(taskEntityInfo.getBillNo());
        task.setBusinessKey(taskEntityInfo.getBusinessKey());
        task.setEntityNumber(taskEntityInfo.getEntityNumber());

        // This runs after entity number and business key are set, and adds the bill type and
        // entity name of that bill.
        setEntityProperties(task, taskEntityInfo.getEntityNumber(),taskEntityInfo.getBusinessKey());

        task.setBizApp(taskEntityInfo.getBizApp());
        task.setOrgUnit(taskEntityInfo.getOrgUnit());

        if (WfUtils.isNotEmpty(taskEntityInfo.getSource())){
            task.setSource(taskEntityInfo.getSource());
        } else{
            // With no explicit source, the app id of the entity's main metadata type becomes the
            // source, so the entity number must resolve in EntityMetadataCache.
            String entityNumber = taskEntityInfo.getEntityNumber();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String bizAppId = mainEntityType.getAppId();
            task.setSource(bizAppId);
        }

        // 默认PC处理页面和移动处理页面
        if (WfUtils.isNotEmpty(taskEntityInfo.getProcessingPage())){
            task.setProcessingPage(taskEntityInfo.getProcessingPage());
        }else {
            task.setProcessingPage("msg_approvalpagetpl_pc");
        }

        if(WfUtils.isNotEmpty(taskEntityInfo.getProcessingMobilePage())){
            task.setProcessingMobilePage(taskEntityInfo.getProcessingMobilePage());
        }else {
            task.setProcessingMobilePage("msg_approvalpage_mob");
        }

        task.setHandleState(taskEntityInfo.getHandleState());
        // An empty value or any casing of "willHandled" is normalised to exactly "willHandled",
        // e.g. "WILLHANDLED" becomes "willHandled"; other states are kept as given.
        if (WfUtils.isEmpty(task.getHandleState()) || "willHandled".equalsIgnoreCase(task.getHandleState())){
            task.setHandleState("willHandled");
        }

        task.setStarterId(taskEntityInfo.getStarterId());
        // The starter's display name is looked up from the starter id, and the format field reuses
        // the same name.
        task.setStartName(WfUtils.findUserName(taskEntityInfo.getStarterId()));
        task.setStartNameFormat(task.getStartName());

        task.setDisplay(taskEntityInfo.isDisplay());

        // A blank end type defaults to "all".
        if (WfUtils.isNotEmpty(taskEntityInfo.getEndType())){
            task.setEndType(taskEntityInfo.getEndType());
        }else {
            task.setEndType("all");
        }

        task.setCategory(taskEntityInfo.getCategory());

        task.setValidateOperation(taskEntityInfo.getValidateOperation());

        return task;
    }

    /**
     * 填充业务单据属性
     */
    private static void setEntityProperties(TaskEntity task,String entityNumber, String businessKey) {
        // Properties are looked up by entity number and business key. An empty map leaves bill
        // type and entity name unset, and each is set only when non-empty.
        Map<String, Object> entityProperties = WfUtils.getEntityProperties(entityNumber, businessKey);
        if (!entityProperties.isEmpty()) {
            String billType = (String) entityProperties.get("billType");
            if (WfUtils.isNotEmpty(billType)) {
                task.setBillType(billType);
            }

            LocaleString entityName = (LocaleString) entityProperties.get("entityName");
            if (WfUtils.isNotEmpty(entityName)) {
                task.setEntityName(entityName);
            }
        }
    }

    /**
     * 通过消息服务创建待办
     */
    private static void planToDoJob(CommandContext commandContext, Long taskId){
        // Called last in createTask, so the to-do message is requested only after the task and its
        // participant links exist.
        commandContext.getMessageService().createToDo(taskId);
    }

}
