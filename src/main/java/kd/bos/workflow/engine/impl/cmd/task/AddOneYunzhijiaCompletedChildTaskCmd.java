/*
 * Records one user's decision on a countersign parent task. It loads the parent and creates a
 * child task that copies the parent's process, node, bill, starter and page fields, with display
 * set to false, assigned to the given user. It then inserts the child and links the user to it as
 * a participant. Last, it completes the child with CompleteTaskCmd, passing the audit number and
 * message. The order matters: the link needs the child's id, and completion runs only once the
 * child and the link exist.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.AddYunzhijiaTaskParam;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Adds to a countersign (Yunzhijia) parent task one child task of a user and completes it at once
 * with the given decision and opinion, so that it counts in the vote.
 */
public class AddOneYunzhijiaCompletedChildTaskCmd implements Command<Void> {
    private final AddYunzhijiaTaskParam param;

    public AddOneYunzhijiaCompletedChildTaskCmd(AddYunzhijiaTaskParam param) {
        this.param = param;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A missing parent stops the command before anything is created.
        TaskEntity parent = commandContext.getTaskEntityManager().findById(param.getParentTaskId());
        if (parent == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        TaskEntity child = commandContext.getTaskEntityManager().create();
        child.setParentTaskId(parent.getId());
        child.setExecutionId(parent.getExecutionId());
        child.setProcessInstanceId(parent.getProcessInstanceId());
        child.setProcessDefinitionId(parent.getProcessDefinitionId());
        child.setTaskDefinitionKey(parent.getTaskDefinitionKey());
        child.setName(parent.getName());
        child.setCategory(parent.getCategory());
        child.setBusinessKey(parent.getBusinessKey());
        child.setEntityNumber(parent.getEntityNumber());
        child.setEntityName(parent.getEntityName());
        child.setBillNo(parent.getBillNo());
        child.setSubject(parent.getSubject());
        child.setStarterId(parent.getStarterId());
        child.setProcessingPage(parent.getProcessingPage());
        child.setProcessingMobilePage(parent.getProcessingMobilePage());
        child.setAssigneeId(param.getUserId());
        // The user name is looked up here and again for the identity link.
        child.setAssignee(WfUtils.findUserName(param.getUserId()));
        child.setDisplay(false);
        commandContext.getTaskEntityManager().insert(child, false);

        IdentityLinkEntity link = commandContext.getIdentityLinkEntityManager().create();
        // The link points at the child both as an entity and by id, and records the parent task
        // id.
        link.setTask(child);
        link.setTaskId(child.getId());
        link.setParenttaskid(parent.getId());
        link.setProcessInstanceId(parent.getProcessInstanceId());
        link.setUserId(param.getUserId());
        link.setUserName(WfUtils.findUserName(param.getUserId()));
        link.setType("participant");
        commandContext.getIdentityLinkEntityManager().insert(link);

        // param.getVariables() must be non-null, since the HashMap copy constructor throws on
        // null. Copying leaves the param's own map unchanged.
        Map<String, Object> variables = new HashMap<>(param.getVariables());
        // These two keys replace any values under the same names in the given variables.
        variables.put("auditNumber", param.getAuditNumber());
        variables.put("auditMessage", param.getAuditMessage());
        // The child is completed as the given user, in the same command context.
        new CompleteTaskCmd(child.getId(), param.getUserId(), variables, false).execute(commandContext);
        return null;
    }
}
