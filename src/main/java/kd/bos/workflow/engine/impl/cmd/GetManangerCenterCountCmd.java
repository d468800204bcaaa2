/*
 * Counts the process definitions that match the management center's filters.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 管理中心：满足条件的流程定义数。
 */
public class GetManangerCenterCountCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private QFilter[] filters;

    public GetManangerCenterCountCmd(QFilter[] filters) {
        this.filters = filters;
    }

    /**
     * The filters go unchanged to countByFilter on the id column, so all narrowing is up to the
     * caller.
     */
    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getProcessDefinitionEntityManager().countByFilter("id", filters, true);
    }
}
