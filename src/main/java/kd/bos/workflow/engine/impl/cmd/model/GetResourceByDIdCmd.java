/*
 * Looks up a resource row whose deploymentid matches the given deployment key and returns whatever
 * findOneByCondition yields.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * 部署的模型资源。
 */
public class GetResourceByDIdCmd implements Command<ResourceEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long deploymentId;

    public GetResourceByDIdCmd(Long deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public ResourceEntity execute(CommandContext commandContext) {
        // Only the deploymentid filter narrows the query. The null and "id" arguments are handed
        // to findOneByCondition unchanged.
        return commandContext.getResourceEntityManager()
            .findOneByCondition(new QFilter[] { new QFilter("deploymentid", "=", deploymentId) }, null, "id");
    }
}
