/*
 * Declares two operations: writing one transfer log entry from its parts, and reading back the
 * entries of a process instance. New auditor ids go in as a single String.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds WorksTransferLogEntity records.
 */
public interface WorksTransferLogEntityManager extends EntityManager<WorksTransferLogEntity> {

    void insertWorksTransferLog(Long origAuditorId, String newAuditorIds, Long taskId, Long procDefId, Long roleId, String activityId, String transferType);

    List<WorksTransferLogEntity> getWorksTransferLog(Long processInstanceId);
}
