package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.context.RequestContext;
import java.util.Map;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ModelModifyLogEntity records.
 */
public interface ModelModifyLogEntityManager extends EntityManager<ModelModifyLogEntity> {

    /** The revision the next change of the scheme gets: one past the highest so far. */
    Integer generateLatestVersion(Long schemeId);

    /** A change record of the element property described by the parameters, not yet stored. */
    ModelModifyLogEntity generateEntity(ResourceEntity resource, IModelModifyLog owner, Process process,
        Map<String, Object> params);
}
