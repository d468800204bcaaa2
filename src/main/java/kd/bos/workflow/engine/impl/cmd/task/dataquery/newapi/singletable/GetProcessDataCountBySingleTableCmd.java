/*
 * Builds the same query as the single-table list command (type, user, main entity, "pc" end,
 * "messageCenter" source, caller filters) but sets no fields, order or page. It then hands the
 * query to GetProcessAndTaskDatasCountCmd, so the count follows the same filters as a list built
 * from the same parameters.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.singletable;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.GetProcessDataForNewApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

/**
 * The number of rows of a message-centre list read from the list's own table, with the caller's
 * filters.
 */
public class GetProcessDataCountBySingleTableCmd extends GetProcessDataForNewApiCmd<Long> {
    private static final long serialVersionUID = 1L;

    public GetProcessDataCountBySingleTableCmd(MessageCenterParams messageCenterParams, String queryType) {
        this.queryType = queryType;
        this.messageCenterParams = messageCenterParams;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(queryType);
        entityQueryParams.setUserId(messageCenterParams.getUserId());
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(queryType));
        entityQueryParams.setEndType("pc");
        entityQueryParams.setSource("messageCenter");
        buildQFilters(entityQueryParams);
        Long count = new GetProcessAndTaskDatasCountCmd(entityQueryParams).execute(commandContext);
        // A null count from the count command becomes 0, so callers always get a number.
        return count == null ? 0L : count;
    }
}
