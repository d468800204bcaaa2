/*
 * Resolves the process definition, by id when one is given and otherwise the latest one for the
 * key, and refuses a missing or suspended one. It then makes sure the start variables carry a
 * scheme id, choosing one from the bill when the caller gave none. Definition, business key and
 * variables then go to the process instance helper, which creates and starts the instance.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 启动流程实例：按流程定义主键（或流程编码的最新版本）建流程实例并从起始节点开始执行。
 */
public class StartProcessInstanceCmd implements Command<ProcessInstance>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Used only when processDefinitionId is null.
     */
    protected String processDefinitionKey;
    protected Long processDefinitionId;
    protected String businessKey;
    protected Map<String, Object> variables;

    public StartProcessInstanceCmd(String processDefinitionKey, Long processDefinitionId, String businessKey,
        Map<String, Object> variables) {
        this.processDefinitionKey = processDefinitionKey;
        this.processDefinitionId = processDefinitionId;
        this.businessKey = businessKey;
        this.variables = variables;
    }

    @Override
    public ProcessInstance execute(CommandContext commandContext) {
        // The id takes precedence: when both are given the key is ignored.
        ProcessDefinitionEntity definition = processDefinitionId != null
            ? commandContext.getProcessDefinitionEntityManager().findById(processDefinitionId)
            : commandContext.getProcessDefinitionEntityManager().findLatestProcessDefinitionByKey(processDefinitionKey);
        if (definition == null) {
            // The message names whichever of id or key was used to look up the definition.
            throw new WFObjectNotFoundException(String.format(
                ResManager.loadKDString("流程定义不存在：%s", "StartProcessInstanceCmd_1", "bos-wf-engine"),
                processDefinitionId != null ? processDefinitionId : processDefinitionKey), ProcessDefinitionEntity.class);
        }
        // A null suspension flag counts as not suspended.
        if (Boolean.TRUE.equals(definition.isSuspended())) {
            throw new WFEngineException(String.format(
                ResManager.loadKDString("流程定义“%s”已挂起，不能启动。", "StartProcessInstanceCmd_2", "bos-wf-engine"),
                definition.getKey()));
        }
        // 未指定方案时按单据选取流程方案（同单据操作发起），随 SCHEMEID 交给流程实例
        Map<String, Object> startVariables = variables == null ? new HashMap<>() : new HashMap<>(variables);
        // Runs when the key is absent or mapped to null; a scheme id the caller supplied is kept.
        // Because the variables were copied just before, the caller's map never receives the added
        // scheme id.
        if (startVariables.get(VariableConstants.SCHEMEID) == null) {
            startVariables.put(VariableConstants.SCHEMEID, BpmnModelUtil.filterSchemeByProcdefId(commandContext, definition.getId(),
                new BusinessModelVariableScope(businessKey, definition.getEntraBill())));
        }
        return commandContext.getProcessEngineConfiguration().getProcessInstanceHelper()
            .createAndStartProcessInstance(definition, businessKey, startVariables);
    }
}
