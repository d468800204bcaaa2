/*
 * Works in two modes, chosen by the constructor used. The single-instance mode saves one dynamic
 * resource for a process instance and drops the cached model of its definition. The list mode
 * deletes every dynamic resource of the given instances and reports how many were removed.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 保存流程实例的动态资源（实例级的模型调整），返回其主键；
 * 批量形式删除给定实例的动态资源，实例恢复按流程定义运行，返回删除的条数。
 */
public class SaveOrUpdateDynResourceCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private DynamicResourceEntity resource;
    private List<Long> processInstanceIds;
    private String userId;

    public SaveOrUpdateDynResourceCmd(Long processInstanceId, DynamicResourceEntity resource) {
        this.processInstanceId = processInstanceId;
        this.resource = resource;
    }

    public SaveOrUpdateDynResourceCmd(List<Long> processInstanceIds, String userId) {
        this.processInstanceIds = processInstanceIds;
        this.userId = userId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // A non-null list selects the delete mode even when the list is empty, in which case the
        // result is 0.
        if (processInstanceIds != null) {
            int count = 0;
            for (Long procInstId : processInstanceIds) {
                // Count example: instances holding two and zero resources delete two in total and
                // return the text 2.
                for (DynamicResourceEntity res : commandContext.getDynamicResourceEntityManager()
                    .findByProcessInstanceId(procInstId)) {
                    commandContext.getDynamicResourceEntityManager().delete(res);
                    count++;
                }
            }
            return String.valueOf(count);
        }
        // The given instance id replaces whatever instance id the resource carried, before the
        // resource is saved.
        resource.setProcessInstanceId(processInstanceId);
        // Updates only when the resource has an id that already exists in the store; a null id or
        // an unknown id leads to an insert.
        if (resource.getId() != null && commandContext.getDynamicResourceEntityManager().exist(resource.getId())) {
            commandContext.getDynamicResourceEntityManager().update(resource);
        } else {
            commandContext.getDynamicResourceEntityManager().insert(resource);
        }
        // Removing the cached model of the resource's definition makes later model loads read the
        // saved change rather than the cached copy.
        ProcessDefinitionUtil.removeCachedModel(resource.getProcessDefineId(), null);
        return String.valueOf(resource.getId());
    }
}
