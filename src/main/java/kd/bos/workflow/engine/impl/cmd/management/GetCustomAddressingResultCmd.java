/*
 * Finds the enabled process definitions that a business record's operation should start, keeping
 * only those whose start condition holds for the record. execute reads the optional "addressByOrg"
 * and "orgFilterPolicy" parameters, falling back to system configuration, and then takes one of
 * two paths. One path groups definitions by the record's main org and its superior orgs; the other
 * takes every definition for the entity and operation. In both paths business-flow results come
 * before audit-flow results. Within each batch, definitions whose condition evaluated true come
 * before definitions that have no condition.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 自定义流程寻址，返回寻址到的流程（已按路由顺序排序）
 */
public class GetCustomAddressingResultCmd implements Command<List<EnabledProcessInfo>> {
    private static Log logger = LogFactory.getLog(GetCustomAddressingResultCmd.class);
    private DynamicObject dataEntity;
    private String operation;
    private Map<String, Object> param;
    /**
     * Built once from the record in the constructor and reused for every start-condition
     * evaluation in collectMatchedData.
     */
    private BusinessModelVariableScope bizScope;

    /**
     * A null param map behaves the same as a map missing both keys, so configuration decides.
     */
    public GetCustomAddressingResultCmd(DynamicObject dataEntity, String operation, Map<String, Object> param) {
        this.dataEntity = dataEntity;
        this.operation = operation;
        this.param = param;
        bizScope = new BusinessModelVariableScope(dataEntity);
    }

    @Override
    public List<EnabledProcessInfo> execute(CommandContext commandContext) {
        boolean addressByOrg = false;
        String orgFilterPolicy = "default";
        Object addressByOrgParam = null;
        Object orgFilterPolicyParam = null;
        if (param != null) {
            addressByOrgParam = param.get("addressByOrg");
            orgFilterPolicyParam = param.get("orgFilterPolicy");
        }

        if (addressByOrgParam != null) {
            // Accepts Boolean.TRUE or any value whose text is "true" in any case, such as "TRUE".
            // Any other non-null value, such as "false" or "1", turns org addressing off without
            // consulting configuration.
            if (Boolean.TRUE.equals(addressByOrgParam) || "true".equalsIgnoreCase(addressByOrgParam.toString())) {
                addressByOrg = true;
            }
        } else {
            // 未传参数时使用系统参数中的按组织寻址配置
            addressByOrg = WfConfigurationUtil.isProcessAddressByOrg();
        }

        if (addressByOrg) {
            if (orgFilterPolicyParam != null) {
                // Only "super" in any case changes the policy. Other non-null values keep
                // "default" rather than falling back to configuration. The policy is later
                // compared exactly with "super".
                if ("super".equalsIgnoreCase(orgFilterPolicyParam.toString())) {
                    orgFilterPolicy = "super";
                }
            } else {
                orgFilterPolicy = WfConfigurationUtil.getFilteringPolicy();
            }

            return findProcdefByOrg(commandContext, orgFilterPolicy);
        } else {
            return findProcdefAllData(commandContext);
        }
    }

