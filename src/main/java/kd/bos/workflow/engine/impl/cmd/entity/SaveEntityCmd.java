/*
 * Saves an entity through the manager of its own data entity type, found via EntityManagers, so no
 * entity number is passed in.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 保存实体：已存在则更新，否则新增。
 */
public class SaveEntityCmd<T extends Entity> implements Command<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private T entity;

    public SaveEntityCmd(T entity) {
        this.entity = entity;
    }

    @SuppressWarnings("unchecked")
    public SaveEntityCmd(ExecuteJob job) {
        this.entity = (T) job;
    }

    @Override
    public T execute(CommandContext commandContext) {
        // The entity number is the name of the data object's entity type.
        String entityNumber = entity.getDynamicObject().getDataEntityType().getName();
        EntityManager<T> manager = EntityManagers.get(commandContext, entityNumber);
        // A null or zero id, or an id not yet stored, leads to insert; update returns the
        // manager's result, while insert returns the same instance passed in.
        if (entity.getId() != null && entity.getId() != 0L && manager.exist(entity.getId())) {
            return manager.update(entity);
        }
        manager.insert(entity);
        return entity;
    }
}
