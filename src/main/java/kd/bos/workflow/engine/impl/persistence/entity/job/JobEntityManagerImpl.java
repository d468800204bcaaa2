/*
 * Stores and queries workflow job records, adding trace and recovery logic on top of the generic
 * entity manager it extends. Every insert goes through doInsert, which copies an operation root
 * trace id into the job's JSON handler configuration before the superclass insert; the id comes
 * from the source job, the root job or the current request. findJobsToExecute scans for jobs whose
 * lock expired within a configurable window and skips jobs held by a distributed lock or a live
 * executor. It moves day-old jobs to dead letters when configured, re-locks the rest and writes
 * them back in one batch. The other finders filter by state, business key or instance;
 * saveOrUpdateByVerifySql queues raw insert or update SQL on the job record tables.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.DeadLetterJobLastHandleCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchVerifySqlInfo;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.SuspendJobsByProcInstMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * 作业实体管理类
 */
public class JobEntityManagerImpl extends AbstractEntityManager<JobEntity> implements JobEntityManager {

    /**
     * Cache matcher handed to getList by findJobsByProcessInstanceId, together with the process
     * instance id; one instance is shared by all calls on this manager.
     */
    private SuspendJobsByProcInstMatcher  suspendJobMatcher = new SuspendJobsByProcInstMatcher();

    /**
     * All engine services, such as the clock and the async executor used while re-locking jobs,
     * are reached through the configuration passed to the superclass.
     */
    public JobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * Builds an empty in-memory entity of the given dynamic object type; nothing is written to the
     * database here.
     */
    @Override
    public JobEntityImpl create(String dynObjTypeName) {
        return new JobEntityImpl(dynObjTypeName);
    }

    /**
     * 插入一条job记录
     */
    @Override
    public boolean insertJobEntity(JobEntity timerJobEntity) {
        // Always fires the create event and always reports true, because doInsert has no path that
        // returns false.
        return doInsert(timerJobEntity, true);
    }

    /**
     * Same path as insertJobEntity, but the caller chooses whether the create event fires, and the
     * result is dropped.
     */
    @Override
    public void insert(JobEntity jobEntity, boolean fireCreateEvent) {
        doInsert(jobEntity, fireCreateEvent);
    }

    /**
     * 执行插入作业方法
     * 
     * @param fireCreateEvent 是否触发创建事件
     */
    protected boolean doInsert(JobEntity e, boolean fireCreateEvent) {
        // 增加操作的分布式调用链ID，存入JobHandlerConfiguration
        // 如果一条新job记录有srcJobId，则使用上级job的操作根traceId
        try {
            // 从当前job的srcJobId或rootJobId上获取根traceId
            String srcJobOperationRootTraceId = this.getJobOperationRootTraceId(e);
            // 如果SrcJobId=0 且 没有 operationRootTraceId，则当前traceId，作为业务的根traceId
            this.buildJobOperationRootTraceId(e, srcJobOperationRootTraceId);

        }
        catch (Exception error) {
            // 写入分布式调用链ID失败时忽略，不影响作业插入
        }

        // 代码继续执行，走父类的方法插入
        super.insert(e, fireCreateEvent);
        // A job with no root job becomes its own root, using the id it holds once the superclass
        // insert has run; the value is only set on the entity here and this method writes nothing
        // more.
        if (WfUtils.isEmpty(e.getRootJobId())) {
            e.setRootJobId(e.getId());
        }
        return true;
    }

    /**
     * 尝试从srcJob或rootJob上，获取根traceId
     */
    private String getJobOperationRootTraceId(JobEntity jobEntity) {
        // Chooses whose trace id to inherit: a job with no source job but a nonzero root job reads
        // its root; a job with no source and no root returns null; any other job reads its source
        // job. Example: srcJobId 0 and rootJobId 42 reads job 42, while srcJobId 7 reads job 7
        // whatever the root is.
        if (jobEntity.getSrcJobId() == 0
                && null != jobEntity.getRootJobId()
                && 0 != jobEntity.getRootJobId()) {
            return this.getOperationRootTraceId(jobEntity.getRootJobId());
        }
        else if (jobEntity.getSrcJobId() == 0) {
            // 如果当前job的srcJobId=0，则无需获取上级job的操作根traceId，因为本身就是一个操作根traceId
            return null;
        }
        else {
            // 如果当前job的srcJobId!=0，则需要获取上级job的操作根traceid，作为当前job的操作根traceid
            return this.getOperationRootTraceId(jobEntity.getSrcJobId());
        }
    }

