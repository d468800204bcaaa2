/*
 * Checks whether any task center rule matches the caller's filters.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 是否存在满足条件的任务中心规则。
 */
public class ExistTaskCenterRuleEntityCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    private kd.bos.orm.query.QFilter[] filters;

    public ExistTaskCenterRuleEntityCmd(kd.bos.orm.query.QFilter[] filters) {
        this.filters = filters;
    }

    /**
     * The filter array goes unchanged to the entity manager's exist method, so an empty or null
     * array behaves however that method treats it.
     */
    @Override
    public Boolean execute(CommandContext commandContext) {
        return commandContext.getTaskCenterRuleEntityManager().exist(filters);
    }
}
