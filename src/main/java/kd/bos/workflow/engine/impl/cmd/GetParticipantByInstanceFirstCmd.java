/*
 * Resolves the user ids for one node, preferring what the process instance already recorded. With
 * a process instance id, ParticipantHelper is first asked for the users on the node's historic
 * activities. Only when that yields nothing does the configured participant calculator run, using
 * a variable scope built from the bill.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

/**
 * 节点参与人，实例优先：节点在本流程实例中处理过时取当时的处理人，否则按节点配置计算。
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
            List<Long> users = ParticipantHelper.getUserIdsForParticipantFromHiActivity(commandContext,
                processInstanceId, new String[] { selectTaskNum });
            // Null and empty both fall through, so a node that this instance has not yet reached
            // is calculated from its configuration.
            if (users != null && !users.isEmpty()) {
                return users;
            }
        }
        // formNum wins; dataEntity is used as the entity number only when formNum is null.
        String entityNumber = formNum != null ? formNum : dataEntity;
        BusinessModelVariableScope scope = new BusinessModelVariableScope(businessKey, entityNumber);
        // taskId and processDefinitionId reach the calculator as transient variables of the scope,
        // next to the bill identified by business key and entity number.
        scope.setTransientVariable("taskId", taskId);
        scope.setTransientVariable("processDefinitionId", processDefinitionId);
        return commandContext.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(processInstanceId,
            selectTaskNum, businessKey, scope, false);
    }
}
