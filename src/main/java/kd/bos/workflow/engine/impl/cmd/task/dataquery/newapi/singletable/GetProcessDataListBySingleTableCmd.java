package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.singletable;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.GetProcessDataForNewApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

/**
 * One page of a message-centre list read from the list's own table (participants, comments,
 * handle logs, executions or process history): the caller's fields, filters and order; the page
 * comes from the parameters "start" and "limit". The result holds the rows under "data".
 */
public class GetProcessDataListBySingleTableCmd extends GetProcessDataForNewApiCmd<Map<String, Object>> {
    private static final long serialVersionUID = 1L;

    public GetProcessDataListBySingleTableCmd(String queryType, MessageCenterParams messageCenterParams) {
        this.queryType = queryType;
        this.messageCenterParams = messageCenterParams;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        EntityQueryParams entityQueryParams = buildEntityQueryParams();
        buildQueryFields(entityQueryParams);
        if (entityQueryParams.getMainEntityQueryParams() != null) {
            dealOrderBySqlFields(queryType, entityQueryParams,
                    orderByConvertToString(queryType, messageCenterParams.getOrderByFields()));
        }
        DynamicObjectCollection rows = new GetProcessAndTaskDatasCmd(entityQueryParams).execute(commandContext);
        return buildQueryResult(rows);
    }

    /** The query of a list: user, main table, message-centre source, filters and page. */
    private EntityQueryParams buildEntityQueryParams() {
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(queryType);
        entityQueryParams.setUserId(messageCenterParams.getUserId());
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(queryType));
        entityQueryParams.setEndType("pc");
        entityQueryParams.setSource("messageCenter");
        buildQFilters(entityQueryParams);
        entityQueryParams.setStart(intParam(messageCenterParams, "start", 0));
        entityQueryParams.setLimit(intParam(messageCenterParams, "limit", 20));
        return entityQueryParams;
    }

    /** An int parameter of the list (start, limit); the default when it is not given. */
    public static int intParam(MessageCenterParams params, String key, int defaultValue) {
        Object value = params.getParams() == null ? null : params.getParams().get(key);
        return value == null ? defaultValue : Integer.parseInt(value.toString());
    }
}
