/*
 * Finds the process definition a bill enters for an operation and returns it as a field map.
 * AddressProcessCmd picks the definition id from the bill and the operation. The command then
 * looks for that id among the latest definitions for the entity and operation. If it is not there,
 * the map is built from the definition loaded by id. In either case the business key is added.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 单据按操作寻址后最终进入的流程定义（id、number、name、version...），没有匹配的流程时为空。
 */
public class FindFinalLatestProcessDefinitionByEntityTypeCmd implements Command<Map<String, Object>>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The bill is transient, so it does not survive serialization.
     */
    private transient DynamicObject model;
    private String businessKey;
    private String operation;
    private String entityNumber;

    public FindFinalLatestProcessDefinitionByEntityTypeCmd(DynamicObject model, String businessKey, String operation,
        String entityNumber) {
        this.model = model;
        this.businessKey = businessKey;
        this.operation = operation;
        this.entityNumber = entityNumber;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> ret = new HashMap<>();
        Long procDefId = new AddressProcessCmd(operation, model).execute(commandContext);
        // When no definition is addressed, the result is an empty map.
        if (procDefId == null) {
            return ret;
        }
        List<Map<String, Object>> candidates = commandContext.getProcessDefinitionEntityManager()
            .findLatestProcessDefinitionByEntityType(entityNumber, operation);
        for (Map<String, Object> one : candidates) {
            // Ids are compared as text, so a row id held as a number or as a string both match,
            // for example 42 and "42".
            if (one.get("id") != null && procDefId.toString().equals(one.get("id").toString())) {
                ret.putAll(one);
                ret.put("businessKey", businessKey);
                return ret;
            }
        }
        // The addressed definition is not among the latest rows, so it is read directly. The keys
        // version1 and enable1 are written as given here.
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
        // A definition that cannot be found leaves the map empty, without businessKey.
        if (def != null) {
            ret.put("id", def.getId());
            ret.put("number", def.getKey());
            ret.put("name", def.getName() == null ? null : def.getName().getLocaleValue());
            ret.put("version1", def.getVersion());
            ret.put("enable1", def.getEnable());
            ret.put("operation", def.getOperation());
            ret.put("businessKey", businessKey);
        }
        return ret;
    }
}
