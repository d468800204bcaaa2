/*
 * Collects the properties of a bill's latest process instance into a map. The instance id comes
 * from GetProcInstIdByBusinessKeyCMD, the historic instance is then loaded by that id, and its
 * fields are copied under fixed keys. An unknown bill yields an empty map rather than null.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 单据最近一次流程实例的属性：实例、流程定义、状态、发起人与时间。
 */
public class GetProcInstPropertiesByBusinessKeyCmd implements Command<Map<String, Object>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;

    public GetProcInstPropertiesByBusinessKeyCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> props = new HashMap<>(16);
        Long procInstId = new GetProcInstIdByBusinessKeyCMD(businessKey).execute(commandContext);
        if (procInstId == null) {
            return props;
        }
        // Loaded by the id just found, from the same historic instance store.
        HistoricProcessInstanceEntity hi = commandContext.getHistoricProcessInstanceEntityManager().findById(procInstId);
        props.put("processInstanceId", hi.getId());
        props.put("processDefinitionId", hi.getProcessDefinitionId());
        props.put("businessKey", hi.getBusinessKey());
        props.put("entityNumber", hi.getEntityNumber());
        props.put("billNo", hi.getBillNo());
        props.put("processType", hi.getProcessType());
        props.put("startUserId", hi.getStartUserId());
        // The start time is taken from the instance's creation date.
        props.put("startTime", hi.getCreateDate());
        props.put("endTime", hi.getEndTime());
        props.put("endType", hi.getEndType());
        props.put("activityName", hi.getActivityName());
        // ended is derived rather than stored: it is true exactly when an end time is set, so a
        // running instance gives false along with a null endTime.
        props.put("ended", hi.getEndTime() != null);
        return props;
    }
}
