package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcessInfoEntity records.
 */
public interface ProcessInfoEntityManager extends EntityManager<ProcessInfoEntity> {

    void deleteProcessInfoBySchemeId(Long schemeId);

    /** The activities of each given process info, by its id. */
    Map<Long, List<ProcessInfoDetailEntity>> findCustomSchemeActivities(List<Long> processInfoIds);
}
