/*
 * Finds the historic process instances tied to a business key in wf_hiprocinst, optionally
 * narrowed by entity number. It first reads audit-flow instances and keeps three kinds: those with
 * no parent, those whose parent is not an audit flow, and those whose missing parent has a
 * third-party data source record. It then finds business-flow instances for the same key and adds
 * the audit flows started under them. The final query ORs both sets. When currentRecord is set, it
 * first tries unfinished instances only and falls back to all matches if none exist.
 */
package kd.bos.workflow.engine.impl.cmd.procinst;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.FindEntitiesByFiltersCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.engine.impl.util.TrdDataSourceProcessUtil;

/**
 * 根据业务主键（及实体编码）从历史流程库中获取对应的流程实例信息
 */
public class GetParentProcessInstanceInfoCmd implements Command<List<HistoricProcessInstanceEntity>> {
    private String businessKey;
    /**
     * When empty, every query matches on business key and process type alone; otherwise
     * ENTITYNUMBER is added as a condition.
     */
    private String entityNubmer;
    /**
     * Field list and ordering used only by the final query; the earlier lookups fetch fixed
     * columns.
     */
    private String selectedFields;
    private String orderBys;
    // 是否优先查询未结束的流程实例
    private boolean currentRecord;

    public GetParentProcessInstanceInfoCmd(String businessKey, String entityNubmer,String selectedFields,String orderBys, boolean currentRecord) {
        this.businessKey = businessKey;
        this.entityNubmer = entityNubmer;
        this.selectedFields = selectedFields;
        this.orderBys = orderBys;
        this.currentRecord = currentRecord;
    }

