/*
 * Describes what can be checked at the node where an execution currently stands. It loads the
 * execution, resolves the BPMN model from the execution's definition id and the process instance
 * id, and picks the flow element of the current activity. It returns one "node" entry carrying the
 * element type and, for a user task, a second "decision" entry listing the decision option
 * numbers. A missing execution, activity, model or element gives an empty list rather than an
 * error.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ValidateModel;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 执行实例当前节点待校验的内容：节点本身（node），人工节点另有决策项（decision）。
 */
public class GetBeValidatedModelsCmd implements Command<List<ValidateModel>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procInstId;
    private Long executionId;

    public GetBeValidatedModelsCmd(Long procInstId, Long executionId) {
        this.procInstId = procInstId;
        this.executionId = executionId;
    }

    @Override
    public List<ValidateModel> execute(CommandContext commandContext) {
        List<ValidateModel> models = new ArrayList<>();
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
        if (execution == null || execution.getActivityId() == null) {
            // An empty list, not null, so callers can iterate the result without a check.
            return models;
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), procInstId);
        FlowElement element = bpmnModel == null ? null : bpmnModel.getFlowElement(execution.getActivityId());
        if (element == null) {
            return models;
        }
        // Both entries share this one LocaleString built from the element's name.
        LocaleString name = new LocaleString();
        name.setLocaleValue(element.getName());
        models.add(model(element.getId(), name, "node", element.getType()));
        if (element instanceof UserTask) {
            // Option numbers are joined with commas in option order, e.g. options numbered A and B
            // give "A,B"; a user task without options gives an empty string.
            String decisions = ((UserTask) element).getDecisionOptions().stream().map(DecisionOption::getNumber)
                .collect(Collectors.joining(","));
            models.add(model(element.getId(), name, "decision", decisions));
        }
        return models;
    }

    /**
     * The content is stored as given, so a "node" entry holds the element type while a "decision"
     * entry holds the joined option numbers.
     */
    private static ValidateModel model(String activityId, LocaleString name, String type, String content) {
        ValidateModel m = new ValidateModel();
        m.setActivityId(activityId);
        m.setActivityName(name);
        m.setValidateType(type);
        m.setValidateContent(content);
        return m;
    }
}
