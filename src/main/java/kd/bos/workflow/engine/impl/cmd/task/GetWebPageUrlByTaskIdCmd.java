package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The address of the page a task (open or handled) is processed on, for the given page (form id;
 * the task's own processing page when none is given); null when there is no such task.
 */
public class GetWebPageUrlByTaskIdCmd implements Command<String> {
    protected final Long taskId;
    protected final String pageId;

    public GetWebPageUrlByTaskIdCmd(Long taskId, String pageId) {
        this.taskId = taskId;
        this.pageId = pageId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        TaskInfo task = findTask(commandContext);
        if (task == null) {
            return null;
        }
        HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager()
                .findActivityByTaskId(taskId);
        String formId = WfUtils.isEmpty(pageId) ? task.getProcessingPage() : pageId;
        return MessageServiceUtil.buildWebPageUrl(formId, task.getProcessingMobilePage(),
                actInst == null ? null : actInst.getId(), task.getBusinessKey(),
                BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), taskId, null,
                MessageServiceUtil.getPCCaption(task), MessageServiceUtil.getMBCaption(task));
    }

    /**
     * The task, open or else handled; null when there is none.
     */
    protected TaskInfo findTask(CommandContext commandContext) {
        TaskInfo task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        }
        return task;
    }
}
