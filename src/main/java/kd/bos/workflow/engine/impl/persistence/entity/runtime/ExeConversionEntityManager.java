package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ExeConversionEntity records.
 */
public interface ExeConversionEntityManager extends EntityManager<ExeConversionEntity> {

    /** The conversions by which the given bill was made from bills of the process instance. */
    List<ExeConversionEntity> getSourceExeConversionEntities(Long processInstanceId, String entityNumber,
        String businessKey);
}
