package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * For each next node of an open task (on approval): the users calculated for it ("users") and the
 * users one may choose from ("scope", the same calculated users). "client" (pc or mobile) is kept
 * as the end of the prediction; the workflow service passes a decision number there, which the
 * prediction follows when the node has it.
 */
public class GetNextUseableUserAndScopeCmd implements Command<Map<String, Map<String, List<Long>>>> {
    private final Long taskId;
    private final String client;

    public GetNextUseableUserAndScopeCmd(Long taskId, String client) {
        this.taskId = taskId;
        this.client = client;
    }

    @Override
    public Map<String, Map<String, List<Long>>> execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        Map<String, Object> variables = new HashMap<>(4);
        variables.put("auditType", "approve");
        variables.put("endType", client);
        // the service passes the decision number: the prediction follows that decision (else the approving one)
        variables.put("auditNumber", client);
        Map<String, Map<String, List<Long>>> result = new LinkedHashMap<>();
        for (Map<String, Object> node : new GetNextUseableUserTaskNodeCmd(task.getBusinessKey(), task, variables)
                .execute(commandContext)) {
            if (!(node.get("nextNode") instanceof FlowElement)) {
                continue;
            }
            List<Long> users = new ArrayList<>();
            if (node.get("users") instanceof Iterable) {
                for (Object user : (Iterable<?>) node.get("users")) {
                    if (user instanceof DynamicObject) {
                        users.add(((DynamicObject) user).getLong("id"));
                    }
                }
            }
            Map<String, List<Long>> item = new HashMap<>(2);
            item.put("users", users);
            item.put("scope", new ArrayList<>(users));
            result.put(((FlowElement) node.get("nextNode")).getId(), item);
        }
        return result;
    }
}
