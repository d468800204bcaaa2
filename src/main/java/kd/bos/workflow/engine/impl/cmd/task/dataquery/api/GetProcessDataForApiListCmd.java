/*
 * Assembles one page's EntityQueryParams. buildQFilters adds the type's filters, addFilters the
 * caller's QFilters, and start and limit set the page. The select list comes from selectFields and
 * the order from dealOrderBySqlFields, after which GetProcessAndTaskDatasCmd runs the query.
 * selectFields and addFilters are protected hooks a subclass may replace. Fields and order are set
 * only when a main entity exists for the query type.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.MainEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant.GetProcessAssistantDataCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page of a process or task list (toHandle, handled, toApply, applyed, ...) for the API: the
 * list's standard fields, the caller's named filters (time, entities, subject, priority) and
 * order, for the caller's end.
 */
public class GetProcessDataForApiListCmd extends GetProcessAssistantDataCmd<DynamicObjectCollection> {
    private static final long serialVersionUID = 1L;
    /**
     * Protected so the overridable hooks in subclasses can read the caller's parameters.
     */
    protected final ProcessDataEntityQueryParams queryParams;

    public GetProcessDataForApiListCmd(ProcessDataEntityQueryParams queryParams) {
        super(queryParams);
        this.queryParams = queryParams;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        String queryType = queryParams.getQueryType();
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(queryType);
        entityQueryParams.setUserId(queryParams.getUserId());
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(queryType));
        entityQueryParams.setEndType(queryParams.getEndType());
        entityQueryParams.setSource("api");
        buildQFilters(entityQueryParams);
        // addFilters copies whatever filters the main entity holds at this moment and appends the
        // caller's, so it has to run after buildQFilters has put the type's filters there.
        addFilters(entityQueryParams);
        entityQueryParams.setStart(queryParams.getStart());
        entityQueryParams.setLimit(queryParams.getLimit());
        MainEntityQueryParams main = entityQueryParams.getMainEntityQueryParams();
        // With no main entity for the query type, the query runs with no select list or order set
        // here.
        if (main != null) {
            main.setQueryALLFields(String.join(",", selectFields(queryType)));
            dealOrderBySqlFields(queryType, entityQueryParams, queryParams.getOrderBy());
        }
        return new GetProcessAndTaskDatasCmd(entityQueryParams).execute(commandContext);
    }

    /** The list's fields, each read from its column on the main entity (e.g. "entrabillname entrabillnameshow"). */
    protected List<String> selectFields(String queryType) {
        Map<String, String> mapping = getFilterFieldsMapping(queryType);
        List<String> fields = new ArrayList<>();
        // Each field in the type's filter list is selected. A field mapped to a differently named
        // column becomes "column field", so the row still carries the list's own field name; e.g.
        // field "x" mapped to "y" gives "y x". An unmapped or same-named field is selected as is.
        for (String field : queryFilterFields(queryType)) {
            String column = mapping.get(field);
            fields.add(column == null || column.equals(field) ? field : column + " " + field);
        }
        return fields;
    }

    /** Further filters on the main entity; here the caller's ready filters. */
    protected void addFilters(EntityQueryParams entityQueryParams) {
        MainEntityQueryParams main = entityQueryParams.getMainEntityQueryParams();
        // Caller filters are skipped for "toHandle" and when the list is null or empty.
        if (main == null || queryParams.getqFilters() == null || queryParams.getqFilters().isEmpty()
                || "toHandle".equals(queryParams.getQueryType())) {
            return;
        }
        // The existing list is copied before appending, so the list object the main entity held is
        // not changed by addAll; the new list is then set back.
        List<QFilter> filters = main.getQFilter() == null ? new ArrayList<>() : new ArrayList<>(main.getQFilter());
        filters.addAll(queryParams.getqFilters());
        main.setQFilter(filters);
    }
}
