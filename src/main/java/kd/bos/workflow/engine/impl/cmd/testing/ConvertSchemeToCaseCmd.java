/*
 * Builds and saves a new testing plan row from a dynamic config scheme. It loads the scheme, looks
 * up the scheme's process definition to fill in the entry bill, and stores the business key,
 * scheme and definition ids, the run-time variables as JSON, the creation time and the current
 * user. The row is written through TestingPlans.save, so the returned entity wraps the same object
 * that was saved.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 由流程方案与测试单据生成测试方案，params 为运行时的流程变量。
 */
public class ConvertSchemeToCaseCmd implements Command<TestingPlanEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long schemeId;
    private Long businessKey;
    private Map<String, Object> params;

    public ConvertSchemeToCaseCmd(Long schemeId, Long businessKey, Map<String, Object> params) {
        this.schemeId = schemeId;
        this.businessKey = businessKey;
        this.params = params;
    }

    @Override
    public TestingPlanEntity execute(CommandContext commandContext) {
        // An unknown schemeId gives null rather than an exception, so callers must check the
        // result before using it.
        DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
        if (scheme == null) {
            return null;
        }
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(scheme.getProcDefId());
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(TestingPlans.ENTITY);
        // The key is stored as text; String.valueOf turns a null businessKey into the string
        // "null".
        plan.set("businesskey", String.valueOf(businessKey));
        // A missing process definition still lets the plan be saved, only without an entity
        // number.
        plan.set("entitynumber", def == null ? null : def.getEntraBill());
        plan.set("procdefid", scheme.getProcDefId());
        plan.set("schemeid", schemeId);
        // Null params leave variables empty, and RunTestingPlanCmd then starts the process with
        // the testingplanid variable alone.
        plan.set("variables", params == null ? null : SerializationUtils.toJsonString(params));
        plan.set("createdate", new Date());
        plan.set("creatorid", WfUtils.getCurrentUser());
        return TestingPlans.save(plan);
    }
}
