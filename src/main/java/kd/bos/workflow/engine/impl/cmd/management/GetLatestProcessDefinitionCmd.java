/*
 * Returns the latest-version process definition for a process key, as found by the process
 * definition manager in the caller's command context; the key is passed through unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 流程编码的最新版本流程定义。
 */
public class GetLatestProcessDefinitionCmd implements Command<ProcessDefinitionEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private String key;

    public GetLatestProcessDefinitionCmd(String key) {
        this.key = key;
    }

    @Override
    public ProcessDefinitionEntity execute(CommandContext commandContext) {
        return commandContext.getProcessDefinitionEntityManager().findLatestProcessDefinitionByKey(key);
    }
}
