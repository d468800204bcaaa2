package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcessConfigEntity records.
 */
public interface ProcessConfigEntityManager extends EntityManager<ProcessConfigEntity> {

    /** The enabled configurations that start a process of the target bill on the event. */
    List<ProcessConfigEntity> findProcessConfigByEventAndTargetEntity(String eventNumber, String targetEntityNumber);
}
