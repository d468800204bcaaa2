/*
 * Counts the wf_hiprocinst rows that match NoCodeFlowGetProcessInstanceInfo.filters, so the count
 * matches the pages it returns.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The number of process instances of a no-code flow (by its process code).
 */
public class NoCodeFlowGetProcessInstanceCount implements Command<Long> {
    private final String processNumber;

    public NoCodeFlowGetProcessInstanceCount(String processNumber) {
        this.processNumber = processNumber;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // Every matching id row is loaded and counted in memory; the cast widens the int size to
        // long.
        return (long) QueryServiceHelper.query("wf_hiprocinst", "id",
                NoCodeFlowGetProcessInstanceInfo.filters(processNumber)).size();
    }
}
