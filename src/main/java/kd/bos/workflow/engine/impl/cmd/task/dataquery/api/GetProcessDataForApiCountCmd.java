package kd.bos.workflow.engine.impl.cmd.task.dataquery.api;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant.GetProcessAssistantDataCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The number of rows of a process or task list for the API, with the same filters as
 * GetProcessDataForApiListCmd.
 */
public class GetProcessDataForApiCountCmd extends GetProcessAssistantDataCmd<Long> {
    private static final long serialVersionUID = 1L;
    private final ProcessDataEntityQueryParams queryParams;

    public GetProcessDataForApiCountCmd(ProcessDataEntityQueryParams queryParams) {
        super(queryParams);
        this.queryParams = queryParams;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(queryParams.getQueryType());
        entityQueryParams.setUserId(queryParams.getUserId());
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(queryParams.getQueryType()));
        entityQueryParams.setEndType(queryParams.getEndType());
        entityQueryParams.setSource("api");
        buildQFilters(entityQueryParams);
        // the list's further filters too (the caller's ready filters), so the count is the list's
        new GetProcessDataForApiListCmd(queryParams).addFilters(entityQueryParams);
        Object count = new GetProcessAndTaskDatasCountCmd(entityQueryParams).execute(commandContext);
        return count == null ? 0L : ((Number) count).longValue();
    }
}
