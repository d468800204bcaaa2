package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HiUserActInstEntity records.
 */
public interface HiUserActInstEntityManager extends EntityManager<HiUserActInstEntity> {

    List<HiUserActInstEntity> findByActivityAndProinstId(Long activityInstanceId, Long processInstanceId);

    void deleteByProinstId(Long processInstanceId);

    List<HiUserActInstEntity> findByProcAndLastNodeActInstIds(Long processInstanceId, List<Long> lastNodeActInstIds);

    /** The user activities of the process instance that have not ended. */
    List<HiUserActInstEntity> findCurrentUserActInsts(Long processInstanceId);
}
