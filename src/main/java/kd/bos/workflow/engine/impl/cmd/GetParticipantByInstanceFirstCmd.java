/*
 * Returns the user ids for one node, preferring the users who already handled that node in the
 * given process instance. When there are none, it builds a pre-computation execution. For a
 * runtime instance this wraps that instance; otherwise it is a not-started execution from the
 * definition's chosen scheme and the loaded bill. The execution is marked with transient variables
 * and passed to the participant calculator.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

/**
 * 节点参与人，实例优先：节点在本流程实例中处理过时取当时的处理人，否则按节点配置在单据上计算（运行中的流程在其实例的副本上，
 * 未启动或已结束的按定义与单据的方案），不改动流程。
 */
public class GetParticipantByInstanceFirstCmd implements Command<List<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String taskId;
    private String selectTaskNum;
    private String businessKey;
    private String formNum;
    private Long processDefinitionId;
    private Long processInstanceId;
    private String dataEntity;

    public GetParticipantByInstanceFirstCmd(String taskId, String selectTaskNum, String businessKey, String formNum,
        Long processDefinitionId, Long processInstanceId, String dataEntity) {
        this.taskId = taskId;
        this.selectTaskNum = selectTaskNum;
        this.businessKey = businessKey;
        this.formNum = formNum;
        this.processDefinitionId = processDefinitionId;
        this.processInstanceId = processInstanceId;
        this.dataEntity = dataEntity;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        if (processInstanceId != null) {
            // History is read only when an instance id is given. A null or empty result falls
            // through to the calculation below.
            List<Long> users = ParticipantHelper.getUserIdsForParticipantFromHiActivity(commandContext,
                processInstanceId, new String[] { selectTaskNum });
            if (users != null && !users.isEmpty()) {
                return users;
            }
        }
        // formNum takes precedence over dataEntity as the bill's entity number.
        String entityNumber = formNum != null ? formNum : dataEntity;
        ExecutionEntity instance = processInstanceId == null ? null
            : commandContext.getExecutionEntityManager().findById(processInstanceId);
        PreComputatorExecutionEntityImpl execution;
        if (instance != null) {
            // 运行中的流程：在流程实例的副本上计算，不改动流程
            execution = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) instance);
        } else {
            // 未启动或已结束的流程：按定义与单据选取的方案计算
            Long schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, processDefinitionId,
                new BusinessModelVariableScope(businessKey, entityNumber));
            execution = PreComputatorExecutionEntityImpl.notStarted(processDefinitionId, schemeId, selectTaskNum,
                businessKey, entityNumber, BusinessDataServiceHelper.loadSingle(businessKey, entityNumber));
        }
        // These transient variables carry the pre-computation flag, the task id and the definition
        // id into the calculator.
        execution.setTransientVariable("isPreComputator", true);
        execution.setTransientVariable("taskId", taskId);
        execution.setTransientVariable("processDefinitionId", processDefinitionId);
        return commandContext.getProcessEngineConfiguration().getParticipantCalculator()
            .getUserIds(instance == null ? null : processInstanceId, selectTaskNum, businessKey, execution, false);
    }
}
