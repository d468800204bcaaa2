/*
 * Loads one entity by id, through the unmanaged loader of EntityManagers for entity numbers the
 * context has no manager for and through the resolved manager otherwise; a field list narrows what
 * is loaded.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 按主键获取单个实体，不存在时返回null。
 */
public class GetSingleEntityCmd<T extends Entity> implements Command<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String entityNumber;
    private String fields;

    public GetSingleEntityCmd(Long id, String entityNumber) {
        this(id, entityNumber, null);
    }

    public GetSingleEntityCmd(Long id, String entityNumber, String fields) {
        this.id = id;
        this.entityNumber = entityNumber;
        this.fields = fields;
    }

    @Override
    public T execute(CommandContext commandContext) {
        // A null or zero id returns null without any lookup or manager resolution.
        if (id == null || id == 0L) {
            return null;
        }
        // Checked before get, which throws for an entity with no manager; wf_deployment, when no
        // getter serves it, is loaded as DeploymentEntityImpl instead.
        if (EntityManagers.isUnmanaged(commandContext, entityNumber)) {
            return EntityManagers.loadUnmanaged(entityNumber, id, fields);
        }
        EntityManager<T> manager = EntityManagers.get(commandContext, entityNumber);
        // A field list that WfUtils.isEmpty judges empty loads the whole entity.
        return WfUtils.isEmpty(fields) ? manager.findById(id) : manager.findById(id, fields);
    }
}