    /**
     * Returns business flows and then audit flows chosen along the chain from the record's main
     * org upward. It falls back to unfiltered addressing when the entity is not a bill type, has
     * no main org field, or the record's org is empty.
     */
    private List<EnabledProcessInfo> findProcdefByOrg(CommandContext commandContext, String orgFilterPolicy) {
        List<EnabledProcessInfo> ret = new ArrayList<>();
        IDataEntityType dt = this.dataEntity.getDataEntityType();
        String businessKey = String.valueOf(this.dataEntity.getPkValue());
        String entityNumber = dt.getName();
        String mainOrgFieldNumber = "";
        // The main org field name is assigned inside the condition, so the getProperty call below
        // depends on this assignment having succeeded.
        if (dt instanceof BillEntityType && WfUtils.isNotEmpty(mainOrgFieldNumber = ((BillEntityType) dt).getMainOrg())) {
            MainOrgProp orgProp = (MainOrgProp) ((BillEntityType) dt).getProperty(mainOrgFieldNumber);
            String orgFunc = orgProp.getOrgFunc();
            if (WfUtils.isEmpty(orgFunc)) {
                // An empty org function on the main org property falls back to the fixed value
                // "15" before superiors are queried.
                orgFunc = "15";
            }

            DynamicObject billMainOrg = this.dataEntity.getDynamicObject(orgProp);
            // A bill with no main org set cannot be placed in the org chain, so it is logged and
            // addressed without org filtering.
            if (billMainOrg == null) {
                logger.info(String.format("billMainOrg is null! BusinessKey: %s, Operation: %s", businessKey,
                        this.operation));
                return findProcdefAllData(commandContext);
            }

            Long billMainOrgId = (Long) billMainOrg.getPkValue();
            // The superior org ids are passed to the loop below, which walks them from the end.
            List<Long> parentIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, billMainOrgId);
            List<ProcessDefinitionStartInfo> startInfos = commandContext.getProcessDefinitionEntityManager()
                    .findLatestEnabledProcessDefinitions(entityNumber, this.operation, null);
            Map<Long, String> procDefNames = new HashMap<>();
            if (WfUtils.isNotEmptyForCollection(startInfos)) {
                List<Long> idList = startInfos.stream().map(ProcessDefinitionStartInfo::getId).collect(Collectors.toList());
                // 按id重新查询流程定义以获取多语言名称
                List<ProcessDefinitionEntity> procDefs = commandContext.getProcessDefinitionEntityManager().findByQueryFilters(new QFilter[]{new QFilter("id", "in", idList)});
                for (ProcessDefinitionEntity p : procDefs) {
                    procDefNames.put(p.getId(), p.getName().getLocaleValue());
                }
            }

            // 流程分组要保证按寻址顺序：单据所属组织->单据所属组织的第1级父节点组织->第2级父节点组织->...
            LinkedHashMap<Long, List<ProcessDefinitionStartInfo>> orgGroupProcdefs = new LinkedHashMap<Long, List<ProcessDefinitionStartInfo>>(startInfos.size() + 1);
            orgGroupProcdefs.put(billMainOrgId, new ArrayList<>());
            for (int i = parentIds.size() - 1; i >= 0; i--) {
                Long parentOrgId = parentIds.get(i);
                orgGroupProcdefs.put(parentOrgId,  new ArrayList<>());
            }

            // Definitions whose org is not the bill org or one of its superiors find no bucket and
            // are dropped.
            for (ProcessDefinitionStartInfo psi : startInfos) {
                Long orgId = psi.getOrgId();
                List<ProcessDefinitionStartInfo> procdefs = orgGroupProcdefs.get(orgId);
                if (procdefs != null) {
                    procdefs.add(psi);
                }
            }

            // With the default policy, this stops at the first org in the chain that has any
            // business flow. With "super", it collects from every such org in chain order.
            // Example: bill org A has no business flow, parent B has two and grandparent C has
            // one. The default policy returns B's matches only; "super" returns B's and then C's.
            for (Map.Entry<Long, List<ProcessDefinitionStartInfo>> procdefsEntry : orgGroupProcdefs.entrySet()) {
                List<ProcessDefinitionStartInfo> procdefs = procdefsEntry.getValue();
                List<ProcessDefinitionStartInfo> bizFlowProcdefs = filterProcByType(procdefs, ModelType.BizFlow.name());
                if (bizFlowProcdefs.isEmpty()) {
                    continue;
                }

                collectMatchedData(bizFlowProcdefs, ret, procDefNames);
                if (!"super".equals(orgFilterPolicy)) {
                    break;
                }
            }

            // Audit flows are chosen independently of business flows, so they may come from a
            // different org in the chain.
            for (Map.Entry<Long, List<ProcessDefinitionStartInfo>> procdefsEntry : orgGroupProcdefs.entrySet()) {
                List<ProcessDefinitionStartInfo> procdefs = procdefsEntry.getValue();
                List<ProcessDefinitionStartInfo> auditFlowProcdefs = filterProcByType(procdefs, ModelType.AuditFlow.name());
                if (auditFlowProcdefs.isEmpty()) {
                    continue;
                }

                collectMatchedData(auditFlowProcdefs, ret, procDefNames);
                if (!"super".equals(orgFilterPolicy)) {
                    break;
                }
            }

            return ret;
        }