    /**
     * 获取指定job中的 JobHandlerConfiguration里面的操作 根 traceId
     */
    private String getOperationRootTraceId(long jobId) {
        // 如果jobId=0，直接返回null
        if (jobId == 0) {
            // Zero is treated as "no job", so no query is made.
            return null;
        }

        // 通过jobId 查询job的JobHandlerConfiguration的JSONString
        JobEntity jobEntity = findById(jobId, "id,jobHandlerConfiguration");
        // Only the id and handler configuration columns are loaded, which is all that is read
        // here.
        if (null == jobEntity)
            return null;
        String configuration = jobEntity.getJobHandlerConfiguration();
        // A job without configuration cannot carry a trace id, so the lookup ends with null.
        if (WfUtils.isEmpty(configuration)) {
            return null;
        }
        else {
            // 读取JobHandlerConfiguration字符串获取traceId
            JSONObject jsonObject = JSONObject.parseObject(configuration);
            // A malformed configuration makes parseObject throw; doInsert catches that and the job
            // is inserted without a trace id.
            return jsonObject.getString("operation_root_trace_id");
        }
    }

    /**
     * 设置JobHandlerConfiguration中的操作根traceId
     * 
     * @param jobEntity 待存入job实体
     * @param srcOperationRootTraceId 上游job的操作根traceId
     */
    private void buildJobOperationRootTraceId(JobEntity jobEntity, String srcOperationRootTraceId) {
        // The second and third branches make the same assignment; only a job with no source job
        // and no inherited trace id takes the current request's trace id. A job with a source job
        // whose configuration has no trace id is given null.
        if (jobEntity.getSrcJobId() == 0
                && WfUtils.isEmpty(srcOperationRootTraceId)) {
            // 如果当前jobTrace自身就是一个【操作的根记录】，那么他记录的根traceId，就是自身的traceId
            setJobOperationRootTraceId(jobEntity, RequestContext.get().getTraceId());
        }
        else if (jobEntity.getSrcJobId() == 0
                && WfUtils.isNotEmpty(srcOperationRootTraceId)) {
            // 根job上已记录操作根traceId，则沿用该traceId
            setJobOperationRootTraceId(jobEntity, srcOperationRootTraceId);
        }
        else {
            // 如果当前jobTrace自身不是一个【操作的根记录】，那么他记录的操作的跟traceId，使用上级job的跟traceId
            setJobOperationRootTraceId(jobEntity, srcOperationRootTraceId);
        }
    }

    /**
     * 设置JobHandlerConfiguration中的操作根traceId
     * 
     * @param jobEntity 待存入job实体
     * @param srcOperationRootTraceId 上游job的操作根traceId
     */
    private static void setJobOperationRootTraceId(JobEntity jobEntity, String srcOperationRootTraceId) {
        // Jobs without a handler configuration are left untouched, so they never record a root
        // trace id.
        if (WfUtils.isEmpty(jobEntity.getJobHandlerConfiguration())) {
            return;
        }
        // The configuration is parsed, changed and serialized again, so any other keys in it are
        // kept; a configuration that is not valid JSON makes this throw, and the caller swallows
        // the error.
        JSONObject localJsonObject = JSONObject.parseObject(jobEntity.getJobHandlerConfiguration());
        localJsonObject.put("operation_root_trace_id", srcOperationRootTraceId);
        jobEntity.setJobHandlerConfiguration(localJsonObject.toJSONString());
    }

