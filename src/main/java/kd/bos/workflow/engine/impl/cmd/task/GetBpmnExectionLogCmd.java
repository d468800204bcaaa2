/*
 * Asks the conversion entity manager for the records of one process instance, sorted by createdate
 * ascending, and narrows them to one activity id when one is given.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;

/**
 * The bill conversion records of a business flow instance, of one node when it is given.
 */
public class GetBpmnExectionLogCmd implements Command<List<ExeConversionEntity>> {
    private final Long processInstanceId;
    private final String nodeId;

    public GetBpmnExectionLogCmd(Long processInstanceId, String nodeId) {
        this.processInstanceId = processInstanceId;
        this.nodeId = nodeId;
    }

    @Override
    public List<ExeConversionEntity> execute(CommandContext commandContext) {
        QFilter filter = new QFilter("processinstanceid", "=", processInstanceId);
        // A node id that WfUtils.isNotEmpty rejects leaves only the process instance filter, so
        // records of every node come back.
        if (WfUtils.isNotEmpty(nodeId)) {
            filter.and(new QFilter("activityid", "=", nodeId));
        }
        return commandContext.getExeConversionEntityManager().findByQueryFilters(new QFilter[] {filter}, null,
                "createdate");
    }
}
