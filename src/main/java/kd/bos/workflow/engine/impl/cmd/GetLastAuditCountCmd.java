/*
 * Counts the approval comments left at one node of a process instance.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 节点在流程实例中已审批的次数；给定决策类型时只计该类型。
 */
public class GetLastAuditCountCmd implements Command<Integer>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private String activityId;
    private String decisionType;

    public GetLastAuditCountCmd(Long processInstanceId, String activityId, String decisionType) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
        this.decisionType = decisionType;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        // The instance and node filters always apply. A third filter on decision type is added
        // only when decisionType is not empty, so a null or empty type counts every decision.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("processinstanceid", "=", processInstanceId));
        filters.add(new QFilter("activityid", "=", activityId));
        if (WfUtils.isNotEmpty(decisionType)) {
            filters.add(new QFilter("decisiontype", "=", decisionType));
        }
        // The long count is narrowed to int, which is exact for counts up to 2147483647.
        return (int) commandContext.getCommentEntityManager().countByFilter("id", filters.toArray(new QFilter[0]), true);
    }
}