        return findProcdefAllData(commandContext);
    }

    /**
     * Returns every latest enabled definition for this entity and operation whose condition
     * matches, ignoring orgs. Business flows come before audit flows.
     */
    private List<EnabledProcessInfo> findProcdefAllData(CommandContext commandContext) {
        List<EnabledProcessInfo> bizFlows = new ArrayList<>(0);
        List<EnabledProcessInfo> auditFlows = new ArrayList<>(0);
        String entityNumber = this.dataEntity.getDataEntityType().getName();
        List<ProcessDefinitionStartInfo> infos = commandContext.getProcessDefinitionEntityManager().findLatestEnabledProcessDefinitions(entityNumber, this.operation, null);
        Map<Long, String> procDefNames = new HashMap<>();
        if (WfUtils.isNotEmptyForCollection(infos)) {
            List<Long> idList = infos.stream().map(ProcessDefinitionStartInfo::getId).collect(Collectors.toList());
            // 按id重新查询流程定义以获取多语言名称
            List<ProcessDefinitionEntity> procDefs = commandContext.getProcessDefinitionEntityManager().findByQueryFilters(new QFilter[]{new QFilter("id", "in", idList)});
            for (ProcessDefinitionEntity p : procDefs) {
                procDefNames.put(p.getId(), p.getName().getLocaleValue());
            }
        }

        // A null or empty query result still yields an empty list here, so both batches are simply
        // skipped.
        List<ProcessDefinitionStartInfo> bizFlowProcdefs = filterProcByType(infos, ModelType.BizFlow.name());
        if (WfUtils.isNotEmptyForCollection(bizFlowProcdefs)) {
            collectMatchedData(bizFlowProcdefs, bizFlows, procDefNames);
        }

        List<ProcessDefinitionStartInfo> auditFlowProcdefs =
                filterProcByType(infos, ModelType.AuditFlow.name());
        if (WfUtils.isNotEmptyForCollection(auditFlowProcdefs)) {
            collectMatchedData(auditFlowProcdefs, auditFlows, procDefNames);
        }

        List<EnabledProcessInfo> ret = new ArrayList<>();
        ret.addAll(bizFlows);
        ret.addAll(auditFlows);
        return ret;
    }

    /**
     * 判断是否寻址到流程
     */
    private void collectMatchedData(List<ProcessDefinitionStartInfo> startInfo,
                                    List<EnabledProcessInfo> ret,
                                    Map<Long, String> procDefNames) {
        // Unconditional definitions are held back so they are appended after every conditional
        // match and flagged true in the last EnabledProcessInfo argument. Conditional matches are
        // flagged false.
        List<ProcessDefinitionStartInfo> noConditionList = new ArrayList<>(0);
        for (ProcessDefinitionStartInfo info : startInfo) {
            String startCondition = info.getStartCondition();
            if (WfUtils.isEmpty(startCondition)) {
                noConditionList.add(info);
                continue;
            }

            // The same label accompanies each condition evaluation regardless of whether the batch
            // holds business or audit flows.
            String key = String.format("BizFlow: %s , operation: %s", "addressProcess", this.operation);
            // 流程寻址的时候对所有流程的启动条件进行判断
            if (ConditionUtil.hasTrueCondition(startCondition, bizScope, key)) {
                // The name is null when the id lookup did not return this definition.
                String name = procDefNames.get(info.getId());
                ret.add(new EnabledProcessInfo(info.getId(), info.getNumber(), name, info.getProcessType(), info.getOrgId(), false));
            }
        }

        for (ProcessDefinitionStartInfo info : noConditionList) {
            String name = procDefNames.get(info.getId());
            ret.add(new EnabledProcessInfo(info.getId(), info.getNumber(), name, info.getProcessType(), info.getOrgId(), true));
        }
    }

    /**
     * Keeps the input order. A null or empty list, or a null type, yields a new empty list rather
     * than null.
     */
    private List<ProcessDefinitionStartInfo> filterProcByType(List<ProcessDefinitionStartInfo> procdefs, String procType) {
        List<ProcessDefinitionStartInfo> ret = new ArrayList<>();
        if (WfUtils.isNotEmptyForCollection(procdefs) && null != procType) {
            for (ProcessDefinitionStartInfo pd : procdefs) {
                if (procType.equals(pd.getProcessType())) {
                    ret.add(pd);
                }
            }
        }

        return ret;
    }
}