    /**
     * 查找锁已过期需要重新执行的任务，默认最多捞取200条
     */
    @Override
    public List<JobEntity> findJobsToExecute(Page page) {
        // Only jobs that pass every check below reach this list and the batch update; skipped jobs
        // are not returned.
        List<JobEntity> result = new ArrayList<>();
        Date now = getClock().getCurrentTime();
        // 默认从两天前开始扫描
        Object val = WfConfigurationUtil.getConfigCenterVal("acquireStep");
        // Scan window in days; a missing value keeps 2, and a value that fails to parse is logged
        // and also keeps 2.
        int step = 2;
        try {
            if (val != null) {
                step = Integer.parseInt(String.valueOf(val));
            }
        }
        catch (Exception e) {
            logger.warn("val\u5728step\u7c7b\u578b\u8f6c\u6362\u65f6\u51fa\u9519\uff01\u539f\u56e0\uff1a%s" + e.getMessage());
        }
        // 每次捞取job记录条数
        val = WfConfigurationUtil.getConfigCenterVal("acquire.limit");
        // Maximum rows read per scan; a missing or unparsable config value keeps 200.
        int limit = 200;
        try {
            if (val != null) {
                limit = Integer.parseInt(String.valueOf(val));
            }
        }
        catch (Exception e) {
            logger.warn("val\u5728limit\u7c7b\u578b\u8f6c\u6362\u65f6\u51fa\u9519\uff01\u539f\u56e0\uff1a%s" + e.getMessage());
        }
        // The window runs from step days back up to now; with step 2 the start lies 2 * 86,400,000
        // = 172,800,000 ms before now. The long literals keep the product from overflowing int for
        // large steps.
        Date startTime = new Date(now.getTime() - (step * 24L * 60L * 60L * 1000L));

        // Only unfinished states are eligible: created, pre-executing and executing.
        List<String> param = new ArrayList<>();
        param.add(JobStateEnum.CREATED.getNumber());
        param.add(JobStateEnum.PREEXECUTING.getNumber());
        param.add(JobStateEnum.EXECUTING.getNumber());

        // A lock expiring after now is still held, so only locks that have already expired inside
        // the window qualify.
        QFilter q1 = new QFilter("lockExpirationTime", ">=", startTime);
        QFilter q2 = new QFilter("lockExpirationTime", "<=", now);
        QFilter q3 = new QFilter("state", "in", param);

        List<Long> ids = new ArrayList<Long>(200);
        // Only ids are queried first, oldest lock expiry first, so the limit keeps the
        // longest-stalled jobs; the full records are loaded afterwards in one batch.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("findJobsToExecute", "wf_job",
                "id", new QFilter[] { q1, q2, q3 }, "lockExpirationTime asc", limit)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }

        // Nothing matched, so the loader, the lock checks and the update are all skipped.
        if (ids.size() <= 0) {
            return result;
        }

        DynamicObject[] jobRecordDoc = BusinessDataServiceHelper.load(ids.toArray(new Long[0]),
                EntityMetadataCache.getDataEntityType("wf_job"));
        // Each loaded dynamic object is wrapped as a job entity through the superclass create.
        List<JobEntity> ret = Arrays.stream(jobRecordDoc).map(e -> create(e)).collect(Collectors.toList());

        List<Object[]> params = new ArrayList<>();
        if (ret != null && ret.size() > 0) {
            // 获取服务节点信息，用来与job中的执行机比较判断
            List<ServiceInfo> services = WfCommonUtil.getServiceNodes();

            // Read once per scan; when true, jobs older than a day are sent to dead letters
            // instead of being run again.
            boolean jobrecordMoveMark = WfConfigurationUtil.getJobRecordMoveMark();

            for (JobEntity entity : ret) {
                // A job without an id cannot be updated by id, so it is skipped.
                if (WfUtils.isEmpty(entity.getId()))
                    continue;

                // 正在被执行的job不发送消息
                DLockInfo lockInfo = DLock.getLockInfo(String.format(getLockKey(), entity.getRootJobId()));
                // The lock key is built from the root job id, so any job in the same chain that is
                // running blocks this one as well.
                if (lockInfo != null) {
                    logger.debug(
                            String.format("job[%s] \u6b63\u5728\u88ab\u6267\u884c,\u4e0d\u4f1a\u91cd\u590d\u53d1\u9001\u6d88\u606f\u3002", entity.getId()));
                    continue;
                }

                // 处于preExecuting，executing状态的job，需检查其执行机是否存活
                if (!JobStateEnum.PREEXECUTING.getNumber().equals(entity.getState())
                        && !JobStateEnum.EXECUTING.getNumber().equals(entity.getState())) {
                    // 如果job状态不是preexecuting，executing，直接处理
                }
                else {
                    // 检查job执行机是否存活
                    // 如果job的执行机已经宕机，立即接管其作业任务
                    if (!checkJobExecutorAlive(entity, services)) {
                        // checkJobExecutorAlive returns true only when the executor is gone, so a
                        // job whose executor is still alive is skipped, and a job whose executor
                        // is down is taken over.
                        continue;
                    }
                }

                try {
                    // 如果任务创建时间早于一天前，则将此任务移到死信中
                    if (jobrecordMoveMark && entity.getCreateDate() != null
                            && new Date(WfUtils.now().getTime() - 86400 * 1000).after(entity.getCreateDate())) {
                        WFEngineException e1 = new WFEngineException(
                                new RuntimeException(
                                        ResManager.loadKDString("\u5e95\u5c42\u7ec4\u4ef6\u5f02\u5e38", "EvtJobEntityManagerImpl_1", "bos-wf-engine")),
                                WFErrorCode.jobUnKnowError());
                        // The job goes to dead letters with a generic engine error and is left out
                        // of the batch update.
                        moveDeadLetterJob(entity, e1);
                        continue;
                    }
                    // 生成LockOwnerId,LockExpirationTime属性,防止hang job
                    JobUtil.setJobLockProperty(entity, processEngineConfiguration, getAsyncExecutor());
                    // 修改state的值为preExecuting,防止hang job，保证没有其他节点第二次捞到该job
                    if (JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState())) {
                        // 重新捞取的executing状态的任务，将其变更为PreExecuting状态，表示此状态不稳定
                        entity.setState(JobStateEnum.PREEXECUTING.getNumber());
                    }

                    // 更新job属性
                    params.add(new Object[] { entity.getLockExpirationTime(), entity.getLockOwnerId(),
                            entity.getRetries(), entity.getState(), entity.getId() });

                    result.add(entity);
                }
                catch (Exception e) {
                    // A failure only drops this job from the result and the update; the remaining
                    // jobs are still processed.
                    logger.error(String.format("job[%s] occurs error when acquiring query in wfs job, error msg is [%s]",
                            entity.getId(), WfUtils.getExceptionStacktrace(e)));
                }
            }
        }

        // 更新
        if (!params.isEmpty()) {
            // All re-locked jobs are written in one batch call instead of once per job.
            updateJob(params);
        }

        return result;
    }

    /**
     * 将作业移到死信作业，通过缓存标记防止重复处理
     */
    protected void moveDeadLetterJob(JobEntity entity, WFEngineException e) {
        // The cache key is unique per job, e.g. job 123 gives "wf/movetodeadjob/123", so two
        // callers for one job contend on one mark.
        String markId = String.format("wf/movetodeadjob/%s", entity.getId());
        boolean flag = false;
        try {
            // A result above zero means this caller set the mark; otherwise another caller holds
            // it and the job is left alone.
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                new DeadLetterJobLastHandleCmd(entity, e, false).execute(Context.getCommandContext());
            }
        }
        finally {
            // The mark is cleared in finally so that a failing command does not leave the job
            // blocked; a caller that never set the mark does not clear it.
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

    /**
     * Format template filled with the root job id, e.g. root job 55 gives "wf/jobexecute/55"; it
     * is protected so a subclass can point at another lock namespace.
     */
    protected String getLockKey() {
        return "wf/jobexecute/%s";
    }

    protected void updateJob(List<Object[]> params) {
        // The DAO is taken from the shared type container, which registers the singleton on first
        // use.
        JobDAO jobDao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        jobDao.update(DBRoute.workflow.getRouteKey(), params);
    }

    /**
     * Returns true when the job's executor node is not among the live services, meaning the caller
     * may take the job over; the cached execute state is refreshed for a live executor and removed
     * for a dead one.
     */
    protected boolean checkJobExecutorAlive(JobEntity entity, List<ServiceInfo> services) {
        boolean jobContinue = false;
        // 执行机存活则刷新缓存，否则清除缓存并返回true以接管任务
        boolean alive = WfCommonUtil.isServiceNodeAlive(services, entity.getExecutor());
        if (alive) {
            logger.info(String.format("job[%s] \u6b63\u5728\u6267\u884c\u4e2d\uff0c\u6267\u884c\u673a\u72b6\u6001\u6b63\u5e38\uff0c\u66f4\u65b0\u7f13\u5b58\u3002", entity.getId()));
            WfCacheHelper.putCurrentExecuteJobState(entity.getId(), entity.getBusinessKey(),
                    entity.getEntityNumber());
        }
        else {
            jobContinue = true;
            logger.info(String.format("job[%s] \u6b63\u5728\u6267\u884c\u4e2d\uff0c\u539f\u6267\u884c\u673a\u5df2\u5b95\u673a\uff0c\u5220\u9664\u7f13\u5b58\u3002", entity.getId()));
            WfCacheHelper.removeCurrentExecuteJobState(entity.getId(), entity.getBusinessKey());
        }
        return jobContinue;
    }

    @Override
    public List<JobEntity> findJobsByExecutionId(final Long executionId) {

        // Only unfinished jobs of the execution are returned; completed or errored jobs are not.
        EntityQueryBuilder eb = this.createQueryBuilder().addFilter("executionId", executionId).addFilter("state",
                "in", new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(),
                        JobStateEnum.EXECUTING.getNumber() });

        return this.findByQueryBuilder(eb);
    }

    @Override
    public List<JobEntity> findJobsByProcessInstanceId(final Long processInstanceId) {
        // A null fields value leaves the builder's default columns in place.
        return findJobsByProcessInstanceId(processInstanceId, null);
    }

    @Override
    public List<JobEntity> findJobsByProcessInstanceId(final Long processInstanceId, final String fields) {

        // Same active-state filter as the execution lookup, but results go through getList with
        // the suspend-job matcher instead of a plain query.
        EntityQueryBuilder eb = this.createQueryBuilder().addFilter("processInstanceId", processInstanceId)
                .addFilter("state", "in",
                        new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(),
                                JobStateEnum.EXECUTING.getNumber() });

        // Empty or null fields leave the builder's default select list.
        if (WfUtils.isNotEmpty(fields)) {
            eb.setSelectFields(fields);
        }

        return getList(eb, suspendJobMatcher, processInstanceId, true);
    }

    /**
     * 根据任务的信息查找任务中对应的job信息
     */
    @Override
    public List<JobEntity> findJobByMsgTypeAndBusKey(String[] type, String businessKey) {
        List<JobEntity> list = new ArrayList<>();
        // A null or empty type array returns an empty list without querying.
        if (type == null || type.length <= 0) {
            return list;
        }
        QFilter q1 = new QFilter("businessKey", "=", businessKey);
        QFilter q2 = new QFilter("jobHandlerType", "in", type);
        // Only unfinished jobs match, so finished jobs with the same business key and type are
        // ignored.
        QFilter q3 = new QFilter("state", "in",
                new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(),
                        JobStateEnum.EXECUTING.getNumber() });

        QFilter[] q = { q1, q2, q3 };
        list = this.findByQueryFilters(q);
        return list;
    }

    @Override
    public void delete(final JobEntity entity, boolean fireDeleteEvent) {
        // The job count is kept only when counting is on globally and for this execution; it is
        // lowered before the superclass delete runs.
        if (WfUtils.isNotEmpty(entity.getExecutionId()) && isExecutionRelatedEntityCountEnabledGlobally()) {
            CountingExecutionEntity executionEntity = (CountingExecutionEntity)getExecutionEntityManager().findById(entity.getExecutionId());
            if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
                executionEntity.setJobCount(executionEntity.getJobCount() - 1);
            }
        }

        super.delete(entity, fireDeleteEvent);
    }

    protected void removeExecutionLink(JobEntity jobEntity) {
        // Detaches the job from the in-memory job list of its execution; a job without an
        // execution, or whose execution is not found, is ignored.
        if (WfUtils.isNotEmpty(jobEntity.getExecutionId())) {
            ExecutionEntity execution = getExecutionEntityManager().findById(jobEntity.getExecutionId());
            if (execution != null) {
                execution.getJobs().remove(jobEntity);
            }
        }
    }

    @Override
    public Class<? extends JobEntity> getManagedEntityClass() {
        return JobEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Default column list; findJobsByProcInstId, findJobsByBusinessKey and
        // findJobsByBusinessKeys fall back to it when no fields are given.
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,retries,entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype,jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,rootTraceNo,executor,success,endTime,duration,state,source,rootJobId,biztraceno,orgunitid,orgviewid";
    }

    @Override
    public JobEntity findLastestJobByRootJobId(Long rootJobId) {
        // All jobs sharing the root are loaded, newest creation date first, and only the first is
        // kept.
        EntityQueryBuilder eb = this.createQueryBuilder().addFilter("rootJobId", rootJobId)
                .orderBy("createDate desc");

        List<JobEntity> list = this.findByQueryBuilder(eb);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        else {
            // Null means no job carries this root job id.
            return null;
        }
    }

    @Override
    public void deleteJobByBusinessKey(String businessKey) {
        // Deletes every job with this business key, whatever its state, in one filter-based delete
        // with no per-entity events.
        QFilter[] filters = { new QFilter("businessKey", "=", businessKey) };
        deleteByFilters(filters);
    }

    @Override
    public List<JobEntity> findJobsByProcInstId(Long procInstId, String fields) {
        // Unlike findJobsByProcessInstanceId, this queries directly without the suspend-job
        // matcher and falls back to getSelectFields when no fields are given.
        EntityQueryBuilder<JobEntity> queryBuilder = this.createQueryBuilder();
        // 流程实例Id查询
        queryBuilder.addFilter("processInstanceId", procInstId);

        // 非结束状态
        queryBuilder.addFilter("state", "in",
                new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(),
                        JobStateEnum.EXECUTING.getNumber() });

        // 选定字段
        queryBuilder.setSelectFields(WfUtils.isNotEmpty(fields) ? fields : getSelectFields());

        return this.findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<JobEntity> findJobsByBusinessKey(String businessKey, String fields) {

        // Active jobs only; empty fields fall back to getSelectFields.
        EntityQueryBuilder eb = this.createQueryBuilder().addFilter("businessKey", businessKey)
                .addFilter("state", "in",
                        new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(),
                                JobStateEnum.EXECUTING.getNumber() })
                .setSelectFields(WfUtils.isEmpty(fields) ? getSelectFields() : fields);

        return this.findByQueryBuilder(eb);
    }

    @Override
    public List<JobEntity> findJobsByBusinessKeys(List<String> businessKeys, String fields) {

        // The keys are passed as an array to an "in" filter.
        EntityQueryBuilder eb = this.createQueryBuilder()
                .addFilter("businessKey", "in", businessKeys.toArray(new String[businessKeys.size()]))
                .addFilter("state", "in",
                        new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(),
                                JobStateEnum.EXECUTING.getNumber() })
                .setSelectFields(WfUtils.isEmpty(fields) ? getSelectFields() : fields);

        return this.findByQueryBuilder(eb);
    }

    @Override
    public List<JobEntity> findFinshedJobsByBusinessKeys(List<String> businessKeys) {

        // Only finished jobs, those completed or errored, are matched.
        EntityQueryBuilder<JobEntity> eb = this.createQueryBuilder().addFilter("businessKey", "in", businessKeys)
                .addFilter("state", "in",
                        new String[] { JobStateEnum.COMPLETED.getNumber(), JobStateEnum.ERRORED.getNumber() });

        return this.findByQueryBuilder(eb);
    }

    @Override
    public List<JobEntity> findFinshedJobsByEntityNumbersAndBusinessKeys(List<String> entityNumbers,
            List<String> businessKeys) {

        // 关联entityNumber查询
        EntityQueryBuilder<JobEntity> eb = this.createQueryBuilder().addFilter("businessKey", "in", businessKeys)
                .addFilter("state", "in",
                        new String[] { JobStateEnum.COMPLETED.getNumber(), JobStateEnum.ERRORED.getNumber() })
                .addFilter("entityNumber", "in", entityNumbers)
                // 排除延时广播的 job
                .addFilter("jobHandlerType", "!=", "delay-broadcast").orderBy("id asc");

        return this.findByQueryBuilder(eb);
    }

    /**
     * job数据落库 使用verify框架将数据保存到作业记录表
     */
    @Override
    public void saveOrUpdateByVerifySql(ExecuteJob job, boolean ifWillInsert) {

        // Jobs of type taskMessage or taskTimer go to the task record and task dead-letter tables;
        // every other type uses the general pair.
        String sql = null;
        String tableName = "t_wf_jobrecord";
        String tableName1 = "t_wf_deadletterjob";
        if (job.getJobType().equals("taskMessage") || job.getJobType().equals("taskTimer")) {
            // 任务类型job数据
            tableName = "t_wf_taskjobrecord";
            tableName1 = "t_wf_taskdeadletterjob";
        }
        List<Object[]> params = new ArrayList<Object[]>(1);
        if (ifWillInsert) {
            // Insert-select guarded by two NOT EXISTS checks: a job already in the record table or
            // already in the dead-letter table is not inserted again. The 32 column placeholders
            // are followed by two more for the two fid checks, so the job id appears three times
            // in the parameters.
            sql = "insert into " + tableName
                    + "(fid, ftype, flockexptime, flockownerid, fexclusive, fexecutionid, fprocessinstanceid, fprocdefid, fretries, fduedate, frepeat, fhandlertype, fbusinesskey, foperation,"
                    + " fentitynumber, felementid, fcreatedate, fmodifydate, fsrcjobid, froottraceno, fexecutor, fsuccess, fendtime, fduration, fstate, fsource, "
                    + " frootjobid, fexceptionmsg, fhandlercfg, fbiztraceno, forgunitid, forgviewid)"
                    + "select ?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,?,?,?"
                    + " where not exists (select 1 from " + tableName + " where fid = ?) "
                    + "and not exists (select 1 from " + tableName1 + " where fid = ?)";
            // The JobEntity casts require the job to be a JobEntity. Booleans are stored as the
            // chars '1' and '0', and fendtime takes the current clock time instead of a value from
            // the job. Exception message and handler configuration are passed as they are, while
            // other nulls become 0 or a single space.
            params.add(new Object[] { job.getId(), defultString(job.getJobType()), job.getLockExpirationTime(),
                    defultString(job.getLockOwnerId()), job.isExclusive() ? '1' : '0',
                    defultLong(job.getExecutionId()), defultLong(job.getProcessInstanceId()),
                    defultLong(job.getProcessDefinitionId()), job.getRetries(), job.getDuedate(),
                    defultString(job.getRepeat()), defultString(job.getJobHandlerType()),
                    defultString(job.getBusinessKey()), defultString(job.getOperation()),
                    defultString(job.getEntityNumber()), defultString(job.getElementId()), job.getCreateDate(),
                    job.getModifyDate(), defultLong(job.getSrcJobId()), defultString(job.getRootTraceNo()),
                    defultString(job.getExecutor()), job.isSuccess() ? '1' : '0',
                    Context.getProcessEngineConfiguration().getClock().getCurrentTime(),
                    defultLong(job.getDuration()), defultString(job.getState()), defultString(job.getSource()),
                    defultLong(((JobEntity)job).getRootJobId()), job.getExceptionMessage(),
                    job.getJobHandlerConfiguration(), defultString(job.getBizTraceNo()),
                    defultLong(((JobEntity)job).getOrgUnitId()), defultString(((JobEntity)job).getOrgViewId()),
                    job.getId(), job.getId()});
        }
        else {
            // The update only touches rows still in the created, received or executing state, so a
            // record already finished is not overwritten.
            sql = "update " + tableName
                    + " set fstate = ?,fexceptionmsg = ?,fendtime = ?,fduration = ?,fexclusive = ?,forgunitid = ?,forgviewid = ?,fbiztraceno = ?,fretries = ?,fsuccess = ? where fid = ? and fstate in ('created','received','executing')";
            params.add(new Object[] {defultString(job.getState()), defultString(job.getExceptionMessage()),
                    Context.getProcessEngineConfiguration().getClock().getCurrentTime(),
                    defultLong(job.getDuration()), job.isExclusive() ? '1' : '0',
                    defultLong(((JobEntity)job).getOrgUnitId()), defultString(((JobEntity)job).getOrgViewId()),
                    defultString(job.getBizTraceNo()), job.getRetries(), job.isSuccess() ? '1' : '0',
                    job.getId()});
        }
        // The SQL is added to the current session's verify list here and not run at this point.
        BatchVerifySqlInfo verifySqlInfo = new BatchVerifySqlInfo(sql, params, 1, !ifWillInsert, job.getClass(),job.getId());

        getDbSqlSession().addVerifySqlInfos(verifySqlInfo);

        // 分发实体更新事件
        if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
            // An entity-updated event is sent for inserts and updates alike, but only while the
            // dispatcher is enabled.
            Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(
                ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_UPDATED, job));
        }
    }

    private Long defultLong(Long inputLong) {
        // Null becomes 0, so a missing execution or process id is written as 0 instead of NULL.
        if (inputLong == null) {
            return 0L;
        }
        else {
            return inputLong;
        }
    }

    private String defultString(String inputString) { 
        // Null becomes a single space, e.g. a null lock owner is written as " ", not an empty
        // string or NULL.
        if (inputString == null) { 
            return " ";
        }
        else {
            return inputString;
        }
    }

}
