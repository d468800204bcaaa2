package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ModelEntity records.
 */
public interface ModelEntityManager extends EntityManager<ModelEntity> {

    List<ModelEntity> findModelEntitiesByIds(List<Long> modelIds, String selectFields);

    /** Stores the model's changes and its modify date. */
    ModelEntity updateModel(ModelEntity model);
}
