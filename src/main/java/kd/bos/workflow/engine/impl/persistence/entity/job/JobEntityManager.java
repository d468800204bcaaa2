/*
 * Declares how jobs are inserted, deleted and looked up: by execution, process instance, business
 * key or keys, message type with business key, root job, and a page of jobs ready to run. Several
 * finders take a fields string beside the key, and create builds a job for a given record type
 * name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Stores and finds JobEntity records.
 */
public interface JobEntityManager extends EntityManager<JobEntity> {

    boolean insertJobEntity(JobEntity timerJobEntity);

    void insert(JobEntity jobEntity, boolean fireCreateEvent);

    /**
     * The Page bounds how many jobs one call returns.
     */
    List<JobEntity> findJobsToExecute(Page page);

    List<JobEntity> findJobsByExecutionId(Long executionId);

    List<JobEntity> findJobsByProcessInstanceId(Long processInstanceId);

    List<JobEntity> findJobsByProcessInstanceId(Long processInstanceId, String fields);

    List<JobEntity> findJobByMsgTypeAndBusKey(String[] type, String businessKey);

    void delete(JobEntity entity, boolean fireDeleteEvent);

    JobEntity findLastestJobByRootJobId(Long rootJobId);

    void deleteJobByBusinessKey(String businessKey);

    List<JobEntity> findJobsByProcInstId(Long procInstId, String fields);

    List<JobEntity> findJobsByBusinessKey(String businessKey, String fields);

    List<JobEntity> findJobsByBusinessKeys(List<String> businessKeys, String fields);

    List<JobEntity> findFinshedJobsByBusinessKeys(List<String> businessKeys);

    List<JobEntity> findFinshedJobsByEntityNumbersAndBusinessKeys(List<String> entityNumbers, List<String> businessKeys);

    void saveOrUpdateByVerifySql(ExecuteJob job, boolean ifWillInsert);

    /**
     * Takes a record type name, the same input JobEntityImpl's name constructor uses to choose its
     * record type.
     */
    JobEntity create(String dynObjTypeName);
}
