/*
 * Reuses the suspend command's flow for a definition and, optionally, its instances, overriding
 * only the two target values. The enable flag becomes enable, and instances move to the active
 * state code.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

/**
 * 激活（启用）流程定义；includeProcessInstances为真时同时激活其实例。
 */
public class ActivateProcessDefinitionCmd extends SuspendProcessDefinitionCmd {
    private static final long serialVersionUID = 1L;

    public ActivateProcessDefinitionCmd(Long processDefinitionId, String processDefinitionKey,
        Boolean includeProcessInstances) {
        super(processDefinitionId, processDefinitionKey, includeProcessInstances);
    }

    @Override
    protected String getTargetEnable() {
        return "enable";
    }

    @Override
    protected String getTargetInstanceState() {
        return ManagementConstants.ACTIVE.getStateCode();
    }
}
