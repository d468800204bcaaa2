/*
 * Deletes one row by id through the manager that EntityManagers resolves for the entity number; a
 * number with no manager raises WFEngineException.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 按主键删除实体。
 */
public class DeleteEntityCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String entityNumber;

    public DeleteEntityCmd(Long id, String entityNumber) {
        this.id = id;
        this.entityNumber = entityNumber;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // No existence check is made here; what a missing id does is up to the manager's delete.
        EntityManagers.get(commandContext, entityNumber).delete(id);
        return null;
    }
}
