package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HiUserActInstEntity records.
 */
public interface HiUserActInstEntityManager extends EntityManager<HiUserActInstEntity> {

    List<HiUserActInstEntity> findByActivityAndProinstId(Long activityInstanceId, Long processInstanceId);
}
