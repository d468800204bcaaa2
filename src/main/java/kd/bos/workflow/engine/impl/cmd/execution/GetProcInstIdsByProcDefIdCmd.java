/*
 * Pages the ids of wf_hiprocinst rows that belong to one process definition. The static pageIds
 * does the work both for this command and for the entity-number and business-key variant. It runs
 * an ORM dataset query that selects id, orders by id and applies the given start and limit, then
 * reads every row's id into a list.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程定义下的流程实例主键，按主键分页。
 */
public class GetProcInstIdsByProcDefIdCmd implements Command<List<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private int start;
    private int limit;
    private Long processDefinitionId;

    public GetProcInstIdsByProcDefIdCmd(int start, int limit, Long processDefinitionId) {
        this.start = start;
        this.limit = limit;
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        return pageIds(new QFilter[] { new QFilter("processdefinitionid", "=", processDefinitionId) }, start, limit);
    }

    static List<Long> pageIds(QFilter[] filters, int start, int limit) {
        List<Long> ids = new ArrayList<>();
        // Ordering by id keeps pages consecutive: start 0 then start 100, each with limit 100,
        // return adjacent id ranges as long as the rows do not change in between.
        // try-with-resources closes the dataset.
        try (DataSet ds = ORM.create().queryDataSet("wf.pageProcInstIds", "wf_hiprocinst", "id", filters, "id", start,
            limit)) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }
}
