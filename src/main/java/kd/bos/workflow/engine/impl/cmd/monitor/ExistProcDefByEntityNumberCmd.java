/*
 * Answers whether process definitions exist for one entity number by delegating to
 * ProcessDefinitionUtil. It keeps only the entity number and does not use the command context it
 * is run with.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 单据实体是否有流程定义。
 */
public class ExistProcDefByEntityNumberCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Passed through unchanged; nothing here checks it for null or blank.
     */
    private String entityNumber;

    public ExistProcDefByEntityNumberCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        return ProcessDefinitionUtil.existProcessDefinitionByEntityNumber(entityNumber);
    }
}
