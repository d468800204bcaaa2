/*
 * Runs a second pass over the process base data already gathered in ReferenceData, expanding each
 * item into the further base data it references. For each entity-number bucket it collects the ids
 * and hands them to the matching specialised collector, which looks the records up through the
 * CommandContext and adds what they reference. It then resolves the bill-to-bill relations held in
 * the ContextInfo against stored bill relation models. That step adds the models, their relation
 * types and, for each model, its source and target entities. The CommandContext given at
 * construction serves every lookup, so calls must run inside that command context.
 */
package kd.bos.workflow.engine.impexp.collector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.ProcBaseDataRefedDataInfo;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelManager;

/**
 * 流程定义的基础数据（流程定义引用的流程设计的基础数据）中引用的其它基础数据<br>
 * 处理的基础数据有：<br>
 * 1. 角色 wf_role；
 * 2. 组织类型 wf_orgtype；
 * 3. 关键岗位配置 wf_keyauditor；
 * 4. 业务流程协作 wf_cooperation_def
 */
public class ProcBaseDataReferedDataCollector {
    /**
     * This field supplies the entity managers used by every query in this pass.
     */
    private CommandContext commandContext;

    public ProcBaseDataReferedDataCollector(CommandContext commandContext) {
        this.commandContext = commandContext;
    }

    protected void collectProcBaseDataReferencedBaseDatas(ReferenceData data, ContextInfo context) {
        RoleReferedDataCollector roleCollector = new RoleReferedDataCollector();
        OrgTypeReferedDataCollector orgTypeCollector = new OrgTypeReferedDataCollector();
        KeyAuditorReferedDataCollector keyAuditorCollector = new KeyAuditorReferedDataCollector();
        CooperationRelationReferedDataCollector cooperationCollector = new CooperationRelationReferedDataCollector();

        Map<String, List<BaseDataInfo>> procBaseData = data.getReferencedProcBaseDatas();
        for (Map.Entry<String, List<BaseDataInfo>> entry : procBaseData.entrySet()) {
            String entityNumber = entry.getKey();
            List<BaseDataInfo> baseDataInfos = entry.getValue();
            // An empty bucket is skipped, so no collector runs a query with an empty id list.
            if (baseDataInfos.isEmpty()) {
                continue;
            }

            // Ids are collected in list order with duplicates kept, and the receiving collector
            // puts them into a single "in" filter.
            List<Object> ids = new ArrayList<>(baseDataInfos.size());
            for (BaseDataInfo info : baseDataInfos) {
                ids.add(info.getId());
            }
            switch (entityNumber) {
                case "wf_role":
                    // 引用的角色
                    roleCollector.collectReferedBaseDatas(commandContext, data, ids);
                    break;
                case "wf_orgtype":
                    // 引用的组织类型
                    orgTypeCollector.collectReferedBaseDatas(commandContext, data, ids);
                    break;
                case "wf_keyauditor":
                    // 引用的关键岗位配置
                    keyAuditorCollector.collectReferedBaseDatas(commandContext, data, ids);
                    break;
                case "wf_cooperation_def":
                    // 引用的业务流程协作单
                    cooperationCollector.collectReferedBaseDatas(commandContext, data, ids);
                    break;
                // Entity numbers with no matching case are ignored.
                default:
                    // nothing
            }
        }

        // 业务流图中单据间的关系
        Set<String> relationInfos = context.getBillRelationInfos();
        // Relation lookup runs only when at least one bill relation was recorded for the process.
        if (!relationInfos.isEmpty()) {
            this.collectReferencedBillRelationInfos(data, context, relationInfos);
        }
    }

