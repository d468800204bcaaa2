/*
 * Lists the bills recorded as circulating through one process instance, each tagged with the type
 * of the activity where it was recorded. The historic activity instances of the process are loaded
 * into a map by id; those ids filter the circulate-relation records, and the map then supplies
 * each record's activity type. Records whose business key equals the given key are skipped, so the
 * caller's own bill is not listed.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;

/**
 * 流程实例中流转的单据：各活动上记录的流转单据（不含给定的单据本身），带活动类型。
 */
public class GetBillCirculateRelationsCmd implements Command<List<BillRelation>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procInstId;
    private String businessKey;

    public GetBillCirculateRelationsCmd(Long procInstId, String businessKey) {
        this.procInstId = procInstId;
        this.businessKey = businessKey;
    }

    @Override
    public List<BillRelation> execute(CommandContext commandContext) {
        List<BillRelation> relations = new ArrayList<>();
        // Keyed by activity-instance id so each relation's activity can be looked up without
        // another query.
        Map<Long, HistoricActivityInstanceEntity> acts = new HashMap<>();
        for (HistoricActivityInstanceEntity act : commandContext.getHistoricActivityInstanceEntityManager()
            .findByProcessInstanceId(procInstId)) {
            acts.put(act.getId(), act);
        }
        // No activities means no ids to filter on, so the empty list is returned before the
        // relation query runs.
        if (acts.isEmpty()) {
            return relations;
        }
        for (CirculateRelationEntity rel : commandContext.getCirculateRelationEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("actinstid", "in", new ArrayList<>(acts.keySet())) })) {
            // The exclusion applies only when a business key was given; with a null or empty key
            // every relation is returned.
            if (WfUtils.isNotEmpty(businessKey) && businessKey.equals(rel.getBusinessKey())) {
                continue;
            }
            BillRelation relation = new BillRelation();
            relation.setId(rel.getId());
            relation.setBusinessKey(rel.getBusinessKey());
            relation.setEntityNumber(rel.getEntityNumber());
            // Built from the entity number and the business key together.
            relation.setUniqueKey(rel.getEntityNumber(), rel.getBusinessKey());
            relation.setActivityType(acts.get(rel.getActInstId()).getActivityType());
            relations.add(relation);
        }
        return relations;
    }
}
