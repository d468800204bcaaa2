/*
 * Counts enabled process definitions, either overall or for one process type, by delegating to the
 * process definition manager.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 启用的流程数，可限定流程类型。
 */
public class GetEnableProcessCountCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String type;

    /**
     * A command built without a type counts across all types, because a null type takes the
     * getEnableProcessCount branch.
     */
    public GetEnableProcessCountCmd() {
    }

    public GetEnableProcessCountCmd(String type) {
        this.type = type;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return WfUtils.isEmpty(type) ? commandContext.getProcessDefinitionEntityManager().getEnableProcessCount()
            : commandContext.getProcessDefinitionEntityManager().getEnableProcessCountByType(type);
    }
}
