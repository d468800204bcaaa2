/*
 * Turns comments and task handle logs into detail log records and inserts them. Both converters
 * call create() for an empty record, copy a subset of the source's fields into it, and pass it to
 * recordDetailLog, which performs the single insert.
 */
package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds DetailLogEntity records.
 */
public class DetailLogEntityManagerImpl extends AbstractEntityManager<DetailLogEntity> implements DetailLogEntityManager {

    public DetailLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DetailLogEntity> getManagedEntityClass() {
        return DetailLogEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_detaillog";
    }

    @Override
    public void recordDetailLog(CommandContext commandContext, DetailLogEntity detailLog) {
        // This is the one insert point, and both converters route through it, so a change here
        // applies to all three entry methods.
        insert(detailLog, false);
    }

    @Override
    public void recordDetailLogFromComment(CommandContext commandContext, CommentEntity comment) {
        // Copies the type, process instance, activity, business key and entity number, and stores
        // the terminal way as channel. Process definition id, message id and activity name stay
        // unset.
        DetailLogEntity log = create();
        log.setType(comment.getType());
        log.setProcInstId(comment.getProcessInstanceId());
        log.setActivityId(comment.getActivityId());
        log.setBusinessKey(comment.getBusinessKey());
        log.setEntityNumber(comment.getEntityNumber());
        log.setChannel(comment.getTerminalWay());
        recordDetailLog(commandContext, log);
    }

    @Override
    public void recordDetailLogFromTaskHandleLog(CommandContext commandContext, TaskHandleLogEntity handleLog) {
        // Unlike the comment path, this copies the process definition id and leaves entity number
        // unset. Message id and activity name are also left unset.
        DetailLogEntity log = create();
        log.setType(handleLog.getType());
        log.setProcInstId(handleLog.getProcessInstanceId());
        log.setProcDefId(handleLog.getProcessDefinitionId());
        log.setActivityId(handleLog.getActivityId());
        log.setBusinessKey(handleLog.getBusinessKey());
        log.setChannel(handleLog.getTerminalWay());
        recordDetailLog(commandContext, log);
    }
}
