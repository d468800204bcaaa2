/*
 * Loads the plan through TestingPlans and fails when it is missing. It then deletes the data of
 * earlier runs of the plan, in that order, before anything new is published or started. When
 * republish is set it may publish the plan's model again. It then starts one instance with the
 * plan's business key and its JSON variables, plus the plan id.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.PublishProcessCmd;
import kd.bos.workflow.engine.impl.cmd.startup.StartProcessInstanceCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 运行测试方案：清除方案上次运行的数据，按方案的单据与变量启动流程（republish 时先重新发布模型）。
 */
public class RunTestingPlanCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long planId;
    private boolean republish;

    public RunTestingPlanCmd(Long planId, boolean republish) {
        this.planId = planId;
        this.republish = republish;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Void execute(CommandContext commandContext) {
        DynamicObject plan = TestingPlans.load(planId);
        if (plan == null) {
            // A missing plan fails here, before any data is deleted.
            throw new WFObjectNotFoundException(String.format("testing plan %s not found", planId), DynamicObject.class);
        }
        new DeleteAllTestingPlanRunningDatasCmd(planId).execute(commandContext);
        Long procDefId = plan.getLong("procdefid");
        if (republish) {
            ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
            if (def != null && def.getModelId() != null) {
                // The definition's model is published again and the new definition's id replaces
                // procDefId; the stored definition is used when the definition or its model id is
                // missing or publishing returns no id.
                Long newDefId = new PublishProcessCmd(def.getModelId(), null).execute(commandContext).getProcDefId();
                procDefId = newDefId == null ? procDefId : newDefId;
            }
        }
        Map<String, Object> variables = new HashMap<>();
        String vars = plan.getString("variables");
        if (WfUtils.isNotEmpty(vars)) {
            // The stored text is parsed as a JSON object into the map; empty text adds no
            // variables.
            variables.putAll(SerializationUtils.fromJsonString(vars, Map.class));
        }
        // The plan id is put after the plan's own variables, so it replaces any entry with the
        // same key.
        variables.put(VariableConstants.TESTINGPLANID, planId);
        // Starts the process for the resolved definition, with the plan's stored business key and
        // the merged variables; the null first argument is passed as it stands.
        new StartProcessInstanceCmd(null, procDefId, plan.getString("businesskey"), variables).execute(commandContext);
        return null;
    }
}
