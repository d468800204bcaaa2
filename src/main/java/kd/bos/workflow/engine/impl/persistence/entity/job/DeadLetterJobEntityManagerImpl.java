/*
 * Stores and looks up dead-letter job rows, and keeps each linked execution's dead-letter job
 * counter in step with them. Lookups build a query with createQueryBuilder, add filters, and run
 * it through findByQueryBuilder, or through getList with a cached matcher. Insert raises the
 * execution's count before the base insert. Delete lowers it after the base delete. Both only act
 * when the job has an executionId and counting is enabled globally and for that execution.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Arrays;
import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.DeadLetterJobsByExecutionIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.DeadLetterJobsByProcessInstanceIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

public class DeadLetterJobEntityManagerImpl extends AbstractEntityManager<DeadLetterJobEntity>
        implements DeadLetterJobEntityManager {
    protected CachedEntityMatcher<DeadLetterJobEntity> deadLetterByExecutionIdMatcher
            = new DeadLetterJobsByExecutionIdMatcher();

    /**
     * Used by findRunningJobsByProcessInstanceId to match dead-letter jobs by process instance id
     * when getList consults its cache.
     */
    protected CachedEntityMatcher<DeadLetterJobEntity> deadLetterByProcessInstanceIdMatcher
            = new DeadLetterJobsByProcessInstanceIdMatcher();

    public DeadLetterJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public DeadLetterJobEntity create(String dynObjTypeName) {
        return new DeadLetterJobEntityImpl(dynObjTypeName);
    }

    @Override
    public Class< ? extends DeadLetterJobEntity> getManagedEntityClass() {
        return DeadLetterJobEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Default column list for this entity; existRunningDeadLetterJob narrows it to id alone
        // with setSelectFields.
        return "id,jobType,exclusive,executionId,processInstanceId,processDefinitionId,exceptionMessage,entityNumber,businessKey,operation,errorCode,errorType,solution,exceptionStackMessage,duedate,repeat,jobHandlerType,jobHandlerConfiguration,createdate,modifydate,elementid,subject,entrabillname,keyversion,srcjobid,rootTraceNo,elementName,biztraceno,orgunitid,orgviewid,retries,processtype,orgunit,bizapp";
    }

    @Override
    public List<DeadLetterJobEntity> findJobsByExecutionId(final Long executionId) {
        // Goes straight to findByQueryBuilder; unlike findRunningJobsByProcessInstanceId, no
        // cached matcher is involved.
        final EntityQueryBuilder eb = this.createQueryBuilder().addFilter("executionId",executionId);
        return this.findByQueryBuilder(eb);
    }

    @Override
    public List<DeadLetterJobEntity> findJobsByProcessInstanceId(final Long processInstanceId) {
        final EntityQueryBuilder eb = this.createQueryBuilder()
                .addFilter("processInstanceId",processInstanceId);
        return this.findByQueryBuilder(eb);
    }

    @Override
    public void insert(DeadLetterJobEntity jobEntity, boolean fireCreateEvent) {
        // Jobs without an execution skip counting. With one, the execution is loaded even when
        // counting turns out to be disabled globally.
        if (jobEntity.getExecutionId()!= null) {
            ExecutionEntity execution = getExecutionEntityManager().findById(jobEntity.getExecutionId());
            if (isExecutionRelatedEntityCountEnabledGlobally()) {
                // The cast relies on the execution manager returning an entity that also
                // implements CountingExecutionEntity.
                CountingExecutionEntity countingExecutionEntity = (CountingExecutionEntity) execution;
                if (isExecutionRelatedEntityCountEnabled(countingExecutionEntity)) {
                    // For example, an execution holding 2 dead-letter jobs goes to 3 before the
                    // row itself is written.
                    countingExecutionEntity.setDeadLetterJobCount(countingExecutionEntity.getDeadLetterJobCount() + 1);
                }
            }
        }
        super.insert(jobEntity,fireCreateEvent);
    }

    @Override
    public void insert(DeadLetterJobEntity jobEntity) {
        // Defaults to firing the create event.
        this.insert(jobEntity,true);
    }

    @Override
    public void delete(final DeadLetterJobEntity jobEntity) {
        // Here the row is removed first (super.delete sends its deleted event), and the execution
        // is then looked up again to lower its count by one. This is the mirror of insert.
        super.delete(jobEntity);

        // Unlike insert, the global flag is tested before the lookup, so no execution is loaded
        // when counting is off.
        if (jobEntity.getExecutionId() != null && isExecutionRelatedEntityCountEnabledGlobally()) {
            CountingExecutionEntity executionEntity = (CountingExecutionEntity)
                    getExecutionEntityManager().findById(jobEntity.getExecutionId());

            if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
                // For example, 3 becomes 2; the code applies no lower bound, so it keeps the count
                // right only if every delete pairs with a counted insert.
                executionEntity.setDeadLetterJobCount(executionEntity.getDeadLetterJobCount() - 1);
            }
        }
    }
    @Override
    public boolean existRunningDeadLetterJob(Long processInstanceId) {
        // Only id is fetched because the caller needs to know whether any row exists, not the row
        // contents.
        EntityQueryBuilder<DeadLetterJobEntity> eb = this.createQueryBuilder().setSelectFields("id")
                .addFilter("processInstanceId", processInstanceId)
                .addFilter("jobHandlerType", "in", RuntimeUtil.getRunningJobStr());
        List<DeadLetterJobEntity> rt = this.findByQueryBuilder(eb);
        // Both a null result and an empty list yield false.
        return rt != null && rt.size() > 0;
    }

    @Override
    public List<DeadLetterJobEntity> findRunningJobsByProcessInstanceId(Long processInstanceId) {
        // Here the running-job handler types are wrapped with Arrays.asList for the "in" filter,
        // whereas existRunningDeadLetterJob passes them unwrapped.
        final EntityQueryBuilder<DeadLetterJobEntity> eb = this.createQueryBuilder()
                .addFilter("processInstanceId", processInstanceId)
                .addFilter("jobHandlerType", "in", Arrays.asList(RuntimeUtil.getRunningJobStr()));
        // The process instance id is passed both as the query parameter and to the matcher, so the
        // query filters and the cached-entity check use the same key.
        return getList(eb,deadLetterByProcessInstanceIdMatcher,processInstanceId,true);
    }
}
