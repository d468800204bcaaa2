/*
 * Consumes workflow job messages from the scheduler and runs each job under distributed locks.
 * execute checks the engine and message, rebuilds the JobEntity through a JobHandleStrategy chosen
 * by the job map's "source", and handles two devops job types directly. Any other job either goes
 * once through coreExecute or through executeBySmart, which drains a thread-held FIFO queue of
 * jobs through coreExecute. coreExecute applies node rate limiting, skips jobs already running,
 * locks on the root job id and may add a business lock whose repeat strategy decides what happens
 * to competing jobs. Thread-local state set before execution is cleared in finally blocks.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.limiter.Limiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.ExecuteAsyncRunnable;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.service.WfJobThreadTruck;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * @discription 消费单元
 */
public class WfJobHandler extends AbstractJobHandler {

	private static final Log log = LogFactory.getLog(WfJobHandler.class);

	public WfJobHandler() {
	}

	/**
	 * The body is empty: the engine configuration is looked up from the default process engine on
	 * every execute call instead.
	 */
	@Deprecated
	public WfJobHandler(ProcessEngineConfigurationImpl processEngineConfiguration) {
	}

	/**
	* <b>summary：</b>接收并执行工作流任务，messageInfo或jobInfo为空时只记录日志。
	**/
	@Override
	public void execute(RequestContext rc, MessageInfo messageInfo, JobInfo jobInfo) {

		// Without a default engine or its configuration the message is dropped after an error log;
		// nothing is recorded on the job.
		ProcessEngineConfigurationImpl processEngineConfiguration = null;

		if (ProcessEngines.getDefaultProcessEngine() != null) {

			processEngineConfiguration = ProcessEngines.getDefaultProcessEngine()
					.getProcessEngineConfiguration();
		}

		if (processEngineConfiguration == null) {
			log.error("流程启动失败，请联系管理员。");
			return;
		}

		// Either argument being null ends the call with only an info log; the job is neither
		// retried nor marked.
		if (null == messageInfo || null == jobInfo) {
			log.info("接收到的信息为空,这怎么可能？-------------");
			return;
		}

		// 执行Job
		jobInfo = messageInfo.fetchJobInfo();
		// The jobInfo argument is replaced by the one fetched from messageInfo. Its params must
		// hold the serialized job as a Map under "job", whose "source" selects the strategy and
		// whose "jobHandlerType" routes the devops cases below.
		Map jobJsonObject = (Map) (jobInfo.getParams()).get("job");// jobInfo的params中存的job，这个job是序列化的json。

		if (jobJsonObject == null) {
			log.debug(String.format("Job fetched from MQ is illegal Job, source error, unable to find parsing class,message task[%s],source[null]!",messageInfo.getTaskId()));
			return;
		}

		String source = (String) jobJsonObject.get("source");
		JobHandleStrategy jobHandleStrategy = getJobHandleStrategy(source, processEngineConfiguration);

		if (jobHandleStrategy == null) {
			log.debug(String.format("jobHandleStrategy is null: source[%s]", source));
			return;
		}

		// getWfJob yields null for a missing or empty job map, or when the strategy cannot turn it
		// into an entity; null is treated as an already processed job and dropped.
		JobEntity wfJob = getWfJob(jobHandleStrategy, jobInfo);

		if (wfJob == null) {
			log.debug(String.format("The job fetched from MQ is empty, probably the job has already been processed,message task[%s]!",messageInfo.getTaskId()));
			return;
		}
		// 测试用调度job
		if ("async-devops-testmqschedule-job".equals(jobJsonObject.get("jobHandlerType"))) {
			// The two devops types are checked only after the entity resolves, so a devops message
			// whose job is gone is dropped above. Neither type passes through the locks or
			// coreExecute.
			WorkflowDevopsService.create().finishTestingMsgJobToMq((Long) jobJsonObject.get("id"));
			return;
		}
		if ("async-devops-recoversyserror-job".equals(jobJsonObject.get("jobHandlerType"))) {
			WorkflowDevopsService.create().repairSysErrorProcessInstance();
			return;
		}

		// 追踪
		collectConsumingJobs();

		// In smart mode the first queue entry reuses wfJob and the strategy already resolved, and
		// further jobs queued on this thread may run within this same call.
		if (WfUtils.isSyncRunSmart()) {
			executeBySmart(wfJob, jobHandleStrategy, messageInfo, jobInfo, processEngineConfiguration);
		} else {
			coreExecute(wfJob, jobHandleStrategy, messageInfo, jobInfo, processEngineConfiguration);
		}

	}

