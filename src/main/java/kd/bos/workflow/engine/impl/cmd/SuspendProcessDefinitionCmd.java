/*
 * Disables process definitions and, when asked, suspends their running instances. Definitions are
 * gathered by id or, if no id is given, by key across all versions. Each definition gets the
 * target enable value and is updated, and then its root executions are passed to
 * SuspensionStateUtil with the target instance state. The two protected getters let a subclass
 * reuse this flow with other target values.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 挂起（停用）流程定义：按主键或按编码的全部版本；includeProcessInstances为真时同时挂起其运行中的实例。
 */
public class SuspendProcessDefinitionCmd implements Command<List<ProcessDefinitionEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    protected Long processDefinitionId;
    protected String processDefinitionKey;
    protected Boolean includeProcessInstances;

    public SuspendProcessDefinitionCmd(Long processDefinitionId, String processDefinitionKey,
        Boolean includeProcessInstances) {
        this.processDefinitionId = processDefinitionId;
        this.processDefinitionKey = processDefinitionKey;
        this.includeProcessInstances = includeProcessInstances;
    }

    protected String getTargetEnable() {
        return "disable";
    }

    protected String getTargetInstanceState() {
        return ManagementConstants.SUSPENDED.getStateCode();
    }

    @Override
    public List<ProcessDefinitionEntity> execute(CommandContext commandContext) {
        List<ProcessDefinitionEntity> defs = new ArrayList<>();
        // An id takes priority over the key; an unknown id, or neither id nor key, leaves the list
        // empty, and that empty list is returned without error.
        if (processDefinitionId != null) {
            ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(processDefinitionId);
            if (def != null) {
                defs.add(def);
            }
        } else if (processDefinitionKey != null) {
            defs.addAll(commandContext.getProcessDefinitionEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("key", "=", processDefinitionKey) }));
        }
        for (ProcessDefinitionEntity def : defs) {
            def.setEnable(getTargetEnable());
            commandContext.getProcessDefinitionEntityManager().update(def);
            // Boolean.TRUE.equals treats a null flag as false, so instances are left alone unless
            // the flag is explicitly true.
            if (Boolean.TRUE.equals(includeProcessInstances)) {
                // This query returns every execution of the definition, child executions included.
                List<ExecutionEntity> instances = commandContext.getExecutionEntityManager().findByQueryFilters(
                    new QFilter[] { new QFilter("processdefinitionid", "=", def.getId()) });
                for (ExecutionEntity instance : instances) {
                    // Only a root execution, whose id equals its process instance id, is kept,
                    // since setState already covers all executions and tasks of that instance;
                    // e.g. an instance with three executions is handled once, not three times.
                    if (!instance.getId().equals(instance.getProcessInstanceId())) {
                        continue;
                    }
                    SuspensionStateUtil.setState(commandContext, instance.getId(), getTargetInstanceState());
                }
            }
        }
        // Returns the definitions that were updated, the same objects whose enable value was
        // changed.
        return defs;
    }
}
