/*
 * Stores, finds and deletes wf_hicomment approval records by task or process instance, with
 * lookups sorted by time. Inserting a record first fills its empty process and node values from
 * the task that its taskId names, then stores it. For a decision, it then writes the node's
 * decision into process-instance variables for later conditions to read. Step numbers order an
 * instance's records: lastStep finds the highest stored step, and batch inserts and calculateStep
 * continue from it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.WfUtils;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Stores and finds CommentEntity records.
 */
public class CommentEntityManagerImpl extends AbstractEntityManager<CommentEntity> implements CommentEntityManager {

    public CommentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends CommentEntity> getManagedEntityClass() {
        return CommentEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hicomment";
    }

    /**
     * A comment keeps its task's definition, execution, node name, business key and entity number;
     * those not set are taken from the task, and the node's key (bizIdentifyKey) from its user task.
     */
    @Override
    public void insert(CommentEntity comment, boolean fireCreateEvent) {
        // The task is looked up by the comment's own taskId; a comment without one, or whose task
        // is not found, is stored as given and records no decision.
        TaskEntity task = comment.getTaskId() == null ? null : getTaskEntityManager().findById(comment.getTaskId());
        if (task != null) {
            if (comment.getProcessDefinitionId() == null) {
                comment.setProcessDefinitionId(task.getProcessDefinitionId());
            }
            if (comment.getExecutionId() == null) {
                comment.setExecutionId(task.getExecutionId());
            }
            // A null task name is not copied, so an unnamed task leaves the node name empty.
            if (WfUtils.isEmpty(comment.getActivityName()) && task.getName() != null) {
                comment.setActivityName(task.getName());
            }
            if (WfUtils.isEmpty(comment.getBusinessKey())) {
                comment.setBusinessKey(task.getBusinessKey());
            }
            if (WfUtils.isEmpty(comment.getEntityNumber())) {
                comment.setEntityNumber(task.getEntityNumber());
            }
            // a custom to-do has no process model to take the key from
            if (WfUtils.isEmpty(comment.getBizIdentifyKey()) && task.getProcessDefinitionId() != null) {
                // Loads the process model for the task's definition and instance and finds the
                // node by the task's definition key; only a user task supplies a key.
                FlowElement node = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(),
                    task.getProcessInstanceId()).getFlowElement(task.getTaskDefinitionKey(), true);
                if (node instanceof UserTask) {
                    comment.setBizIdentifyKey(node.getBizIdentifyKey());
                }
            }
        }
        // Stored before the decision is recorded, so if storing throws, the instance's variables
        // stay as they were.
        super.insert(comment, fireCreateEvent);
        recordNodeDecision(comment, task);
    }

    /**
     * A task's decision is also kept on its process instance as the node's variables, which
     * conditions and participants name as proc.&lt;nodeId&gt;AuditNumber, Assignee, Comment and
     * ExecutionType (a decision without an execution type was made by hand). A later decision of
     * the node replaces them.
     */
    protected void recordNodeDecision(CommentEntity comment, TaskEntity task) {
        // Only decisions are copied. Records from createCancelComment have type cancel and are
        // skipped, as are records without a decision type, node or process instance.
        if (task == null || !"comment".equals(comment.getType()) || WfUtils.isEmpty(comment.getDecisionType())
            || WfUtils.isEmpty(comment.getActivityId()) || comment.getProcessInstanceId() == null) {
            return;
        }
        ExecutionEntity processInstance = getExecutionEntityManager().findById(comment.getProcessInstanceId());
        if (processInstance == null) {
            return;
        }
        // Example: for node UserTask1 and user 1001 this sets UserTask1AuditNumber to the result
        // number, UserTask1Assignee to "1001", UserTask1Comment to the current-locale message and
        // UserTask1ExecutionType to the stored type or BYHAND.
        String node = comment.getActivityId();
        processInstance.setVariable(node + "AuditNumber", comment.getResultNumber());
        processInstance.setVariable(node + "Assignee", comment.getUserId() == null ? null : String.valueOf(comment.getUserId()));
        processInstance.setVariable(node + "Comment", comment.getMessage());
        processInstance.setVariable(node + "ExecutionType",
            WfUtils.isEmpty(comment.getExecutionType()) ? VariableConstants.BYHAND : comment.getExecutionType());
    }

    @Override
    public List<CommentEntity> findCommentsByTaskId(Long taskId) {
        // Sorted on the time field, so the records come back in the order they were made.
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId)}, getSelectFields(), "time");
    }

    @Override
    public List<CommentEntity> findCommentsByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)},
            getSelectFields(), "time");
    }

    @Override
    public CommentEntity createCancelComment(TaskEntity task, Long userId, String terminalWay, Integer step,
        boolean display) {
        // Builds the record without storing it, so the caller must insert it; its type is cancel,
        // so insert sets no node variables for it.
        CommentEntity comment = create();
        comment.setTaskId(task.getId());
        comment.setProcessInstanceId(task.getProcessInstanceId());
        comment.setProcessDefinitionId(task.getProcessDefinitionId());
        comment.setExecutionId(task.getExecutionId());
        comment.setActivityId(task.getTaskDefinitionKey());
        // Only the current locale's name is kept, through the String overload.
        comment.setActivityName(task.getName() == null ? null : task.getName().getLocaleValue());
        comment.setBusinessKey(task.getBusinessKey());
        comment.setEntityNumber(task.getEntityNumber());
        comment.setUserId(userId);
        comment.setAssignee(WfUtils.findUserName(userId));
        comment.setType("cancel");
        comment.setHandleState("cancel");
        comment.setTerminalWay(terminalWay);
        // A missing step becomes 0, which batchInsertComment treats as not yet numbered.
        comment.setStep(step == null ? 0 : step);
        comment.setDisplay(display);
        comment.setTime(getClock().getCurrentTime());
        return comment;
    }

    @Override
    public void batchInsertComment(List<CommentEntity> comments, TaskEntity task, boolean calculateStep) {
        // Example: if the instance's highest step is 4 and the list's steps are 0, 7 and 0, they
        // become 5, 7 and 6. A record that already has a step keeps it and does not move the
        // counter. Without calculateStep every step stays as given.
        int step = calculateStep ? lastStep(task.getProcessInstanceId()) : 0;
        for (CommentEntity comment : comments) {
            if (calculateStep && comment.getStep() <= 0) {
                comment.setStep(++step);
            }
            // Each record is filled from the task that its own taskId names. The task passed here
            // only supplies the process instance for numbering, and no create event is fired.
            insert(comment, false);
        }
    }

    /** The highest step of the comments of the process instance so far. */
    protected int lastStep(Long processInstanceId) {
        // Loads only id and step; an instance without records yields 0.
        int step = 0;
        for (CommentEntity comment : findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=",
            processInstanceId)}, "id,step", null)) {
            step = Math.max(step, comment.getStep());
        }
        return step;
    }

    @Override
    public List<CommentEntity> findApprovalRecordByAuth(QFilter[] filters, String orderBy) {
        // Filters and order come entirely from the caller.
        return findByQueryFilters(filters, getSelectFields(), orderBy);
    }

    @Override
    public void deleteCommentsByTaskId(Long taskId) {
        deleteByFilters(new QFilter[] {new QFilter("taskId", "=", taskId)});
    }

    @Override
    public void deleteCommentsByProcessInstanceId(Long processInstanceId) {
        deleteByFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }

    @Override
    public int calculateStep(Long processInstanceId) {
        // One past the highest stored step, so the first record of an instance gets 1.
        return lastStep(processInstanceId) + 1;
    }
}