    /**
     * 业务流图中，单据间的关系信息（bpm_billrelationmodel,bpm_billrelationtype,bos_entityobject）
     * @param data 引用基础数据容器
     * @param context 节点信息
     * @param relationInfos 单据间的关系信息，每项格式为：源单据编码,目标单据编码
     */
    protected void collectReferencedBillRelationInfos(ReferenceData data,
                                                      ContextInfo context,
                                                      Set<String> relationInfos) {
        // Each relation is a "source,target" string. The query matches models whose source is any
        // recorded source or whose target is any recorded target, so it can return pairs that were
        // never recorded. For relations {"A,B","C,D"}, a model A→D passes the filter but is
        // dropped later because "A,D" is not in the set.
        int size = relationInfos.size();
        Set<String> srcEntities = new HashSet<>(size);
        Set<String> tgtEntities = new HashSet<>(size);
        for (String relationInfo : relationInfos) {
            String[] relation = relationInfo.split(",");
            // Strings that do not split into exactly two parts, such as "A" or "A,B,C", contribute
            // no entities. In the loop below they simply find no model.
            if (relation.length != 2) {
                continue;
            }

            String srcEntity = relation[0];
            String tgtEntity = relation[1];
            srcEntities.add(srcEntity);
            tgtEntities.add(tgtEntity);
        }

        // 单据间的关联关系模型（基础数据）
        BillRelationModelManager relationModelManager = commandContext.getBillRelationModelManager();
        // The two conditions are joined with OR inside one QFilter, and the filter array holds
        // only that one.
        QFilter[] filters = new QFilter[]{new QFilter("srcbill", "in", srcEntities)
            .or(new QFilter("targetbill", "in", tgtEntities))};
        List<BillRelationModelEntity> ret = relationModelManager.findByQueryFilters(filters,
                "id,name,number,srcbill,targetbill,relationtype,relationtypeid", null);
        if (ret.isEmpty()) {
            return;
        }

        // The key is formatted exactly like the relation strings so they can be looked up
        // directly. If two models share a source and target pair, the later one in the results
        // overwrites the earlier, so one model is recorded per pair.
        Map<String, BillRelationModelEntity> relationModelMap = new HashMap<>(ret.size());
        for (BillRelationModelEntity entity : ret) {
            String key = String.format("%s,%s", entity.getSrcbill(), entity.getTargetbill());
            relationModelMap.put(key, entity);
        }

        // 单据间的关系中依赖的单据间的关联关系模型（基础数据）及关系类型（基础数据）
        Map<Long, String> relationTypeMap = new HashMap<>(size);
        for (String relation : relationInfos) {
            // Only relations whose exact pair has a model produce entries.
            BillRelationModelEntity model = relationModelMap.get(relation);
            if (model == null) {
                continue;
            }

            BaseDataInfo relationModel = new BaseDataInfo();
            relationModel.setId(model.getId());
            relationModel.setNumber(model.getNumber());
            relationModel.setType("bpm_billrelationmodel");
            data.addReferencedBaseData(relationModel);
            relationTypeMap.put(model.getRelationTypeId(), model.getRelationtype());

            // 源单据编码
            addBillRelationReferencedEntityInfo(data, context, model, true);
            // 目标单据编码
            addBillRelationReferencedEntityInfo(data, context, model, false);
        }

        // 关系类型
        for (Map.Entry<Long, String> entry : relationTypeMap.entrySet()) {
            Long relationTypeId = entry.getKey();
            String relationTypeNumber = entry.getValue();

            // One entry is added per distinct relation type id collected above.
            BaseDataInfo relationType = new BaseDataInfo();
            relationType.setId(relationTypeId);
            relationType.setNumber(relationTypeNumber);
            relationType.setType("bpm_billrelationtype");
            data.addReferencedBaseData(relationType);
        }
    }

    /**
     * 添加业务流中的 单据关系对应的单据依赖
     * @param data 引用基础数据容器
     * @param context 节点信息
     * @param model 单据间的关联关系模型
     * @param source 是否为源单据
     */
    private void addBillRelationReferencedEntityInfo(ReferenceData data,
                                                     ContextInfo context,
                                                     BillRelationModelEntity model,
                                                     boolean source) {
        // Links the relation model, as the base data doing the referencing, to one bill entity,
        // whose number serves as both id and number. Display names come from
        // context.getEntityType, so both bpm_billrelationmodel and the bill number must resolve to
        // an entity type, or a NullPointerException follows. A null display name becomes the text
        // "null".
        ProcBaseDataRefedDataInfo info = new ProcBaseDataRefedDataInfo();
        // 基础数据信息
        info.setBaseDataId(model.getId());
        info.setBaseDataName(String.valueOf(model.getName()));
        info.setBaseDataNumber(model.getNumber());
        info.setBaseDataType("bpm_billrelationmodel");
        MainEntityType procBaseDataEntityType = context.getEntityType(info.getBaseDataType());
        info.setBaseDataTypeName(String.valueOf(procBaseDataEntityType.getDisplayName()));

        // 实体信息
        String entityNumber = source ? model.getSrcbill() : model.getTargetbill();
        info.setId(entityNumber);
        info.setNumber(entityNumber);
        MainEntityType entityType = context.getEntityType(entityNumber);
        info.setName(String.valueOf(entityType.getDisplayName()));
        info.setType("bos_entityobject");
        data.addProcBaseDataReferencedBaseData(info);
    }
}
