/*
 * Expands process instance ids to include every descendant subprocess instance. It walks the
 * historic instances level by level, following superprocessinstanceid.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 流程实例连同其全部下级子流程实例的主键。
 */
public class GetProcessInstanceIdsWithSubProcTagCmd implements Command<List<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> processInstanceIds;

    public GetProcessInstanceIdsWithSubProcTagCmd(List<Long> processInstanceIds) {
        this.processInstanceIds = processInstanceIds;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        // Insertion order keeps the given ids first and descendants after them by depth; the set
        // also absorbs repeats.
        Set<Long> all = new LinkedHashSet<>();
        // Null input gives an empty list.
        if (processInstanceIds == null) {
            return new ArrayList<>();
        }
        List<Long> level = new ArrayList<>(processInstanceIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long id : level) {
                // Only ids not seen before go into the next query, so a repeated id is never
                // expanded twice. E.g. for ids [1,2] where 3 is a child of 1: round one adds 1 and
                // 2 and finds 3; round two adds 3 and finds no children, so the loop ends with
                // [1,2,3].
                if (all.add(id)) {
                    next.add(id);
                }
            }
            if (next.isEmpty()) {
                break;
            }
            List<HistoricProcessInstanceEntity> children = commandContext.getHistoricProcessInstanceEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("superprocessinstanceid", "in", next) });
            level = new ArrayList<>();
            for (HistoricProcessInstanceEntity child : children) {
                level.add(child.getId());
            }
        }
        return new ArrayList<>(all);
    }
}
