/*
 * Lists the ids of the process definitions whose entrabill field equals the entity number. It
 * reuses the shared query helper of GetProcDefIdsByModelIdCmd, so both commands read definitions
 * the same way.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 单据实体的全部流程定义主键。
 */
public class GetProcDefIdsByEntityNumberCmd implements Command<List<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;

    public GetProcDefIdsByEntityNumberCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        return GetProcDefIdsByModelIdCmd.ids(commandContext, new QFilter("entrabill", "=", entityNumber));
    }
}
