/*
 * Reads who started a process instance, when, and for which bill, from the historic process
 * instance record.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 流程实例的申请人信息：申请人、申请时间、单据。
 */
public class GetBizApplierInfoByProInsIdCmd implements Command<Map<String, Object>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    public GetBizApplierInfoByProInsIdCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    /**
     * An unknown id gives an empty map rather than null, so callers never need a null check on the
     * map itself. When the record is found, the keys applierId, applierName, applyTime,
     * businessKey, entityNumber and billNo are always put, though their values may be null.
     */
    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> info = new HashMap<>(8);
        HistoricProcessInstanceEntity hi = commandContext.getHistoricProcessInstanceEntityManager()
            .findById(processInstanceId);
        if (hi == null) {
            return info;
        }
        info.put("applierId", hi.getStartUserId());
        info.put("applierName", hi.getStartName());
        info.put("applyTime", hi.getCreateDate());
        info.put("businessKey", hi.getBusinessKey());
        info.put("entityNumber", hi.getEntityNumber());
        info.put("billNo", hi.getBillNo());
        return info;
    }
}
