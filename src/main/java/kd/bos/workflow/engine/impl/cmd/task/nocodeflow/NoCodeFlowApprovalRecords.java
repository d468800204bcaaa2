/*
 * Reads the wf_detaillog rows of one bill through QueryServiceHelper with a fixed field list,
 * sorted by createdate ascending. The entity number narrows the match only when it is given.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The approval record of a no-code flow bill read from its detail log: every step (node, kind,
 * channel, time) in time order.
 */
public class NoCodeFlowApprovalRecords implements Command<DynamicObjectCollection> {
    private final String businessKey;
    private final String entityNumber;

    public NoCodeFlowApprovalRecords(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        QFilter filter = new QFilter("businesskey", "=", businessKey);
        // With a null entity number, rows of the business key under any entity are returned.
        if (entityNumber != null) {
            filter.and(new QFilter("entitynumber", "=", entityNumber));
        }
        return QueryServiceHelper.query("wf_detaillog",
                "id,procinstid,procdefid,activityid,activityname,type,channel,createdate", new QFilter[] {filter},
                "createdate");
    }
}
