/*
 * Counts message-center tasks or processes for one user and one query type. execute copies the
 * query type and user into a fresh EntityQueryParams, attaches the main entity settings, defaults
 * the end type to "pc" and tags the source as "messageCenter". buildQFilters then rewrites the
 * main entity filter list, and GetProcessAndTaskDatasCountCmd runs the count. The inherited
 * processDataEntityQueryParams, filled by the constructor, is the single input that both steps
 * read.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 消息中心待办和已办统计查询并执行的命令.
 * 
 * @descioption kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter.GetMessageCenterDataCountCmd
 *
 */
public class GetMessageCenterDataCountCmd extends GetProcessDataForMessageCenteCmd<Long> {

    /**
     * Fills the inherited fields that execute and buildQFilters read, so an instance is ready to
     * run as soon as it is built.
     */
    public GetMessageCenterDataCountCmd(String schemeName, ProcessDataEntityQueryParams processDataEntityQueryParams) {
        this.schemeName = schemeName;
        this.processDataEntityQueryParams = processDataEntityQueryParams;
    }

    /**
     * The main entity settings must be attached before buildQFilters, which reads their filter
     * list and then replaces it; the Long result is whatever the count command returns.
     */
    @Override
    public Long execute(CommandContext commandContext) {
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
        entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
        // 设置主实体查询参数
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));
        // A null or empty end type falls back to "pc"; any other value is passed through
        // unchanged.
        String endType = WfUtils.isNotEmpty(processDataEntityQueryParams.getEndType()) ? processDataEntityQueryParams.getEndType() : "pc";
        entityQueryParams.setEndType(endType);
        entityQueryParams.setSource("messageCenter");
        // 设置查询表查询参数
        buildQFilters(entityQueryParams);
        return new GetProcessAndTaskDatasCountCmd(entityQueryParams).execute(commandContext);
    }

    /**
     * 待办已办查询条件过滤.
     * 
     * @param entityQueryParams
     *            数据查询参数
     */
    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        // With no SQL filter map, or an empty one, the parent's per-type filter building runs
        // instead and nothing below is reached.
        Map<String, String> sqlFilterMap = processDataEntityQueryParams.getSqlFilterMap();
        if (sqlFilterMap == null || sqlFilterMap.isEmpty()) {
            super.buildQFilters(entityQueryParams);
            return;
        }
        // queryType must be non-null here, since a switch on a null String throws
        // NullPointerException.
        String queryType = processDataEntityQueryParams.getQueryType();
        List<QFilter> qFilterList = new ArrayList<QFilter>();
        // dealQfilter runs before the switch, so each branch copies the main entity filters as
        // they stand after that call.
        dealQfilter(entityQueryParams, processDataEntityQueryParams);

        switch (queryType) {
            case "toHandle":
                // 优先级
                if (WfUtils.isNotEmpty(sqlFilterMap.get("priorityFilter"))) {
                    // Priorities are a comma-separated list of integers, e.g. "1,3" gives priority
                    // in [1, 3]; a part that is not a plain integer, such as " 3" with a leading
                    // space, makes Long.parseLong throw NumberFormatException.
                    String[] priorityFilter = sqlFilterMap.get("priorityFilter").split(",");
                    List<Long> list = new ArrayList<Long>(priorityFilter.length);
                    for (String p : priorityFilter) {
                        list.add(Long.parseLong(p));
                    }
                    qFilterList.add(new QFilter("priority", "in", list));
                }

                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }

                // 单据标题
                if (WfUtils.isNotEmpty(sqlFilterMap.get("starterOrSubjectFilter"))) {
                    // The text is wrapped in wildcards on both sides, so "abc" matches any current
                    // subject that contains abc.
                    qFilterList.add(new QFilter("currentsubject", "like", "%" + sqlFilterMap.get("starterOrSubjectFilter") + "%"));
                }
                break;
            case "handled":
                // Done tasks are limited to this user, to the types from getType plus "cancel",
                // and to the execution types from getExecutionTypeByProcessAssistant plus a single
                // space; the three conditions are joined with AND into one filter.
                List<Object> type = getType();
                type.add("cancel");
                List<Object> executionType = getExecutionTypeByProcessAssistant();
                executionType.add(" ");
                qFilterList.add(new QFilter("userid", "=", entityQueryParams.getUserId())
                    .and(new QFilter("type", "in", type))
                    .and(new QFilter("executiontype", "in", executionType)));

                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }

                // 单据标题
                if (WfUtils.isNotEmpty(sqlFilterMap.get("starterOrSubjectFilter"))) {
                    qFilterList.add(new QFilter("currentsubject", "like", "%" + sqlFilterMap.get("starterOrSubjectFilter") + "%"));
                }
                break;
            case "toApplyNew":
                // Open processes are selected by active = "1"; the finished-process branch below
                // uses "0".
                qFilterList.add(new QFilter("active", "=", "1"));

                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }

                // 业务主题
                if (WfUtils.isNotEmpty(sqlFilterMap.get("starterOrSubjectFilter"))) {
                    // Process queries match on subject rather than on currentsubject.
                    qFilterList.add(new QFilter("subject", "like", "%" + sqlFilterMap.get("starterOrSubjectFilter") + "%"));
                }
                break;
            case "applyedNew":
                qFilterList.add(new QFilter("active", "=", "0"));

                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }

                // 业务主题
                if (WfUtils.isNotEmpty(sqlFilterMap.get("starterOrSubjectFilter"))) {
                    qFilterList.add(new QFilter("subject", "like", "%" + sqlFilterMap.get("starterOrSubjectFilter") + "%"));
                }

                // 单据类型
                if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
                    // Only a trailing wildcard is added, so the entity name must match the start
                    // of entrabillname.
                    qFilterList.add(new QFilter("entrabillname", "like", sqlFilterMap.get("entityName") + "%"));
                }
                break;
            default:
                // Unlisted query types keep only the main entity filters.
                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }
                break;
        }

        // The assembled list replaces the main entity filter list, with any filters built in a
        // branch placed ahead of the copied ones.
        entityQueryParams.getMainEntityQueryParams().setQFilter(qFilterList);
    }

}
