/*
 * Builds the main entity filters for message-center queries of tasks and processes. buildQFilters
 * dispatches on the query type held in processDataEntityQueryParams. Done tasks get a user, type
 * and execution-type filter, and to-do and to-apply queries get bill type and entity number
 * filters. Transfer and delegate variants only run dealQFilterByQueryType on the caller's filters.
 * For every to-do variant, dealGroupNumber first edits the caller's group filters in place.
 * execute returns null here, so a subclass such as the count command supplies the result.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.ProcessDataCollectorCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 消息中心查询流程和任务数据.
 * 
 * @descioption kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter.GetProcessDataForMessageCenteCmd
 *
 * @param <T>
 *            数据处理结果集
 */
public class GetProcessDataForMessageCenteCmd<T> extends ProcessDataCollectorCmd {
    Log logger = LogFactory.getLog(this.getClass());
    /**
     * The count subclass overwrites this default and processDataEntityQueryParams in its
     * constructor; buildQFilters reads processDataEntityQueryParams, so it must be set before any
     * filter is built.
     */
    String schemeName = "old";
    ProcessDataEntityQueryParams processDataEntityQueryParams;

    @Override
    public T execute(CommandContext commandContext) {
        return null;
    }

    /**
     * 设置查询表查询参数（构建查询主实体参数信息）.
     * 
     * @param entityQueryParams
     *            数据查询参数
     */
    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        String queryType = processDataEntityQueryParams.getQueryType();
        // String constants come first in each comparison, so a null query type matches no branch
        // and leaves the filters untouched, as does any unlisted type.
        if ("handled".equals(queryType)) {
            buildHandledTaskQfilter(entityQueryParams);
        } else if ("transferHandled".equals(queryType) || "delegateHandled".equals(queryType)) {
            dealQFilterByQueryType(queryType, entityQueryParams, processDataEntityQueryParams.getqFilters());
        } else if ("toApply".equals(queryType) || "applyed".equals(queryType)) {
            // Here the bill type and entity number filters are placed ahead of the main entity
            // filters left after dealQFilterByQueryType, and the combined list replaces them.
            dealQFilterByQueryType(queryType, entityQueryParams, processDataEntityQueryParams.getqFilters());
            List<QFilter> qFilter = new ArrayList<QFilter>();
            if (WfUtils.isNotEmpty(processDataEntityQueryParams.getBillType())) {
                qFilter.add(new QFilter("billtype", "=", processDataEntityQueryParams.getBillType()));
            }
            if (WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber())) {
                qFilter.add(new QFilter("entitynumber", "=", processDataEntityQueryParams.getEntityNumber()));
            }

            if (CollectionUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getQFilter())) {
                qFilter.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
            }
            entityQueryParams.getMainEntityQueryParams().setQFilter(qFilter);
        } else if ("transferToHandle".equals(queryType) || "delegateToHandle".equals(queryType)) {
            dealGroupNumber();
            dealQFilterByQueryType(queryType, entityQueryParams, processDataEntityQueryParams.getqFilters());
        } else if ("toHandle".equals(queryType)) {
            buildToHandleTaskQfilter(entityQueryParams);
        }
    }

    /**
     * 处理分组编号为0、未分组时传参问题
     */
    private void dealGroupNumber() {
        // Filters are changed in place through __setValue, so the caller's own QFilter objects
        // carry the new value afterwards; a null filter list is skipped.
        if (processDataEntityQueryParams.getqFilters() != null) {
            for (QFilter qF : processDataEntityQueryParams.getqFilters()) {
                // Both groupnumber and groupnumber.id match, ignoring case, and only a Long value
                // is considered, so an Integer with the same digits is left alone.
                if ((qF.getProperty().equalsIgnoreCase("groupnumber") || qF.getProperty().equalsIgnoreCase("groupnumber.id"))
                    && (qF.getValue() instanceof Long)) {
                    long groupNumber = (long)qF.getValue();
                    // Only this exact value is rewritten to 0L; every other group number passes
                    // through unchanged.
                    if (groupNumber == 945713897455805440L) {
                        qF.__setValue(0L);
                    }
                }
            }
        }
    }

    /**
     * 不需要设置orderby.
     * 
     * @param entityQueryParams
     *            数据查询参数
     */
    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {
    }

    private void buildToHandleTaskQfilter(EntityQueryParams entityQueryParams) {
        List<QFilter> qFilter = new ArrayList<QFilter>();
        if (WfUtils.isNotEmpty(processDataEntityQueryParams.getBillType())) {
            qFilter.add(new QFilter("billtype", "=", processDataEntityQueryParams.getBillType()));
        }
        if (WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber())) {
            qFilter.add(new QFilter("entitynumber", "=", processDataEntityQueryParams.getEntityNumber()));
        }
        // Group numbers are rewritten before dealQFilterByQueryType reads the same filters, so the
        // rewritten value is what reaches the query.
        dealGroupNumber();
        dealQFilterByQueryType(processDataEntityQueryParams.getQueryType(), entityQueryParams, processDataEntityQueryParams.getqFilters());

        // The final order is bill type, entity number, then the main entity filters as they stand
        // after dealQFilterByQueryType.
        if (CollectionUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getQFilter())) {
            qFilter.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
        }

        entityQueryParams.getMainEntityQueryParams().setQFilter(qFilter);
    }

    private void buildHandledTaskQfilter(EntityQueryParams entityQueryParams) {
        List<QFilter> qFilter = new ArrayList<QFilter>();
        // "cancel" is appended to the types from getType; unlike the count subclass, no blank
        // execution type is added.
        List<String> type = getType();
        type.add("cancel");
        List<Object> executionType = getExecutionType();
        // The user, type and execution type conditions form one AND filter and come first in the
        // list.
        qFilter.add(new QFilter("userid", "=", entityQueryParams.getUserId()).and(new QFilter("type", "in", type))
            .and(new QFilter("executiontype", "in", executionType)));
        dealQFilterByQueryType(processDataEntityQueryParams.getQueryType(), entityQueryParams, processDataEntityQueryParams.getqFilters());
        if (WfUtils.isNotEmpty(processDataEntityQueryParams.getBillType())) {
            qFilter.add(new QFilter("billtype", "=", processDataEntityQueryParams.getBillType()));
        }
        if (WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber())) {
            qFilter.add(new QFilter("entitynumber", "=", processDataEntityQueryParams.getEntityNumber()));
        }

        if (CollectionUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getQFilter())) {
            qFilter.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
        }
        entityQueryParams.getMainEntityQueryParams().setQFilter(qFilter);
    }
}
