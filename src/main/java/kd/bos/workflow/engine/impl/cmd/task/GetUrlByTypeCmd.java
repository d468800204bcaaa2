package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The address a list of the task centre opens, by the list's type: an application ended (applyed)
 * or in progress (toApply) opens its process instance, a circulation its task's circulation view,
 * any other type (toHandle, handled, ...) the task's processing page with that type.
 */
public class GetUrlByTypeCmd extends GetWebPageUrlByTaskIdCmd {
    private final Long processInstanceId;
    private final String type;

    public GetUrlByTypeCmd(Long taskId, Long processInstanceId, String type) {
        super(taskId, null);
        this.processInstanceId = processInstanceId;
        this.type = type;
    }

    @Override
    public String execute(CommandContext commandContext) {
        if (WorkflowTaskCenterTypes.APPLYED.equals(type) || WorkflowTaskCenterTypes.APPLYEDNEW.equals(type)) {
            return MessageServiceUtil.buildWebPageUrlForMyApplyed(processInstanceId);
        }
        if (WorkflowTaskCenterTypes.TOAPPLY.equals(type) || WorkflowTaskCenterTypes.TOAPPLYNEW.equals(type)) {
            return MessageServiceUtil.buildWebPageUrlForMyInitiation(processInstanceId);
        }
        TaskInfo task = findTask(commandContext);
        if (task == null) {
            return null;
        }
        if (OperationLogEntityConstants.TYPE_CIRCULATION.equals(type)) {
            return MessageServiceUtil.buildWebPageForTaskInfoAndCirculation(task);
        }
        return MessageServiceUtil.buildWebPageForTaskUrl(task.getProcessingPage(), task.getProcessingMobilePage(), taskId, type,
                task.getBusinessKey(), BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()),
                MessageServiceUtil.getPCCaption(task), MessageServiceUtil.getMBCaption(task));
    }
}
