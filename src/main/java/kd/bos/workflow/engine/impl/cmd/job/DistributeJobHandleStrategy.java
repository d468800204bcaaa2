/*
 * Routes workflow job reads and writes through the JobDAO singleton to the database picked by a
 * route key that is derived from a source, and it recovers expired jobs. findExpiredJobs loads
 * expired rows for an explicit dbKey. It skips jobs whose root job holds a distributed execute
 * lock and refreshes the cache for jobs still running on a live node. It re-claims the remaining
 * jobs with a single batched update, or moves them to the dead-letter table when the move mark is
 * on and they are over a day old. findJob, findJobs, updateJobState and updateJobErrorMsg use the
 * stored route key, which setSource can replace.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

public class DistributeJobHandleStrategy implements JobHandleStrategy {

    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Engine configuration used by findExpiredJobs for lock properties, the async executor and the
     * command executor, so it must be set through setProcessEngineConfiguration before that method
     * re-claims or moves any job.
     */
    private ProcessEngineConfigurationImpl pf;

    // 分布库路由键
    private String dbRouteKey;

    // 保存任务时分发的来源是否可以在过程中改变
    private boolean sourceCanChange = true;

    /**
     * With this constructor dbRouteKey stays null until setSource is called, and sourceCanChange
     * keeps its default of true.
     */
    public DistributeJobHandleStrategy() {
    }

    /**
     * Passing sourceCanChange as false pins the route key, because later setSource calls are then
     * ignored.
     */
    public DistributeJobHandleStrategy(String source, boolean sourceCanChange) {
        this.dbRouteKey = JobHandleStrategyFactory.getDBRouteKey(source);
        this.sourceCanChange = sourceCanChange;
    }

    @Override
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.pf = processEngineConfiguration;
    }

    @Override
    public void setSource(String source) {
        // When the source is pinned the call is dropped silently, so the key set in the
        // constructor stays in force.
        if (sourceCanChange) {
            logger.info("DistributeJobHandleStrategy#setSource:dbRouteKey={},source={}", dbRouteKey, source);
            this.dbRouteKey = JobHandleStrategyFactory.getDBRouteKey(source);
        }
    }

    @Override
    public JobEntity extraMessageToJob(Map jsonObject) {
        if (jsonObject != null) {
            // 执行jobId
            Long id = (Long)jsonObject.get("id");
            // The "id" entry is cast to Long, so the message must carry a Long. A null or missing
            // job simply skips the context restore below.
            JobEntity jobEntity = findJob(id, false);
            if (jobEntity != null && WfUtils.isNotEmpty(jobEntity.getJobHandlerConfiguration())) {
                // 还原流程运行时环境RequestContext，使节点的执行可以拿到RequestContext里的信息
                WfUtils.restoreRequestContext(jobEntity.getJobHandlerConfiguration());
            }
            // The withdraw check runs after the request context has been restored, so a withdrawn
            // job still leaves that context in place but yields null, and the caller does not
            // execute it.
            String entityNumber = (String)jsonObject.get("entityNumber");

            // 当前job已被撤回
            if (WfCacheHelper.existWithdrawDeleteBizJobs(entityNumber, id)) {
                return null;
            }
            return jobEntity;
        }
        return null;
    }

    @Override
    public void notifyJobFinished(ExecuteJob jobEntity) {
        // For this strategy, finishing a job means removing its row.
        deleteJob(jobEntity);
    }

    @Override
    public void deleteJob(ExecuteJob jobEntity) {
        // The DAO is looked up from the singleton container on each call rather than held in a
        // field.
        JobDAO dao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        dao.deleteJob((JobEntity)jobEntity);
    }

    @Override
    public JobEntity findJob(Long id, boolean cache) {
        JobDAO jobDao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        // The lookup is routed by the current dbRouteKey, so a job stored under another source is
        // not found here.
        return jobDao.findById(id, dbRouteKey);
    }

    @Override
    public List<JobEntity> findExpiredJobs(String dbKey) {
        List<JobEntity> result = new ArrayList<>();
        JobDAO jobDao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        List<JobEntity> ret = jobDao.findExpiredJobs(dbKey);
        List<Object[]> params = new ArrayList<>();
        if (ret != null && ret.size() > 0) {
            // 获取系统正常服务节点列表
            List<ServiceInfo> services = WfCommonUtil.getServiceNodes();
            // When this mark is on, expired jobs older than one day are moved to the dead-letter
            // table instead of being re-claimed.
            boolean jobrecordMoveMark = WfConfigurationUtil.getJobRecordMoveMark();
            for (JobEntity entity : ret) {
                // Rows without an id are skipped, so they are never re-claimed or moved.
                if (WfUtils.isEmpty(entity.getId())) {
                    continue;
                }
                // The lock key uses the root job id, so a running sibling under the same root also
                // suppresses resending this job.
                DLockInfo tmp = DLock.getLockInfo(String.format("wf/jobexecute/%s", entity.getRootJobId()));
                if (tmp != null) {
                    logger.info(String.format("job[%s] 正在被执行,不会重复发送消息。", entity.getId()));
                    // 有分布式锁，说明正在执行中
                    continue;
                }
                if (JobStateEnum.PREEXECUTING.getNumber().equals(entity.getState())
                    || JobStateEnum.EXECUTING.getNumber().equals(entity.getState())) {
                    // For jobs still marked pre-executing or executing, the recorded executor is
                    // checked against the current list of live service nodes.
                    boolean alive = WfCommonUtil.isServiceNodeAlive(services, entity.getExecutor());
                    if (alive) {
                        // 正在执行中，执行机在线，更新缓存
                        logger.info(String.format("job[%s] 正在执行中，执行机状态正常，更新缓存。", entity.getId()));
                        WfCacheHelper.putCurrentExecuteJobState(entity.getId(), entity.getBusinessKey(),
                            entity.getEntityNumber());
                        continue;
                    }
                    // 删除缓存
                    logger.info(String.format("job[%s] 正在执行中，原执行机已宕机，删除缓存。", entity.getId()));
                    // The executor is gone, so its cache entry is dropped and the job falls
                    // through to be re-claimed or moved like any other expired job.
                    WfCacheHelper.removeCurrentExecuteJobState(entity.getId(), entity.getBusinessKey());
                }

                try {
                    // The job is re-claimed when the move mark is off, when it has no create date,
                    // or when it was created within the last 86,400,000 ms. For example, with the
                    // mark on, a job created 30 hours ago goes to the else branch, while one
                    // created 2 hours ago is re-claimed.
                    if (!jobrecordMoveMark || null == entity.getCreateDate()
                        || !(new Date(WfUtils.now().getTime() - 3600 * 24 * 1000)).after(entity.getCreateDate())) {
                        // Sets fresh lock owner and expiration from the async executor on the
                        // entity, and these values are then written by the batch update below.
                        JobUtil.setJobLockProperty(entity, pf, pf.getAsyncExecutor());
                        // An executing job is put back to pre-executing so it can be dispatched
                        // again.
                        if (JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState())) {
                            entity.setState(JobStateEnum.PREEXECUTING.getNumber());
                        }
                        // Each row holds lock expiration, lock owner, retries, state and id, in
                        // the order passed to jobDao.update.
                        params.add(new Object[] {entity.getLockExpirationTime(), entity.getLockOwnerId(),
                            entity.getRetries(), entity.getState(), entity.getId()});
                        result.add(entity);
                    } else {
                        // 迁移1天之前的异常数据表
                        String markId = String.format("wf/movetodeadjob/%s", entity.getId());
                        boolean flag = false;
                        try {
                            // Only a positive return lets this caller move the job. The flag
                            // records that the mark was set, so the finally block clears only
                            // marks this caller placed.
                            long start = WfCacheHelper.putCurrentExecuteBySceneAndKey(markId);
                            if (start > 0) {
                                flag = true;
                                DeadLetterJobEntity deadJob =
                                    pf.getCommandExecutor().execute(new GetSingleEntityCmd<>(entity.getRootJobId(), "wf_deadletterjob"));
                                if (null == deadJob) {
                                    // The dead-letter write runs in a new transaction, so it
                                    // commits on its own, apart from the surrounding work.
                                    CommandConfig commandConfig =
                                        this.pf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                                    WFEngineException e = new WFEngineException(
                                        new RuntimeException(
                                            ResManager.loadKDString("底层组件异常", "EvtJobEntityManagerImpl_1", "bos-wf-engine")),
                                        WFErrorCode.jobUnKnowError());
                                    this.pf.getCommandExecutor().execute(commandConfig,
                                        new DeadLetterJobLastHandleCmd(entity, e, true));
                                }
                                // 删除job
                                deleteJob(entity);
                            }
                        } finally {
                            if (flag) {
                                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure is logged and the loop goes on. The failing job is not added to
                    // the result unless it was added before the error.
                    logger.error(String.format("job[%s] occurs error when acquiring query in distributejob, error msg is [%s]",
                        entity.getId(), e.getMessage()));
                }
            }
            // All re-claimed jobs are written in one batch against dbKey, and the batch is skipped
            // when nothing was re-claimed.
            if (!params.isEmpty()) {
                jobDao.update(dbKey, params);
            }
        }
        // Holds only the re-claimed jobs. Skipped, still-running and moved jobs are left out, and
        // an empty DAO result gives an empty list.
        return result;
    }

    @Override
    public void updateJobState(ExecuteJob wfJob, boolean cache) {
        JobDAO dao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        // Written to the database chosen by dbRouteKey, the same key that findJob reads from.
        dao.updateState(dbRouteKey, wfJob);
    }

    @Override
    public void updateJobErrorMsg(Long jobId, String error) {
        JobDAO dao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        dao.updateErrorMsg(dbRouteKey, jobId, error);
    }

    @Override
    public List<ExecuteJob> findJobs(List<Long> ids,boolean cache) {
        JobDAO jobDao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        // Batch lookup routed by the current dbRouteKey.
        return jobDao.findByIds(ids, dbRouteKey);
    }

}
