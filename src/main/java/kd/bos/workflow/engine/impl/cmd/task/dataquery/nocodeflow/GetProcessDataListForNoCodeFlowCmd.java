/*
 * Narrows the API list query of the parent command by one condition. Once the parent's filters are
 * in place, the main entity's filters gain processtype = NoCodeFlow, so only rows of no-code flow
 * processes are listed.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.nocodeflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.api.GetProcessDataForApiListCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.MainEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * One page of a process or task list of no-code flow processes only, for the API.
 */
public class GetProcessDataListForNoCodeFlowCmd extends GetProcessDataForApiListCmd {
    private static final long serialVersionUID = 1L;

    public GetProcessDataListForNoCodeFlowCmd(ProcessDataEntityQueryParams queryParams) {
        super(queryParams);
    }

    @Override
    protected void addFilters(EntityQueryParams entityQueryParams) {
        super.addFilters(entityQueryParams);
        MainEntityQueryParams main = entityQueryParams.getMainEntityQueryParams();
        // With no main entity there is nothing to narrow, and the query keeps only the parent's
        // filters.
        if (main == null) {
            return;
        }
        // A new list is built from the current filters, or an empty one when there are none, so
        // the list that getQFilter returned is not modified in place.
        List<QFilter> filters = main.getQFilter() == null ? new ArrayList<>() : new ArrayList<>(main.getQFilter());
        filters.add(new QFilter("processtype", "=", ModelType.NoCodeFlow.name()));
        main.setQFilter(filters);
    }
}
