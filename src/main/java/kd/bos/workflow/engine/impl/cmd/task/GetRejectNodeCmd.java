package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The nodes an open task may be rejected to with a decision option, as the model names them
 * (all reject options when no number is given).
 */
public class GetRejectNodeCmd implements Command<List<WFRejectNodesModel>> {
    private final Long taskId;
    private final String decisionOptionNumber;

    public GetRejectNodeCmd(Long taskId, String decisionOptionNumber) {
        this.taskId = taskId;
        this.decisionOptionNumber = decisionOptionNumber;
    }

    @Override
    public List<WFRejectNodesModel> execute(CommandContext commandContext) {
        List<WFRejectNodesModel> result = new ArrayList<>();
        for (WFDecisionOption option : new GetApprovalDecisionOptionsCmd(taskId).execute(commandContext)) {
            if (decisionOptionNumber == null || decisionOptionNumber.equalsIgnoreCase(option.getNumber())) {
                result.addAll(option.getRejectOptions());
            }
        }
        return result;
    }
}
