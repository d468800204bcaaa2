/*
 * Reuses the whole list query of ProcessGetAssistantApplyedTasksCmd and swaps only its process
 * type condition.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.util.List;

import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessGetAssistantApplyedTasksCmd;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * The finished no-code flow processes a user started, for the mobile process assistant.
 */
public class NoCodeFlowProcessGetAssistantApplyedTasksCmd extends ProcessGetAssistantApplyedTasksCmd {

    public NoCodeFlowProcessGetAssistantApplyedTasksCmd(Long userId, Integer start, Integer limit, String starterFilter,
            String name, String entityNumberFilter, String beginDate, String endDate, String detailContent) {
        super(userId, start, limit, starterFilter, name, entityNumberFilter, beginDate, endDate, detailContent);
    }

    /**
     * The parent's addFilter is not called, so its "!=" condition is replaced by "=". The clause
     * keeps the leading "and" and the trailing space that the parent's SQL needs.
     */
    @Override
    protected void addFilter(StringBuilder sql, List<Object> params) {
        sql.append("and a.fprocesstype = ? ");
        params.add(ModelType.NoCodeFlow.name());
    }
}
