/*
 * Implements the job-handling strategy for event-center jobs, reading and writing EvtJobEntity
 * rows through the EvtJobDAO singleton, with lookups routed by a database route key derived from a
 * source. A queue message resolves to a job by id once its request context has been restored. Most
 * of the work is in findExpiredJobs. It skips jobs whose root job the cache marks as executing and
 * moves jobs older than a day to the dead-letter table under a cache mark. It re-locks the
 * remaining candidates and writes their lock fields in one batched update. findJobs returns an
 * empty list.
 */
package kd.bos.bec.engine.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.EvtUtils;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * @Description 任务查找策略
 */

public class DistributeEvtJobHandleStrategy  implements JobHandleStrategy {

    protected Log logger = LogFactory.getLog(this.getClass());
    /**
     * The engine configuration must be set before findExpiredJobs runs, because that method uses
     * it for locking and for the dead-letter command.
     */
    private ProcessEngineConfigurationImpl pf;
    /**
     * Used by findJob, updateJobState and updateJobErrorMsg; findExpiredJobs uses its dbKey
     * argument instead.
     */
    private String dbRouteKey;
    /**
     * When false, setSource ignores later calls, so the key fixed by the constructor stays in
     * place.
     */
    private boolean sourceCanChange = true;

    /**
     * With this constructor dbRouteKey stays null until setSource is called.
     */
    public DistributeEvtJobHandleStrategy() {
    }