    @Override
    public List<HistoricProcessInstanceEntity> execute(CommandContext commandContext) {
        // 首先根据业务查询对应的流程实例信息
        QFilter[] qFilters = null;
        // 查询审批流实例信息和对应的父流程id
        if(WfUtils.isEmpty(entityNubmer)){
            qFilters = new QFilter[]{new QFilter("businesskey","=", businessKey),
                    new QFilter("processtype","=", ProcessType.AuditFlow.name())
            };
        }else{
            qFilters = new QFilter[]{new QFilter("businesskey","=", businessKey),
                    new QFilter("ENTITYNUMBER","=", entityNubmer),
                    new QFilter("processtype","=", ProcessType.AuditFlow.name())
            };
        }
        // 只需要两个属性的对应值
        List<HistoricProcessInstanceEntity> entities = new FindEntitiesByFiltersCmd<HistoricProcessInstanceEntity>("wf_hiprocinst",
                qFilters, "id, superprocessinstanceid", null).execute(commandContext);
        // Returns null rather than an empty list when the business key has no audit-flow instance,
        // so callers must check for null. The business-flow lookup is not reached in that case.
        if(null == entities || entities.isEmpty()){
            return null;
        }
        List<Long> ids = new ArrayList<>(entities.size());
        Long id = null;
        Long superProcessInstanceId = null;
        HistoricProcessInstanceEntity entityForParent = null;
        // Instances that are null or have no id are ignored, and the rest are sorted by their
        // parent. Example: audit flows A (no parent), B (parent is business flow X) and C (parent
        // is audit flow D) yield ids [A, B].
        for(HistoricProcessInstanceEntity entity:entities){
            if(null == entity){
                continue;
            }
            id = entity.getId();
            if(WfUtils.isEmpty(id)){
                continue;
            }
            superProcessInstanceId = entity.getSuperProcessInstanceId();
            if(WfUtils.isEmpty(superProcessInstanceId)){
                ids.add(id);
                continue;
            }
            // 在历史记录中查找父流程实例的流程类型
            entityForParent = (HistoricProcessInstanceEntity)new GetSingleEntityCmd<>(superProcessInstanceId,
                    "wf_hiprocinst","processtype").execute(commandContext);
            // The parent has no history row, so the child is kept only when a third-party data
            // source record of type "sub" exists for that parent id.
            if(null == entityForParent){
                // 父流程实例不存在时，根据第三方数据源记录判断是否保留
                HistoricTrdDataSourceRecordEntity trdDataSourceRecordEntity = TrdDataSourceProcessUtil.getTrdDataSourceProcessInfoBySuperProcInstId(superProcessInstanceId, "sub");
                if(trdDataSourceRecordEntity != null){
                    ids.add(id);
                }

                continue;
            }
            // Audit flows whose parent is another audit flow, such as C in the example, are left
            // out of the id list.
            if(ProcessType.AuditFlow.name().equals(entityForParent.getProcessType())){
                // 父流程是审批流，跳过
                continue;
            }
            ids.add(id);
        }
        // The kept list is captured here. Later, ids is pointed at a new list instead of being
        // cleared, so this filter keeps the audit-flow ids.
        QFilter auditFlowQFilter = new QFilter("id","in",ids);
        // 查询业务流实例id
        QFilter bizFlowQFilter = null;
        if(WfUtils.isEmpty(entityNubmer)){
            qFilters = new QFilter[]{new QFilter("businesskey","=", businessKey),
                    new QFilter("processtype","=", ProcessType.BizFlow.name())
            };
        }else{
            qFilters = new QFilter[]{new QFilter("businesskey","=", businessKey),
                    new QFilter("ENTITYNUMBER","=", entityNubmer),
                    new QFilter("processtype","=", ProcessType.BizFlow.name())
            };
        }
        entities = new FindEntitiesByFiltersCmd<HistoricProcessInstanceEntity>("wf_hiprocinst",
                qFilters, "id", null).execute(commandContext);
        if (null != entities && !entities.isEmpty()){
            ids = new ArrayList<>(entities.size());
            for(HistoricProcessInstanceEntity entity:entities){
                if(null == entity){
                    continue;
                }
                id = entity.getId();
                if(WfUtils.isEmpty(id)){
                    continue;
                }
                ids.add(id);
            }
            // Only built when at least one business-flow id exists. It matches audit flows of the
            // same business key whose parent is one of those business flows, such as B under X in
            // the example.
            if(!ids.isEmpty()){
                // 业务流下的子审批流
                bizFlowQFilter = new QFilter("businesskey","=", businessKey)
                        .and(new QFilter("processtype","=", ProcessType.AuditFlow.name()))
                        .and(new QFilter("superprocessinstanceid","in", ids));
            }
        }
        // 拼装条件
        QFilter workFlowQFilterFix  = null;
        // Matches either audit flows under a found business flow or the ids kept above; with no
        // business flow, only the kept ids apply.
        if (null != bizFlowQFilter){
            workFlowQFilterFix = bizFlowQFilter.or(auditFlowQFilter);
        } else {
            workFlowQFilterFix = auditFlowQFilter;
        }
        // 查询对应流程实例信息
        if(currentRecord) {
            // 仅查询未结束的流程实例
            qFilters = new QFilter[]{workFlowQFilterFix,new QFilter("endTime","is null",null)};;
        } else {
            qFilters = new QFilter[]{workFlowQFilterFix};
        }
        // Only this final query uses the caller's selectedFields and orderBys.
        entities = new FindEntitiesByFiltersCmd<HistoricProcessInstanceEntity>("wf_hiprocinst",
                qFilters, selectedFields, orderBys).execute(commandContext);
        // 未找到未结束的流程实例时，不限结束时间再查询
        if(currentRecord && (null == entities || entities.isEmpty())) {
            // No unfinished instance matched, so the same condition is repeated without the
            // endTime restriction, returning finished instances instead.
            qFilters = new QFilter[]{workFlowQFilterFix};;
            entities = new FindEntitiesByFiltersCmd<HistoricProcessInstanceEntity>("wf_hiprocinst",
                    qFilters, selectedFields, orderBys).execute(commandContext);
        }
        // The result of whichever query ran last is returned as is.
        return entities;
    }
}
