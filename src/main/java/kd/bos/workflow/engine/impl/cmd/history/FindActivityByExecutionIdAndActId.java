/*
 * Looks up one historic activity instance for a given execution id and activity id through the
 * historic activity manager.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * 执行实例在节点上最近一次的历史活动。
 */
public class FindActivityByExecutionIdAndActId implements Command<HistoricActivityInstanceEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long executionId;
    private String activityId;

    public FindActivityByExecutionIdAndActId(Long executionId, String activityId) {
        this.executionId = executionId;
        this.activityId = activityId;
    }

    @Override
    public HistoricActivityInstanceEntity execute(CommandContext commandContext) {
        // Sorting by createdate descending makes findOneByCondition return the newest entry when
        // the execution reached the same activity more than once. A null executionId or activityId
        // goes into its filter as is.
        return commandContext.getHistoricActivityInstanceEntityManager().findOneByCondition(new QFilter[] {
            new QFilter("executionid", "=", executionId), new QFilter("activityid", "=", activityId) }, null,
            "createdate desc");
    }
}
