/*
 * Tells process starters that a job's process hit a suspension, as a step run inside a command
 * context. execute looks up the job's process instance and lets buildUserIdAndProcessInstance
 * decide which instance and starter to notify. For a business-flow parent it notifies the parent's
 * starter as well. For each target, sendMessage reloads the process model, skips it unless the
 * remind flag is set, and swaps transferred users for their new auditors. It then builds the text
 * from that instance's execution, picks channels from the message templates, and sends through the
 * message-center service.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.system.entity.UserIdAndProcessInstance;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.QueryWrapper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

public class SendMessageToStartUser implements Command<Void> {

    private static final Log logger = LogFactory.getLog(SendMessageToStartUser.class);

    public final static String EMPTY = "empty";

    /**
     * Gives the process instance to start from and the root job id that each message is linked to.
     */
    private final JobEntity job;

    public SendMessageToStartUser(JobEntity job) {
        this.job = job;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        Long processInstId = job.getProcessInstanceId();
        // 找到最顶层流程
        ExecutionEntity topExecution = commandContext.getExecutionEntityManager().findById(processInstId);
        if (topExecution == null) {
            return null;
        }
        UserIdAndProcessInstance userIdAndProcessInstance = buildUserIdAndProcessInstance(topExecution);
        // 处理最顶层场景
        sendMessage(commandContext, userIdAndProcessInstance.getProcessInstance(), userIdAndProcessInstance.getUserId());
        // 处理是子流程情况
        if (userIdAndProcessInstance.getParentProcInstId() != null) {
            // The parent is notified on its own, so its remind flag, transfer log and texts are
            // checked separately from the child's.
            sendMessage(commandContext, userIdAndProcessInstance.getParentProcInstId(), userIdAndProcessInstance.getParentProcUserIds());
        }

        return null;
    }

    /**
     * Rewrites userIds in place, so the list must be mutable. Each user found as an original
     * auditor in the transfer log is replaced by the new auditor of the first entry that
     * matched. For example, [5] with a log entry 5→"9" becomes [9].
     */
    private void judgeTransferUser(CommandContext commandContext, Long procInstId, List<Long> userIds) {
        logger.info("SendMessageToStartUser.judgeTransferUser userIds : " + userIds);
        if (WfUtils.isEmptyForCollection(userIds)) {
            return;
        }
        List<WorksTransferLogEntity> entities = commandContext.getWorksTransferLogEntityManager().getWorksTransferLog(procInstId);
        if (WfUtils.isEmptyForCollection(entities)) {
            return;
        }
        // The loop walks a copy because the body removes from and adds to userIds, and changing an
        // ArrayList while iterating it with for-each throws ConcurrentModificationException.
        List<Long> userIdsClone = new ArrayList<>(userIds.size());
        userIdsClone.addAll(userIds);
        for (Long userId : userIdsClone) {
            for (WorksTransferLogEntity entity : entities) {
                if (userId.equals(entity.getOrigAuditorId())) {
                    // This removes the first equal element and appends the replacement at the end,
                    // so order can change: [5, 7] with 5→9 becomes [7, 9].
                    userIds.remove(userId);
                    //应该找到创建时间最新的一条覆写进去
                    userIds.add(Long.parseLong(entity.getNewAuditorId()));
                    break;
                }
            }
        }
        logger.info("SendMessageToStartUser.judgeTransferUser end userIds : " + userIds);
    }

    private void sendMessage(CommandContext commandContext, Long procInstId, List<Long> userIds) {
        MessageInfo messageInfo = new MessageInfo();
        // The model is found by process instance, so a parent instance is checked against its own
        // definition.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, null, procInstId);
        if (bpmnModel == null) {
            return;
        }
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        boolean isRemind = process.getSuspendRemindSubmitter();
        boolean isBizFlow = ModelType.BizFlow.name().equals(process.getProcessType()) ? true : false;
        if (!isRemind) {
            return;
        }
        // 转办催办
        judgeTransferUser(commandContext, procInstId, userIds);
        logger.info("SendMessageToStartUser.sendMessage userIds : " + userIds);
        messageInfo.setUserIds(userIds);
        // 空:发送默认的工作流和业务流，否则按照消息中心规则
        String channels = findTplChannel("alarmNotation");
        // 发送消息
        ILocaleString build = null;
        // Reads the subject, bill name and bill number from the target instance, which can be the
        // parent rather than the job's own instance.
        ExecutionEntity topExecution = commandContext.getExecutionEntityManager().findById(procInstId);
        if (isBizFlow) {
            String bizTraceNo = topExecution.getBizTraceNo();
            build = DefaultMessageBuilder.build(topExecution.getSubject(), topExecution.getEntraBillName(), topExecution.getBillNo(), bizTraceNo);
        } else {
            build = DefaultMessageBuilder.build(topExecution.getSubject(), topExecution.getEntraBillName(), topExecution.getBillNo());
        }
        messageInfo.setMessageContent(build);
        messageInfo.setMessageTitle(build);
        if (EMPTY.equals(channels)) {
            messageInfo.setNotifyType("mcenter");
        } else {
            messageInfo.setTplScene("alarmNotation");
            messageInfo.setNotifyType(channels);
            // The "flowassist" public account is set only when the joined channel list includes
            // "yunzhijia".
            if (channels.contains("yunzhijia")) {
                messageInfo.setPubaccNumber("flowassist");
            }
        }
        messageInfo.setEntityNumber("wf_deadletterjob");
        // Uses the root job id, so messages for child and parent both point to the same
        // dead-letter job record.
        messageInfo.setBizDataId(job.getRootJobId());
        if (isBizFlow) {
            messageInfo.setMessageTag(WfUtils.getPromptWordLocaleString("业务流", "MessageScheduleHelper_0", "bos-wf-engine"));
        } else {
            messageInfo.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "MessageScheduleHelper_1", "bos-wf-engine"));
        }

        IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
        service.sendMessage(messageInfo);
    }

    /**
     * Same lookup as in the creator command: every template's msgchannel for the scene, joined
     * with commas, or EMPTY when there are none.
     */
    private String findTplChannel(String tplScene) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("msgscene", tplScene).eq("msgtype", "message");
        QFilter[] qFilters = queryWrapper.getQFilters();
        DynamicObjectCollection channels = QueryServiceHelper.query("msg_template", "msgchannel", qFilters);
        if (channels.isEmpty()) {
            return EMPTY;
        }

        List<String> msgChannels = channels.stream().map((item) -> {
            return item.getString("msgchannel");
        }).collect(Collectors.toList());

        return Joiner.on(',').join(msgChannels);
    }

    /**
     * An audit-flow super execution takes over the whole result: its starter and instance are
     * returned instead of the child's. A business-flow super execution is added as the parent
     * target, and the child is still filled in below. With no super execution, or any other type,
     * only the execution's own starter and instance are used.
     */
    private UserIdAndProcessInstance buildUserIdAndProcessInstance(ExecutionEntity execution) {
        UserIdAndProcessInstance result = new UserIdAndProcessInstance();
        ExecutionEntity superExecution = execution.getSuperExecution();
        if (superExecution != null) {
            String processType = superExecution.getProcessType();
            if (ModelType.AuditFlow.name().equals(processType)) {
                // A mutable list is built because judgeTransferUser later edits the user list in
                // place.
                result.setUserId(Lists.newArrayList(superExecution.getStartUserId()));
                result.setProcessInstance(superExecution.getProcessInstanceId());
                return result;
            } else if (ModelType.BizFlow.name().equals(processType)) {
                result.setParentProcUserIds(Lists.newArrayList(superExecution.getStartUserId()));
                result.setParentProcInstId(superExecution.getProcessInstanceId());
            }
        }
        result.setUserId(Lists.newArrayList(execution.getStartUserId()));
        result.setProcessInstance(execution.getProcessInstanceId());
        return result;
    }

}
