/*
 * Returns the stored model JSON of a process definition, used for drawing its flowchart.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 流程图的模型JSON：给定流程定义的资源，未给定时取单据最近一次流程实例的流程定义。
 */
public class GetFlowchartJsonCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;
    private Long procDefId;

    public GetFlowchartJsonCmd(String businessKey, Long procDefId) {
        this.businessKey = businessKey;
        this.procDefId = procDefId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // An explicit definition id wins. Only when it is empty and a business key is given is the
        // definition taken from the instance found by GetProcInstIdByBusinessKeyCMD, read through
        // that instance's historic record.
        Long defId = procDefId;
        if (WfUtils.isEmpty(defId) && WfUtils.isNotEmpty(businessKey)) {
            Long procInstId = new GetProcInstIdByBusinessKeyCMD(businessKey).execute(commandContext);
            if (procInstId != null) {
                defId = commandContext.getHistoricProcessInstanceEntityManager().findById(procInstId)
                    .getProcessDefinitionId();
            }
        }
        // Each missing link in the chain ends with null rather than an exception: no definition
        // id, no definition row, or no resource row.
        if (WfUtils.isEmpty(defId)) {
            return null;
        }
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(defId);
        if (def == null) {
            return null;
        }
        // The resource is found through the definition's resource id, and its data string is the
        // JSON that is returned.
        ResourceEntity resource = commandContext.getResourceEntityManager().findById(def.getResourceId());
        return resource == null ? null : resource.getData();
    }
}
