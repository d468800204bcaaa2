/*
 * Answers whether a process instance still has execution rows.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程实例是否仍在运行。
 */
public class CheckProcessInstanceIsInProcessCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    public CheckProcessInstanceIsInProcessCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    /**
     * A null id returns false without touching the database. Otherwise the result is true when at
     * least one wf_execution row carries this process instance id, which also covers an instance
     * with several executions.
     */
    @Override
    public Boolean execute(CommandContext commandContext) {
        return processInstanceId != null && QueryServiceHelper.exists("wf_execution",
            new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) });
    }
}
