/*
 * Narrows the parent's task query by the bizapp field when a name is given, and with a null or
 * empty name behaves exactly like the parent. Only the task query is narrowed; the parent's
 * execution fallback still selects by business keys alone.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;

/**
 * 单据所在流程的状态，只取给定应用（bizapp）下的任务。
 */
public class GetBizProcessStatusByNameCmd extends GetBizProcessStatusCmd {
    private static final long serialVersionUID = 1L;

    private String name;

    public GetBizProcessStatusByNameCmd(String[] businessKeys, String name) {
        super(businessKeys);
        this.name = name;
    }

    @Override
    protected List<QFilter> taskFilters() {
        List<QFilter> filters = super.taskFilters();
        if (WfUtils.isNotEmpty(name)) {
            filters.add(new QFilter("bizapp", "=", name));
        }
        return filters;
    }
}