    public DistributeEvtJobHandleStrategy(String source, boolean sourceCanChange) {
        this.sourceCanChange = sourceCanChange;
        this.dbRouteKey = JobHandleStrategyFactory.getDBRouteKey(source);
    }

    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.pf = processEngineConfiguration;
    }

    public void setSource(String source) {
        if(this.sourceCanChange) {
            // The current key is logged before it is replaced, so the log shows the old route key
            // next to the new source.
            this.logger.info("DistributeEvtJobHandleStrategy#setSource:dbRouteKey={},source={}", this.dbRouteKey, source);
            this.dbRouteKey = JobHandleStrategyFactory.getDBRouteKey(source);
        }

    }

    @Override
    public EvtJobEntity extraMessageToJob(Map jsonObject) {
        if (jsonObject != null) {
            // The request context in "jobHandlerConfiguration" is restored before the job lookup,
            // so that the lookup runs afterwards.
            String configuration = (String)jsonObject.get("jobHandlerConfiguration");
            if (WfUtils.isNotEmpty(configuration)) {
                WfUtils.restoreRequestContext(configuration);
            }
            // The id entry must be stored as a Long; an Integer or String value fails this cast.
            Long id = (Long)jsonObject.get("id");
            // The cache flag is ignored; the lookup always goes to the DAO with this strategy's
            // route key.
            return this.findJob(id, false);
        } else {
            return null;
        }
    }

    public void notifyJobFinished(ExecuteJob jobEntity) {
        // A null job is ignored; otherwise the row is deleted.
        if (jobEntity != null) {
            this.deleteJob(jobEntity);
        }
    }

    @Override
    public void deleteJob(ExecuteJob jobEntity) {
        EvtJobDAO dao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        // The job must be an EvtJobEntity, or this cast fails.
        dao.deleteJob((EvtJobEntity) jobEntity);
    }

    @Override
    public EvtJobEntity findJob(Long id, boolean cache) {
        EvtJobDAO jobDao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        return jobDao.findById(id, this.dbRouteKey);
    }

    @Override
    public List<EvtJobEntity> findExpiredJobs(String dbKey) {
        List<EvtJobEntity> result = new ArrayList();
        EvtJobDAO jobDao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        List<EvtJobEntity> ret = jobDao.findExpiredJobs(dbKey);
        if (ret != null && !ret.isEmpty()) {
            List<Object[]> params = new ArrayList();
            List<ServiceInfo> services = WfCommonUtil.getServiceNodes();
            boolean jobrecordMoveMark = WfConfigurationUtil.getJobRecordMoveMark();
            for (EvtJobEntity entity : ret) {
                if (WfUtils.isEmpty(entity.getId())) {
                    continue;
                }
                // A root job the cache marks as executing is logged and left untouched; it is not
                // added to the result or to the batch update.
                if (WfCacheHelper.isCurrentExecutingJob(entity.getRootJobId())) {
                    this.logger.info(String.format("job[%s] 正在被执行,这么罕见的情况都被你遇到了，在执行消息的过程中，服务停止了，此时job被锁定，标志无法解除，只能手工处理了。", entity.getId()));
                    continue;
                }
                // Because && binds tighter than ||, a job is handled when its state is neither
                // PREEXECUTING nor EXECUTING, or when its executor is not alive. For example, an
                // EXECUTING job on a live executor is skipped, while the same job on a dead
                // executor is handled.
                if (!JobStateEnum.PREEXECUTING.getNumber().equals(entity.getState()) && !JobStateEnum.EXECUTING.getNumber().equals(entity.getState()) || !EvtUtils.checkJobExecutorAlive(entity, services)) {
                    try {
                        // 创建超过一天的job移入死信任务
                        if (jobrecordMoveMark && entity.getCreateDate() != null && (new Date(WfUtils.now().getTime() - 86400000L)).after(entity.getCreateDate())) {
                            String markId = String.format("wf/movetodeadjob/%s", entity.getId());
                            boolean flag = false;

                            try {
                                // The move happens only when putting the mark returns a positive
                                // count. flag ensures only a mark put by this call is removed
                                // afterwards.
                                if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                                    flag = true;
                                    DynamicObject queryDLJob = null;

                                    try {
                                        // A failed load is logged and treated as not found, so the
                                        // move command is still attempted.
                                        queryDLJob = BusinessDataServiceHelper.loadSingle(entity.getRootJobId(), "evt_deadletterjob");
                                    } catch (Exception exception) {
                                        this.logger.warn(ExceptionUtils.getExceptionStackTraceMessage(exception));
                                    }

                                    if (queryDLJob == null) {
                                        // The move runs under a requires-new transaction
                                        // configuration with a generic engine exception as its
                                        // recorded cause.
                                        CommandConfig commandConfig = this.pf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                                        WFEngineException needEx = new WFEngineException(new RuntimeException(ResManager.loadKDString("底层组件异常", "EvtJobEntityManagerImpl_1", "bos-wf-engine", new Object[0])), WFErrorCode.jobUnKnowError());
                                        this.pf.getCommandExecutor().execute(commandConfig, new MoveEvtJobToDeadLetterJobCmd(entity, needEx));
                                    }

                                    // The job row is deleted whether it was moved here or already
                                    // had a dead-letter entry.
                                    this.deleteJob(entity);
                                }
                            } finally {
                                if (flag) {
                                    WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
                                }

                            }
                            // Old jobs stay out of the result whether or not the mark was
                            // obtained.
                            continue;
                        }

                        JobUtil.setJobLockProperty(entity, this.pf, this.pf.getAsyncExecutor());
                        if (JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState())) {
                            // An EXECUTING job is put back to PREEXECUTING so it can be picked up
                            // again under the new lock.
                            entity.setState(JobStateEnum.PREEXECUTING.getNumber());
                        }

                        // The element order (lock expiration, lock owner, retries, state, id) must
                        // match what jobDao.update expects for each row.
                        params.add(new Object[]{entity.getLockExpirationTime(), entity.getLockOwnerId(), entity.getRetries(), entity.getState(), entity.getId()});
                        JSONObject jsonObject = JSON.parseObject(entity.getJobHandlerConfiguration());
                        if (jsonObject != null) {
                            String appNumForSubApp = jsonObject.getString("appNumForSubApp");
                            this.logger.debug(String.format("findExpiredJobs--Id[%s]--AppId--[%s]", entity.getId(), appNumForSubApp));
                            // When the handler configuration parses to an object, its
                            // "appNumForSubApp" value is copied onto the entity.
                            entity.setAppNumForSubApp(appNumForSubApp);
                        }

                        result.add(entity);
                    } catch (Exception e) {
                        // A failure for one job is logged and only that job is dropped from the
                        // result; the loop continues with the rest.
                        this.logger.error(String.format("job[%s] occurs error when acquiring query in distributejob, error msg is [%s]", entity.getId(), WfUtils.getExceptionStacktrace(e)));
                    }
                }
            }

            if (!params.isEmpty()) {
                // One batched update covers every re-locked job and is skipped when there are
                // none.
                jobDao.update(dbKey, params);
            }
        }
        return result;
    }

    @Override
    public void updateJobState(ExecuteJob job,boolean cache) {
        EvtJobDAO dao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        // The cache flag is ignored; the state is written with this strategy's route key.
        dao.updateState(this.dbRouteKey, job);
    }
    public void updateJobErrorMsg(Long id,String msg)
    {
        // Error messages go through the workflow JobDAO singleton rather than EvtJobDAO, still
        // using this strategy's route key.
        JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        dao.updateErrorMsg(this.dbRouteKey,id,msg);
    }
    @Override
    public List<ExecuteJob> findJobs(List<Long> ids, boolean cache) {
        // Always returns a new empty list, whatever ids are passed.
        return new ArrayList();
    }

}
