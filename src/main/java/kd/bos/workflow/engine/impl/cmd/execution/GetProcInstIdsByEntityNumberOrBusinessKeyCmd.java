/*
 * Pages the ids of wf_hiprocinst rows that match an entity number, a business key, or both. The
 * filter builder is shared with the count command so that the page and the count select by the
 * same conditions. The paging itself is delegated to GetProcInstIdsByProcDefIdCmd.pageIds.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 实体编码或单据主键下的流程实例主键，按主键分页。
 */
public class GetProcInstIdsByEntityNumberOrBusinessKeyCmd implements Command<List<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private int start;
    private int limit;
    private String entityNumber;
    private String businessKey;

    public GetProcInstIdsByEntityNumberOrBusinessKeyCmd(int start, int limit, String entityNumber, String businessKey) {
        this.start = start;
        this.limit = limit;
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    /**
     * Each filter is added only when its value is non-empty. Example: entity number set and
     * business key empty gives one filter; with both empty the returned array holds no filters.
     */
    static QFilter[] filters(String entityNumber, String businessKey) {
        List<QFilter> filters = new ArrayList<>(2);
        if (WfUtils.isNotEmpty(entityNumber)) {
            filters.add(new QFilter("entitynumber", "=", entityNumber));
        }
        if (WfUtils.isNotEmpty(businessKey)) {
            filters.add(new QFilter("businesskey", "=", businessKey));
        }
        return filters.toArray(new QFilter[0]);
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        return GetProcInstIdsByProcDefIdCmd.pageIds(filters(entityNumber, businessKey), start, limit);
    }
}