	/**
	 * Runs one job: rate limit, duplicate-execution filters, root-job lock, optional business
	 * lock, then ExecuteAsyncRunnable. Progress notes gather in sb. Any Throwable stores its stack
	 * trace as the job's error message and is rethrown. The outer finally always sends follow-up
	 * jobs to MQ and clears thread-local state, so the next job on this thread starts clean.
	 */
	private void coreExecute(JobEntity wfJob, JobHandleStrategy jobHandleStrategy, MessageInfo messageInfo,
			JobInfo jobInfo, ProcessEngineConfigurationImpl processEngineConfiguration) {

		StringBuilder sb = new StringBuilder();
		String taskId = messageInfo.getTaskId();
		Long jobId = null;
		// The jobInfo parameter is overwritten from messageInfo here, so the value passed in is
		// never read.
		jobInfo = messageInfo.fetchJobInfo();
		sb.append(String.format("prepare to execute schedule task [%s]", taskId));
		long start = System.currentTimeMillis();
		// These stay empty when the method returns during rate limiting, because they are filled
		// only after it. The finally block then skips the start-process cache removal.
		String businesskey = "";
		String jobhandleType = "";
		String entityNumber = "";
		try {

			// Only "async-continuation" jobs with an element id are limited, with one limiter key
			// per process node. For example, element id "UserTask1" gives the key
			// "wf_node_UserTask1".
			if (WfUtils.isNotEmpty(wfJob.getElementId()) && WfUtils.isNotEmpty(wfJob.getJobHandlerType())
					&& ("async-continuation").equalsIgnoreCase(wfJob.getJobHandlerType())) {
				try {
					// 按节点限流
					String uuid = String.format("wf_node_%s", wfJob.getElementId());
					// 尝试限流
					Limiter.checkAndRecord(uuid);
				} catch (KDException e) {
					// Only the over-limit error code cancels the job, writing a reason through
					// updateJobErrorMsg and returning before execution. Any other KDException is
					// swallowed, and other Throwables are only logged, so the job then proceeds.
					if (e.getErrorCode() == BosErrorCode.limitOverMaxCount) {
						log.info("limit job sucess.");
						try{
							jobHandleStrategy.updateJobErrorMsg(wfJob.getId(),
									"flow job is canceled to execute by Limiter.");
						}catch(Exception exp){
							log.info(exp.getMessage());
						}
						return;
					}
				}catch(Throwable exp) {
					log.error("limit job error.");
				}
			}

			jobhandleType = wfJob.getJobHandlerType();
			businesskey = wfJob.getBusinessKey();
			entityNumber = wfJob.getEntityNumber();

			// repeatJob decides later whether a business lock is taken. WfTraceType holds the job
			// in thread-local trace state, which the outer finally reads to send follow-up jobs.
			RepeatJobModel repeatJob = wfJob.getRepeatJobModel();

			WfTraceType wfTraceType = WfTraceType.create();
			wfTraceType.setJobInfo(wfJob, repeatJob);

			// Paired with removeExtraVariableFromThreadTruck in the outer finally, which runs on
			// every exit path after this point.
			putExtraVariableInThreadTruck(wfJob);// 额外的信息放到threadLocal

			jobId = wfJob.getId();
			// 如果是本地正在执行的，则直接过滤不处理
			if (WfCacheHelper.isCurrentExecuting(wfJob.getId(), wfJob.getBusinessKey())) {
				sb.append(String.format(
						"job[%s] is executing, and since distributed locks can fail, it's rare to filter by caching the running jobId while taking pressure off the lock!",
						jobId));
				return;
			}

			// job已处于执行状态且执行节点存活时，更新缓存后直接返回
			if (JobStateEnum.PREEXECUTING.getNumber().equals(wfJob.getState())
					|| JobStateEnum.EXECUTING.getNumber().equals(wfJob.getState())) {
				// A job stored as pre-executing or executing is skipped only if its recorded
				// executor is among the live service nodes. If that node is gone, the job falls
				// through and runs here.
				List<ServiceInfo> services = WfCommonUtil.getServiceNodes();
				boolean alive = WfCommonUtil.isServiceNodeAlive(services, wfJob.getExecutor());
				if (alive) {
					WfCacheHelper.putCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey(),
							wfJob.getEntityNumber());
					log.info(String.format("job[%s] 正在执行中，执行机状态正常，更新缓存。", wfJob.getId()));
					return;
				}
			}

			// 使用根job的lockkey
			String lockKey = String.format("wf/jobexecute/%s", wfJob.getRootJobId());
			// All jobs under one root share this lock key, so they run one at a time. The
			// description embeds this job's id, which the lock-failure branch reads to tell
			// whether the holder is this same job.
			String lockDesc = String.format(
					ResManager.loadKDString("执行JOB[%s]", "WfJobHandler_1", "bos-wf-engine"), wfJob.getId());

			try (DLock lock = DLock.create(lockKey, lockDesc).fastMode()) {

				// tryLock(3000) waits a bounded time. Try-with-resources releases the root lock
				// when the block ends, including on exceptions.
				boolean lockNotNeededOrSuccess = lock.tryLock(3000);
				if (lockNotNeededOrSuccess) {

					try {
						// The executor is set to this host and instance, the same kind of value
						// the live-node check above compares for later deliveries of this job.
						wfJob.setRootTraceNo(RequestContext.get().getTraceId());
						wfJob.setExecutor(WfCommonUtil.getServiceNodeIpInstanceId(WfUtils.getServerHost(), Instance.getInstanceId()));
						WfCacheHelper.putCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey(),wfJob.getEntityNumber());

						WfCacheHelper.removeAddressPks(wfJob.getEntityNumber(), wfJob.getBusinessKey());

						// 增加缓存
						if (RuntimeUtil.isRunningJob(wfJob.getJobHandlerType())) {
							WfCacheHelper.putExecutingBusinesskeysByEntityNumber(wfJob.getBusinessKey(),
									wfJob.getEntityNumber());
							sb.append(String.format("putExecutingBusinesskeysByEntityNumber[%s],businesskey[%s]",
									wfJob.getId(), wfJob.getBusinessKey()));
						}
						// 分布式锁控制并发场景
						sb.append(String.format("Job[%s][%s] is locked to execute",wfJob.getId(), wfJob.getRootJobId()));

						// 执行过程

						if (repeatJob != null && WfUtils.isNotEmpty(repeatJob.getLockKey()) && !WfUtils.isSyncRun()) {

							// The business lock is taken only when repeatJob has a lock key and
							// sync-run mode is off. Its description embeds the job id and handler
							// type so the contention branches can test whether the holder is the
							// same type or the same job.
							String bizLockKey = String.format("wf/bizlock/%s", repeatJob.getLockKey());
							String bizLockDesc = String.format(
									ResManager.loadKDString("业务锁定[%1$s-%2$s]", "WfJobHandler_5", "bos-wf-engine"),
									wfJob.getId(), wfJob.getJobHandlerType());

							try (DLock tlock = DLock.create(bizLockKey, bizLockDesc).fastMode()) {
								// DISCARD. Suppose job 42 of type T loses the lock and the
								// holder's description contains T but not 42. Job 42 is then
								// marked completed with a discard note and saved. If the holder is
								// another type, is job 42 itself, or the lock info is gone, job 42
								// is left untouched.
								if (RepeatJobModel.JobLockedStrategy.DISCARD == (repeatJob.getRepeatJobStrategy())) {
									boolean lockSuccess = tlock.tryLock(3000);
									if (lockSuccess) {
										ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob,
												processEngineConfiguration);
										asyncRunnable.run();

									} else {
										String msg = String.format(
												"Job[%s] type[%s] lockkey[%s] is locked and executing by another thread.",
												jobId, wfJob.getJobHandlerType(), repeatJob.getLockKey());
										sb.append(msg);

										DLockInfo bizLockInfo = DLock.getLockInfo(bizLockKey);
										boolean sameTypeJob = false;
										boolean current = false;
										if (bizLockInfo != null) {
											sameTypeJob = (bizLockInfo.getDesc() != null
													&& bizLockInfo.getDesc().contains(wfJob.getJobHandlerType()));
											current = (bizLockInfo.getDesc() != null
													&& bizLockInfo.getDesc().contains(String.valueOf(wfJob.getId())));
										} else {
											sb.append(String.format("Job[%s] lockInfo is null. ", wfJob.getId()));
										}

										if (sameTypeJob && !current) {
											wfJob.setState(JobStateEnum.COMPLETED.getNumber());
											String eMsg = wfJob.getExceptionMessage();
											if (WfUtils.isNotEmpty(eMsg)) {
												wfJob.setExceptionMessage(
														eMsg + " [discard because of another job thread locked]");
											} else {
												wfJob.setExceptionMessage(
														"[discard because of another job thread locked]");
											}

											jobHandleStrategy.updateJobState(wfJob, true);

											// Only when no wf_job row with this id is found
											// through QueryServiceHelper is the finished notice
											// also sent through the strategy.
											boolean sameDB = QueryServiceHelper.exists("wf_job", jobId);
											if (!sameDB) {
												jobHandleStrategy.notifyJobFinished(wfJob);
											}
										}
									}

								} else if (RepeatJobModel.JobLockedStrategy.SERIAL == (repeatJob.getRepeatJobStrategy())) {

									// SERIAL tries the lock without waiting. The winner runs its
									// job, then hands over queued jobs in finally, whether or not
									// the job succeeded. Losers store their id in the cache under
									// the lock key.
									boolean lockSuccess = tlock.tryLock();
									if (lockSuccess) {
										try {
											ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob,
													processEngineConfiguration);
											asyncRunnable.run();
										}
										// 无论执行成功与否，都处理缓存中的下一个串行job
										finally {

											try {
												// With the optimization on and less than 1000*60*2 =
												// 120000 ms since start, cached serial jobs run one
												// after another on this thread while it still holds
												// the business lock. If the first job ended at 30 s,
												// the next cached job starts at once.
												if (WfConfigurationUtil.isSerialJobMqOptimizeEnabled() && System.currentTimeMillis()-start < Long.valueOf(1000L*60*2)) {
													while(true) {
														Long nextJobId = WfCacheHelper.getNextSerialJob(repeatJob.getLockKey());
														if (WfUtils.isEmpty(nextJobId)) {
															sb.append("Serial sync loop: no more jobs in cache.");
															break;
														}
														// The loop stops at the first cached id whose job is
														// missing, completed or errored, without looking
														// further.
														JobEntity nextJob = (JobEntity) jobHandleStrategy.findJob(nextJobId, false);
														if (nextJob == null || JobStateEnum.COMPLETED.getNumber().equals(nextJob.getState()) || JobStateEnum.ERRORED.getNumber().equals(nextJob.getState())) {
															sb.append(String.format("Serial sync loop: job[%s] invalid, skip.", nextJobId));
															break;
														}
														// A failing queued job is only noted in sb and the
														// loop goes on, so one error does not stop the
														// chain.
														try {
															ExecuteAsyncRunnable nextRunnable = new ExecuteAsyncRunnable(nextJob, processEngineConfiguration);
															nextRunnable.run();
															sb.append(String.format("Serial sync loop: job[%s] executed synchronously.", nextJobId));
														} catch (Exception e) {
															sb.append(String.format("Serial sync loop: job[%s] error: %s", nextJobId, WfUtils.getExceptionStacktrace(e)));
														}
														// Past 120000 ms, one more cached job is looked up.
														// If it can still run, the business lock is released
														// before the job is sent to MQ so its consumer can
														// take the lock. The loop then ends either way.
														if (System.currentTimeMillis()-start < Long.valueOf(1000L*60*2)) {
															continue;
														}
														Long remainingJobId = WfCacheHelper.getNextSerialJob(repeatJob.getLockKey());
														if (WfUtils.isNotEmpty(remainingJobId)) {
															JobEntity remainingJob = (JobEntity) jobHandleStrategy.findJob(remainingJobId, false);
															if (remainingJob != null && !JobStateEnum.COMPLETED.getNumber().equals(remainingJob.getState()) && !JobStateEnum.ERRORED.getNumber().equals(remainingJob.getState())) {
																try {
																	tlock.unlock();
																} catch (Exception e) {
																	sb.append(String.format("unlock error %s.", WfUtils.getExceptionStacktrace(e)));
																}
																JobUtil.sendJobToMQ(remainingJob);
																sb.append(String.format("Serial sync loop: time exceeded, send job[%s] to MQ.", remainingJobId));
															}
														}
														break;
													}
												} else {
													// 下一个记录 再次发送
													Long nextJobId = WfCacheHelper.getNextSerialJob(repeatJob.getLockKey());
													if (WfUtils.isNotEmpty(nextJobId)) {
														JobEntity job = (JobEntity) jobHandleStrategy.findJob(nextJobId,
																false);
														if (job != null && !JobStateEnum.COMPLETED.getNumber()
																.equals(job.getState())&& !JobStateEnum.ERRORED.getNumber()
																.equals(job.getState())) {
															// 先释放业务锁，再发送下一个job到MQ
															try {
																tlock.unlock();
															} catch (Exception e) {
																sb.append(String.format("unlock error %s.",
																		WfUtils.getExceptionStacktrace(e)));
															}

															JobUtil.sendJobToMQ(job);
															sb.append(String.format(
																	"Serial strategy lock key[%s], resend next job[%s] to mq",
																	repeatJob.getLockKey(), nextJobId));
														} else {
															sb.append(String.format(
																	"resend next job[%s] is not exist in db or status not satisfied.",
																	nextJobId));
														}
													} else {
														sb.append("resend next job is empty.");
													}
												}
											} catch (Exception e) {
												// Handover failures are only noted in sb, so they do
												// not turn this job's own run into an error.
												sb.append(String.format(
														"resend next job[%s] is errord,exception is [%s]", jobId,
														WfUtils.getExceptionStacktrace(e)));
											}

										}
									} else {
										// 加入到缓存
										// 把id放到缓存中，当job完成时，缓存中取下一个，然后发送到MQ
										DLockInfo lockInfo = DLock
												.getLockInfo(String.format("wf/bizlock/%s", repeatJob.getLockKey()));
										// The losing job is cached unless the holder's description
										// already contains its own id, which means the same job
										// holds the lock. Missing lock info also caches it.
										if (lockInfo != null) {
											boolean current = (lockInfo.getDesc() != null
													&& lockInfo.getDesc().contains(String.valueOf(wfJob.getId())));
											if (!current) {
												String key = repeatJob.getLockKey();
												WfCacheHelper.putSerialJobIds(key, wfJob.getId());
												sb.append(String.format("job[%s] lock key is locked,put it to cache.",
														wfJob.getId()));
											} else {
												sb.append(String.format("job[%s] has been locked for execution.",
														wfJob.getId()));
											}
										} else {
											String key = repeatJob.getLockKey();
											WfCacheHelper.putSerialJobIds(key, wfJob.getId());
											sb.append(String.format("job[%s] lockInfo is null,put it to cache.",
													wfJob.getId()));
										}
									}

								} else {
									// Any other strategy blocks in lock() until the business lock
									// is free, so same-key jobs never overlap. It then triggers
									// the next cached serial job in the same way as SERIAL.
									tlock.lock();
									ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob,
											processEngineConfiguration);
									asyncRunnable.run();
									try {
										// 下一个记录 再次发送
										Long nextJobId = WfCacheHelper.getNextSerialJob(repeatJob.getLockKey());
										if (WfUtils.isNotEmpty(nextJobId)) {
											JobEntity job = (JobEntity) jobHandleStrategy.findJob(nextJobId, false);
											if (job != null && !JobStateEnum.COMPLETED.getNumber()
													.equals(job.getState()) && !JobStateEnum.ERRORED.getNumber()
													.equals(job.getState())) {
												// 先释放业务锁，再发送下一个job到MQ
												try {
													tlock.unlock();
												} catch (Exception e) {
													sb.append(String.format("unlock error %s.",
															WfUtils.getExceptionStacktrace(e)));
												}

												JobUtil.sendJobToMQ(job);
												sb.append(String.format(
														"NOTHING strategy completed, trigger serial job[%s] from cache, lock key[%s]",
														nextJobId, repeatJob.getLockKey()));
											}
										}
									} catch (Exception e) {
										sb.append(String.format(
												"trigger serial job error after NOTHING execution, %s",
												WfUtils.getExceptionStacktrace(e)));
									}
								}
							}
						} else {
							// Without a business lock key, or in sync-run mode, the job runs under
							// the root-job lock only.
							ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
							asyncRunnable.run();
						}
					} finally {
						// Clearing the executing state here, whatever the business-lock outcome,
						// keeps a later delivery of this job from being filtered by the local
						// cache check.
						WfCacheHelper.removeCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey());
					}

				} else {

					String msg = String.format(
							"Job[%s] is locked and executing by another thread,currentThread:[%s-%s]", jobId,
							Thread.currentThread().getId(), Thread.currentThread().getName());
					sb.append(msg);

					// 删除当前的数据
					DLockInfo lockInfo = DLock.getLockInfo(String.format("wf/jobexecute/%s",wfJob.getRootJobId()));
					boolean current = (lockInfo != null && lockInfo.getDesc() != null
							&& lockInfo.getDesc().contains(String.valueOf(wfJob.getId())));

					if (!current) {
						sb.append(String.format("job[%s] is removed because of has locked", jobId));
						jobHandleStrategy.deleteJob(wfJob);
					}
				}
			}

			// Early returns above skip these events. The second event fires only when the job's
			// historic process instance carries a testing plan id.
			if (processEngineConfiguration.getEventDispatcher().isEnabled() && (WfUtils.isTesting())) {
				// 触发Job执行完成事件
				processEngineConfiguration.getEventDispatcher().dispatchEvent(
						ActivitiEventBuilder.createEntityEvent(ActivitiEventType.JOB_EXECUTION_FINISH, wfJob));

				// 执行测试方案Job时，触发事件
				WorkflowService service = ServiceFactory.getService(WorkflowService.class);
				if (WfUtils.isNotEmpty(wfJob.getProcessInstanceId())) {
					HistoricProcessInstanceEntity hiproinst = (HistoricProcessInstanceEntity) service
							.getRepositoryService().findEntityById(wfJob.getProcessInstanceId(), "wf_hiprocinst",
									"testingPlanId");
					if (hiproinst != null && WfUtils.isNotEmpty(hiproinst.getTestingPlanId())) {

						processEngineConfiguration.getEventDispatcher().dispatchEvent(
								ActivitiEventBuilder.createEntityEvent(ActivitiEventType.JOB_FINISH_DOTESTINGPLAN,
										wfJob));
					}

				}

			}

			long end = System.currentTimeMillis();
			// The cost runs from the start of coreExecute and is noted only on the normal path.
			sb.append(String.format("job[%s],taskId[%s] execute normally,cost [%s]ms", jobId, taskId, (end - start)));

		} catch (Throwable exp) {

			long end = System.currentTimeMillis();
			String error = WfUtils.getExceptionStacktrace(exp);
			log.error(String.format("job[%s] is faild to execute with unknow exception,msg is [%s],cost [%s]ms",
					taskId, error, (end - start)));
			// jobId is still null if the failure came before it was assigned, for example during
			// rate limiting. No error message is stored then.
			if (jobHandleStrategy != null && WfUtils.isNotEmpty(jobId)) {
				try {
					jobHandleStrategy.updateJobErrorMsg(jobId, error);
				} catch (Exception e) {
					log.info(e.getMessage());
				}
			}

			// Rethrown after recording so the caller sees the failure. In smart mode this also
			// ends the queue loop.
			throw exp;
		} finally {

			// Jobs gathered in the trace during execution are sent to MQ here, so they go out even
			// when execution failed.
			if (WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null) {
				List<JobEntity> jobs = WfTraceType.get().getJobInfo().getJobsAfterJobExecute();
				if (jobs != null && !jobs.isEmpty()) {
					JobUtil.sendJobToMQ(jobs);
				}
			}

			// executeBySmart calls coreExecute repeatedly on the same thread, so clearing trace
			// and ThreadTruck keys here gives each queued job its own state.
			WfTraceType.getOrCreate().clear();
			removeExtraVariableFromThreadTruck();

			// 移除缓存
			if ("start-process-event".equals(jobhandleType) && WfUtils.isNotEmpty(businesskey)
					&& WfUtils.isNotEmpty(entityNumber)) {
				// The start-process entry is removed whether the job ran, failed or was skipped,
				// as long as both keys were captured.
				WfCacheHelper.removeCurrentStartProcessBusinessKey(entityNumber, businesskey);
			}

		}

	}

	/**
	 * The factory is queried with the source and an empty second argument. A strategy it returns
	 * is given this source and the engine configuration before use; null means no strategy exists
	 * for the source.
	 */
	private JobHandleStrategy getJobHandleStrategy(String source,
			ProcessEngineConfigurationImpl processEngineConfiguration) {
		JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, "");
		if (strategy != null) {
			strategy.setSource(source);
			strategy.setProcessEngineConfiguration(processEngineConfiguration);
			return strategy;
		}
		return null;
	}

	/**
	 * Resolves the strategy for queued jobs from their own message. When the job map is missing,
	 * the source is "" and the factory decides the result.
	 */
	private JobHandleStrategy getJobHandleStrategy(JobInfo jobInfo,
			ProcessEngineConfigurationImpl processEngineConfiguration) {
		Map jobJsonObject = (Map) (jobInfo.getParams()).get("job");
		String source = jobJsonObject != null ? (String) jobJsonObject.get("source") : "";
		JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, "");
		if (strategy != null) {
			strategy.setSource(source);
			strategy.setProcessEngineConfiguration(processEngineConfiguration);
			return strategy;
		}
		return null;
	}

	/**
	* <b>summary：</b>同步执行，依次处理队列中的job，包含自身
	 **/
	private void executeBySmart(JobEntity wfJob, JobHandleStrategy rootStrategy, MessageInfo messageInfo,
			JobInfo jobInfo, ProcessEngineConfigurationImpl processEngineConfiguration) {
		// 采用FIFO队列结构，队列放入线程变量中，便于执行过程中追加job
		Queue<JobExecuteCtx> jobExecQueue = new LinkedList<>();
		// The root entry is recognised later by this hashCode, captured before queueing.
		JobExecuteCtx theJobExecCtx = new JobExecuteCtx(wfJob, messageInfo, jobInfo);
		int rootJobHashCode = theJobExecCtx.hashCode();
		jobExecQueue.add(theJobExecCtx);

		// Queue and counter sit in WfJobThreadTruck under "handler_queue" and "queue_job_count".
		// The loop runs until no entry remains, including entries added while earlier jobs ran.
		WfJobThreadTruck.put("handler_queue", jobExecQueue);
		WfJobThreadTruck.put("queue_job_count", 0);

		while (!jobExecQueue.isEmpty()) {
			JobExecuteCtx currentJobExecCtx = jobExecQueue.poll();

			// The root entry uses the strategy resolved in execute. Other entries resolve their
			// own, and a null strategy skips only that entry.
			boolean isRootJob = rootJobHashCode == currentJobExecCtx.hashCode();

			JobHandleStrategy strategy;
			if (!isRootJob) {
				strategy = this.getJobHandleStrategy(currentJobExecCtx.getJobInfo(), processEngineConfiguration);
			} else {
				strategy = rootStrategy;
			}

			if (strategy == null) {
				log.debug(String.format("jobHandleStrategy is null: job[%s]", currentJobExecCtx.getJobInfo().getId()));
				continue;
			}

			// An exception rethrown by coreExecute leaves this loop, so entries still queued are
			// not run in this call.
			executeBySmartPerJob(strategy, currentJobExecCtx, processEngineConfiguration);
		}
	}

	/**
	 * An entry without an entity is rebuilt from its message's job map. If that also gives null,
	 * the entry is skipped as already processed.
	 */
	private void executeBySmartPerJob(JobHandleStrategy jobHandleStrategy, JobExecuteCtx currentJobExecCtx,
			ProcessEngineConfigurationImpl processEngineConfiguration) {
		MessageInfo messageInfo = currentJobExecCtx.getMessageInfo();
		JobInfo jobInfo = messageInfo.fetchJobInfo();

		JobEntity wfJob = currentJobExecCtx.getWfJob();
		if (wfJob == null) {
			wfJob = getWfJob(jobHandleStrategy, jobInfo);
		}

		if (wfJob == null) {
			log.debug(String.format("The queued job is empty, probably the job has already been processed,message task[%s]!", messageInfo.getTaskId()));
			return;
		}

		coreExecute(wfJob, jobHandleStrategy, messageInfo, jobInfo, processEngineConfiguration);
	}

	@SuppressWarnings("unchecked")
	private void putExtraVariableInThreadTruck(JobEntity wfJob) {
		// Reads the job's handler configuration JSON. separateStorageKey is set when it is a
		// non-empty string, businessObjectDataSource when it is non-null, and noLoginRequired only
		// when variables is a Map holding Boolean.TRUE. For example,
		// {"variables":{"noLoginRequired":"true"}} holds a string, so the flag is not set.
		String configuration = wfJob.getJobHandlerConfiguration();
		if (WfUtils.isNotEmpty(configuration)) {
			Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);

			if (WfUtils.isNotEmptyForMap(payload)) {
				// 将扩展变量放入当前线程，供后续执行取用
				if (WfUtils.isNotEmpty((String) payload.get("separateStorageKey"))) {
					ThreadTruck.put("separateStorageKey", payload.get("separateStorageKey"));
					log.info(String.format("add separate storage key[%s]", payload.get("separateStorageKey")));
				}
				if (payload.get("businessObjectDataSource") != null) {
					ThreadTruck.put("businessObjectDataSource", payload.get("businessObjectDataSource"));
					log.info(String.format("add business object data source[%s]", payload.get("businessObjectDataSource")));
				}

				Object variables = payload.get("variables");
				if (variables instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) variables).get("noLoginRequired"))) {
					ThreadTruck.put("noLoginRequired", true);
					log.info("add no login required key.");
				}
			}
		}
	}

	/**
	 * Removes all three keys unconditionally, even those never set for this job.
	 */
	private void removeExtraVariableFromThreadTruck() {
		ThreadTruck.remove("separateStorageKey");
		ThreadTruck.remove("businessObjectDataSource");
		ThreadTruck.remove("noLoginRequired");
	}

	private static void collectConsumingJobs() {
		// A new SimpleDateFormat per call avoids sharing that non-thread-safe class between
		// consumer threads. The pattern groups counts per minute, so a message at 09:07 lands in a
		// bucket ending "0907", and each call adds 1.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		String dimValue = format.format(WfUtils.now());
		IndicatorInfo indicatorInfo = new IndicatorInfo("asyncMessageMinutelyConsumer", dimValue, 1, Boolean.TRUE);
		WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
	}

	/**
	 * Returns null for a null jobInfo or a missing or empty job map. Otherwise the strategy turns
	 * the map into a JobEntity.
	 */
	private static JobEntity getWfJob(JobHandleStrategy jobHandleStrategy, JobInfo jobInfo) {
		if (jobInfo == null) {
			return null;
		}

		Map jsonObject = (Map) (jobInfo.getParams()).get("job");
		if (jsonObject == null || jsonObject.isEmpty()) {
			return null;
		}

		return (JobEntity) jobHandleStrategy.extraMessageToJob(jsonObject);
	}
}
