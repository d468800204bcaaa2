/*
 * Counts process assistant entries by building a new EntityQueryParams from the request, letting
 * the inherited buildQFilters fill its main entity filters, and handing it to
 * GetProcessAndTaskDatasCountCmd.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessAssistantDataCountCmd extends GetProcessAssistantDataCmd<Integer> {

    public GetProcessAssistantDataCountCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        super(processDataEntityQueryParams);
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
        entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
        // The main entity parameters must exist before buildQFilters runs, since each query type
        // reads and replaces their QFilter list.
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));
        entityQueryParams.setEndType(processDataEntityQueryParams.getEndType());

        this.buildQFilters(entityQueryParams);

        return new GetProcessAndTaskDatasCountCmd(entityQueryParams).execute(commandContext).intValue();

    }

    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        // Delegates unchanged to the parent's type-specific filter building.
        super.buildQFilters(entityQueryParams);
    }
}
