/*
 * Lists the historic activity instances of a process instance, either all of them or only those of
 * one activity, by choosing between two manager finders.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * 流程实例的历史活动（可限定节点）。
 */
public class GetHistoricActivityInstanceCmd implements Command<List<HistoricActivityInstanceEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private String activityId;

    /**
     * Equivalent to passing a null activityId, which selects every activity of the instance.
     */
    public GetHistoricActivityInstanceCmd(Long processInstanceId) {
        this(processInstanceId, null);
    }

    public GetHistoricActivityInstanceCmd(Long processInstanceId, String activityId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
    }

    @Override
    public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
        // An activityId for which WfUtils.isEmpty holds uses findByProcessInstanceId; any other
        // value uses findByActivityId with both keys.
        return WfUtils.isEmpty(activityId)
            ? commandContext.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(processInstanceId)
            : commandContext.getHistoricActivityInstanceEntityManager().findByActivityId(processInstanceId, activityId);
    }
}
