/*
 * Builds the query filters for process-assistant data lists, choosing them by the query type held
 * in a ProcessDataEntityQueryParams: toHandle, handled, toApply and applyed, plus "New" variants
 * of the last two. Each known type collects fresh QFilter objects and calls the inherited
 * dealQfilter. It then adds the filters already on the main entity and writes the combined list
 * back, so earlier filters are kept rather than lost. The "New" variants add their own conditions
 * and then fall through into the plain case's code.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.ProcessDataCollectorCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessAssistantDataCmd<T> extends ProcessDataCollectorCmd<T> {

    private static final long serialVersionUID = 7689957569521600593L;
    /**
     * Holds the query type and the optional sqlFilterMap that buildQFilters reads. It must be set
     * through the one-argument constructor before buildQFilters runs, because the switch
     * dereferences it and a null query type would also throw.
     */
    ProcessDataEntityQueryParams processDataEntityQueryParams;

    protected GetProcessAssistantDataCmd() {
    }

    protected GetProcessAssistantDataCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        this.processDataEntityQueryParams = processDataEntityQueryParams;
    }

    @Override
    public T execute(CommandContext commandContext) {
        return null;
    }

    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {

    }

    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {

    }

    /**
     * Starts from an empty list. For a known query type it replaces the main entity's filter list
     * with that list plus whatever filters the main entity already had. An unknown query type
     * leaves the main entity's filters untouched.
     */
    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        List<QFilter> qFilterList = new ArrayList<>();

        switch (processDataEntityQueryParams.getQueryType()) {
            case "toHandle":
                // Excludes UserTask rows only when withoutUserTask parses as true
                // (Boolean.parseBoolean ignores case). Any other non-empty value, such as "yes",
                // adds nothing.
                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("withoutUserTask")) && Boolean.parseBoolean(processDataEntityQueryParams.getSqlFilterMap().get("withoutUserTask"))) {
                    qFilterList.add(new QFilter("category", "!=", "UserTask"));
                }

                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("priorityFilter"))) {
                    // A comma-separated list of numbers becomes an in filter, e.g. "1,3" gives
                    // priority in [1, 3]. Entries are not trimmed, so "1, 3" makes Long.parseLong
                    // throw NumberFormatException.
                    String[] priorityFilter = processDataEntityQueryParams.getSqlFilterMap().get("priorityFilter").split(",");
                    List<Long> list = new ArrayList<>(priorityFilter.length);
                    for (int i = 0; i < priorityFilter.length; i++) {
                        list.add(Long.parseLong(priorityFilter[i]));
                    }
                    qFilterList.add(new QFilter("priority", "in", list));
                }

                // Runs before the main entity's filters are read below, so the merge sees those
                // filters as they stand after this call.
                this.dealQfilter(entityQueryParams,processDataEntityQueryParams);
                // Filters carried on the params object itself are merged in this branch only; the
                // other branches use the main entity's filters alone.
                if (processDataEntityQueryParams.getqFilters() != null && processDataEntityQueryParams.getqFilters().size() > 0) {
                    qFilterList.addAll(processDataEntityQueryParams.getqFilters());
                }

                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }
                //协办待办中，
                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter"))) {
                    // Wraps the search text in % for a contains match against currentsubject, e.g.
                    // "abc" becomes "%abc%".
                    qFilterList.add(new QFilter("currentsubject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter") + "%"));
                }

                // Overwrites the main entity's filter list. Earlier filters survive only because
                // they were copied into qFilterList above.
                entityQueryParams.getMainEntityQueryParams().setQFilter(qFilterList);
                break;
            case "handled":
                // The lists returned by getType and getExecutionTypeByProcessAssistant are
                // appended to, so they must be mutable. The added "cancel" type and single-space
                // execution type widen the two in lists.
                List<String> type = getType();
                type.add("cancel");
                List<String> executionType = getExecutionTypeByProcessAssistant();
                executionType.add(" ");
                // The three conditions are chained with and into one QFilter, so a handled row
                // must belong to the querying user and match both in lists.
                qFilterList.add(
                        new QFilter("userid", "=", entityQueryParams.getUserId())
                                .and(new QFilter("type", "in", type))
                                .and(new QFilter("executiontype", "in", executionType))
                );

                this.dealQfilter(entityQueryParams,processDataEntityQueryParams);

                //协办发起的已办中，
                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter"))) {
                    // Same contains match on currentsubject as the to-do branch.
                    qFilterList.add(new QFilter("currentsubject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter") + "%"));
                }

                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }

                entityQueryParams.getMainEntityQueryParams().setQFilter(qFilterList);
                break;
            case "toApplyNew":
                // There is no break, so after adding active = 1 control falls through into
                // toApply: toApplyNew is toApply plus this condition.
                qFilterList.add(new QFilter("active", "=", "1"));
                // 继续执行 toApply 的过滤
            case "toApply":
                this.dealQfilter(entityQueryParams,processDataEntityQueryParams);
                //协办我发起的流程，
                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter"))) {
                    // Started-process lists match the search text against subject rather than
                    // currentsubject.
                    qFilterList.add(new QFilter("subject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter") + "%"));
                }
                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }

                entityQueryParams.getMainEntityQueryParams().setQFilter(qFilterList);
                break;
            case "applyedNew":
                // Falls through into applyed after adding active = 0 and endtype != "20", so
                // applyedNew is applyed plus these two conditions.
                qFilterList.add(new QFilter("active", "=", "0"));
                qFilterList.add(new QFilter("endtype", "!=", "20"));
                // 继续执行 applyed 的过滤
            case "applyed":
                this.dealQfilter(entityQueryParams,processDataEntityQueryParams);

                //协办我发起的流程，
                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter"))) {
                    qFilterList.add(new QFilter("subject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter") + "%"));
                }
                if(processDataEntityQueryParams.getSqlFilterMap()!=null&&WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("entityName"))){
                    // Prefix match only, e.g. entityName "abc" gives entrabillname like "abc%".
                    qFilterList.add(new QFilter("entrabillname", "like", processDataEntityQueryParams.getSqlFilterMap().get("entityName") + "%"));
                }

                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }

                entityQueryParams.getMainEntityQueryParams().setQFilter(qFilterList);
                break;
            default:
                break;
        }
    }

}
