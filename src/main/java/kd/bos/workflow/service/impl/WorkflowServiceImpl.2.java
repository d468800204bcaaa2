package kd.bos.workflow.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EvtConfigurationUtil;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.TriggerEventResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WfJobThreadTruck;
import kd.bos.workflow.service.WorkflowService;

@SuppressWarnings("unchecked")
public class WorkflowServiceImpl implements WorkflowService, IEventService {
	
	private static final Object TRIGGEREVENTSUBSCRIPTJOB;

	private final Log logger = LogFactory.getLog(getClass());

	private RuntimeService runtimeService;

	private void tryTriggerProcess(DynamicObject[] objs, String operation, String procNumber,
			Map<String, Object> variable) {
		assertInServiceAndLog("tryTriggerProcess", objs == null ? null : objs.length, operation, variable);
		if (objs == null || objs.length == 0) {
			logger.debug(String.format("obj is null for [%s]", operation));
			return;
		}

		Map<String, DynamicObject> objsMap = new HashMap<>(objs.length);

		// A duplicate primary key keeps the later object, so ids lists each key once.
		for (DynamicObject o : objs) {
			String pk = o.getPkValue().toString();
			objsMap.put(pk, o);
		}
		List<String> ids = new ArrayList<>(objsMap.keySet());
		// The entity name is taken from the first object. All objects are treated as the same
		// entity.
		String entityNumber = objs[0].getDataEntityType().getName();
		JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());

		// Only the objects returned here go to the engine. ids was copied beforehand and still
		// holds every primary key.
		Collection<DynamicObject> insertObjs = dao.createTableAndFilter(operation, entityNumber, objsMap);
		RuntimeService rs = getRuntimeService();

		// Removes "_fromOperation_" from the variables before they reach the engine. Only its
		// presence is used, to decide delayed sending.
		Object fromOperation = WfUtils.pop(variable, "_fromOperation_");
		if (runtimeService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}

		// Sets serialexecutecount to the filtered count, e.g. 3, only when variables are
		// non-empty, the count is unset and more than one object remains.
		if (variable != null && !variable.isEmpty() && variable.get("serialexecutecount") == null) {
			if (insertObjs.size() > 1) {
				variable.put("serialexecutecount", insertObjs.size());
			}
		}

		List<JobEntity> jobs = rs.tryTriggerProcess(
				insertObjs.toArray(new DynamicObject[insertObjs.size()]), operation, procNumber, variable);
		if (jobs == null || jobs.isEmpty()) {
			return;
		}

		// Inserted before the commit listener is registered, so the same transaction covers the
		// rows.
		dao.insert(jobs, operation, entityNumber);

		// marks the jobs of this operation for delayed sending from the thread copy
		String key = String.format("release-wfJobMsg-%1$s-%2$s", entityNumber, operation);
		// Delayed sending applies only when direct MQ sending is off and the call came from an
		// operation.
		boolean ifSendNotDirectly = !WfConfigurationUtil.ifSendMqDirect() && fromOperation != null;
		if (ifSendNotDirectly) {
			WfJobThreadTruck.put(key, "false");
			logger.debug(key);
		}

		// Sending waits for the transaction to end, so jobs are only published after the rows
		// inserted above are committed. On rollback only the delayed-send marker is cleared.
		TX.addCommitListener(new CommitListener() {

			@Override
			public void onEnded(final boolean rollbacked) {
				if (!rollbacked) {
					WfCacheHelper.putAddressPks(entityNumber, ids);
					int allowance = calculateAllowance();
					if (allowance <= 0) {
						logAllowanceZero(allowance);
						return;
					}
					// Jobs beyond the allowance stay inserted but are not sent from here.
					List<JobEntity> toSend = jobs.stream().limit(allowance).collect(Collectors.toList());
					recordSent(toSend.size());
					dispatch(toSend);
				} else {
					if (WfJobThreadTruck.exists(key)) {
						WfJobThreadTruck.remove(key);
					}
					logger.debug("entityNumber:" + entityNumber + "+pks:" + WfUtils.listToString(ids, ",") + " error！");
				}
			}

			// at most 1000 jobs are sent to mq, counted across a batch operation
			private int calculateAllowance() {
				if (!isBatchOpExec()) {
					return 1000;
				}
				int alreadySent = WfCacheHelper.getAddressLimitSendBefore(entityNumber, operation);
				return Math.max(0, 1000 - alreadySent);
			}

			private void dispatch(List<JobEntity> toSend) {
				if (toSend.isEmpty()) {
					return;
				}
				// Queues the jobs only while the marker set before commit still reads "false".
				// delaySend removes the marker, so another listener sharing this entity/operation
				// key sends directly unless the marker was set again.
				if (ifSendNotDirectly && "false".equalsIgnoreCase((String) WfJobThreadTruck.get(key))) {
					delaySend(toSend);
				} else {
					JobUtil.sendJobToMQ(toSend);
				}
			}

			private void delaySend(List<JobEntity> toSend) {
				WfJobThreadTruck.remove(key);
				// Merges into the map already held for the thread, keyed by job id. A repeated id
				// overwrites its earlier entry.
				Map<Long, String> msgMap = Optional.ofNullable((Map<Long, String>) WfJobThreadTruck.get("wfJobMsg"))
						.orElseGet(HashMap::new);
				// Each value is "source,handlerType,entityNumber" in that order.
				toSend.forEach(j -> msgMap.put(j.getId(),
						String.join(",", j.getSource(), j.getJobHandlerType(), j.getEntityNumber())));
				WfJobThreadTruck.put("wfJobMsg", msgMap);
				logger.debug("workflow onEnded {}", WfUtils.mapToStr(msgMap));
			}

			private void logAllowanceZero(int allowance) {

				logger.info(
						"tryTriggerProcess-entityNumber:{}, created jobs:{}, sendMq:{}, byBatchOp-traceId:{}, byBatchOp-sendBefore:{}",
						entityNumber, jobs.size(), allowance, RequestContext.get().getTraceId(),
						isBatchOpExec() ? WfCacheHelper.getAddressLimitSendBefore(entityNumber, operation) : 0);
			}

			private void recordSent(int sent) {
				if (isBatchOpExec()) {
					// Read-modify-write of the shared batch counter, stored as a string. Example:
					// 300 before plus 200 sent stores "500".
					int before = WfCacheHelper.getAddressLimitSendBefore(entityNumber, operation);
					WfCacheHelper.putAddressLimitSendBefore(entityNumber, operation,
							String.valueOf(before + sent));
					logger.info(
							"tryTriggerProcess-entityNumber:{}, created jobs:{}, sendMq:{}, byBatchOp-traceId:{}, byBatchOp-sendBefore:{}",
							entityNumber, jobs.size(), sent, RequestContext.get().getTraceId(), before);

				} else if (sent != jobs.size()) {
					logger.info("tryTriggerProcess-entityNumber:{}, created jobs:{}, sendMq:{}",
							entityNumber, jobs.size(), sent);
				}
			}

			// The camelCase key wins when present, even if it holds "false". Any value other than
			// "true" (ignoring case) counts as false.
			private boolean isBatchOpExec() {
				if (variable == null) {
					return false;
				}
				Object objBatchOpExe = variable.get("batchOpExecute");
				if (objBatchOpExe != null) {
					return Boolean.parseBoolean(objBatchOpExe.toString());
				}
				objBatchOpExe = variable.get("batchopexecute");
				if (objBatchOpExe != null) {
					return Boolean.parseBoolean(objBatchOpExe.toString());
				}
				return false;
			}
		});
		objsMap = null;
	}

	/**
	 * A cached entry is accepted only if it carries an "id". Otherwise one enabled
	 * subscription/event row is read, and the result is cached only when a row was found. Returns
	 * null when nothing matches.
	 */
	private Map<String, String> existEvent(String evtNumber) {
		Map<String, String> eventParams = null;
		if (StringUtils.isNotEmpty(evtNumber)) {
			eventParams = EvtCacheHelper.getCacheEventMap(evtNumber);
			if (eventParams != null && eventParams.size() > 0 && eventParams.get("id") != null) {
				return eventParams;
			}
		}
		String appid = "";
		String sql = "select top 1 b.ftype ftype, b.fsource fsource, b.fid fid from t_evt_subscription a "
				+ "INNER JOIN t_evt_event b on a.FEVENT = b.fid where a.FSTATUS = '1' and "
				+ "a.feventnumber = ? AND b.FSTATUS = '1'";
		try (DataSet ds = DB.queryDataSet("be.event", DBRoute.workflow, sql, new Object[] { evtNumber })) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if (eventParams == null) {
					eventParams = new HashMap<>();
				}
				appid = row.getString("fsource");
				eventParams.put("id", row.getString("fid"));
				eventParams.put("type", row.getString("ftype"));
			}
		}
		if (eventParams != null && eventParams.size() > 0) {
			if (appid != null && appid.trim().length() > 0) {
				// "source" is added only when the app id resolves to an app number.
				String appNum = BizAppServiceHelp.getAppNumByAppId(appid);
				if (WfUtils.isNotEmpty(appNum)) {
					eventParams.put("source", appNum);
				}
			}
			EvtCacheHelper.addCacheEventMap(evtNumber,eventParams);
			return eventParams;
		} else {
			return null;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object triggerEventSubscribe(String eventNumber, String json) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, eventNumber, json);
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(ResManager.loadKDString("开始执行triggerEventSubscribe：%s", "WorkflowServiceImpl_63", "bos-wf-engine", new Object[0]), System.currentTimeMillis()));
		TriggerEventResult result = new TriggerEventResult();
		try {
			Map<String, String> eventParams = existEvent(eventNumber);
			if (eventParams == null || eventParams.isEmpty()) {
				result.setType("fail");
				result.setDesc(String.format(ResManager.loadKDString("未找到事件编码为“%s”的事件，或未启用服务。！", "WorkflowServiceImpl_44", "bos-wf-engine", new Object[0]), eventNumber));
				return result;
			}
			if ("custom".equals(eventParams.get("type"))) {
				sb.append(String.format(ResManager.loadKDString("自定义事件【%1$s】被触发，参数【%2$s】；", "WorkflowServiceImpl_25", "bos-wf-engine", new Object[0]), eventNumber, json));
				assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, eventNumber, json);
				if (WfUtils.isEmpty(json)) {
					result.setType("fail");
					String info = "has not event source data for[" + eventNumber + "] ! ";
					result.setDesc(info);
					logger.debug(info);
					return result;
				}
				ProcessEngineConfigurationImpl impl = (ProcessEngineConfigurationImpl) ProcessEngines
						.getDefaultProcessEngine().getProcessEngineConfiguration();
				EvtJobManager jobManager = impl.getEvtJobManager();
				List<EvtJobEntity> jobs = new ArrayList<>();
				Map<String, Object> params = new HashMap<>();
				params.put("eventType", "jsonEvent");
				params.put("eventNumber", eventNumber);
				params.put("json", json);
				params.put("eventParamsId", eventParams.get("id"));
				String appNum = eventParams.get("source");
				if (appNum != null && appNum.trim().length() > 0) {
					sb.append(String.format("triggerEventSubscribeAppId--[%s]", appNum));
					params.put("appNumForSubApp", appNum);
				}

				EvtJobEntity job = jobManager.createEventDispatchJob(params, null);

				// The id is assigned after creation, replacing any id the manager set.
				Long id = ORM.create().genLongId("evt_job");
				job.setId(id);
				// 处理业务主键
				JSONObject jobj = JSON.parseObject(json);
				if (jobj != null) {
					String businesskeys = jobj.getString("businesskey");
					if (businesskeys != null && businesskeys.trim().length() > 0) {
						if (businesskeys.contains(",")) {
							String[] pk = businesskeys.split("\\,");
							// The configured limit is checked only above 100 keys, e.g. 150 keys
							// against a limit of 120 throws. Otherwise only the first key becomes
							// the job's business key.
							if (pk.length > 100) {
								int maxCount = EvtConfigurationUtil.getBecTriggerBusinesskeyMaxCount();
								if (pk.length > maxCount) {
									throw new KDBizException(new ErrorCode("triggerEventMaxCountError", String.format(
											ResManager.loadKDString("事件中心触发单据数量超过限制:%s。", "WorkflowServiceImpl_159", "bos-wf-engine", new Object[0]), maxCount
									)));
								}
							}
							if (pk.length > 0 && pk[0] != null) {
								job.setBusinessKey(pk[0]);
							}
						} else {
							job.setBusinessKey(businesskeys);
						}
					}
				}
				jobs.add(job);
				sb.append(String.format(ResManager.loadKDString("生成事件分发job【%d】。", "WorkflowServiceImpl_27", "bos-wf-engine", new Object[0]), job.getId()));
				// Joins or opens a transaction. Any failure marks it for rollback and is rethrown
				// to the outer catch.
				TXHandle tx = TX.required();
				try {
					Map<String, Object> evtData = (Map) SerializationUtils.fromJsonString(json, Map.class);
					// entityNumber and appId are read from the top level of the event JSON.
					this.sendAndInsertEventJobs("", (String) evtData.get("entityNumber"), jobs, sb,
							(String) evtData.get("appId"));
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				} finally {
					if (tx != null) {
						tx.close();
					}
				}
				result.setType("success");
			} else {
				if (WfUtils.isEmpty(json)) {
					result.setType("fail");
					String errorInfo = ResManager.loadKDString("参数为空。", "WorkflowServiceImpl_38", "bos-wf-engine", new Object[0]);
					result.setDesc(errorInfo);
					sb.append(errorInfo);
				} else {
					Map<String, Object> map = (Map<String, Object>) SerializationUtils
							.fromJsonString(json, Map.class);
					String businesskey = (String) map.get("businesskey");
					String entityNumber = (String) map.get("entityNumber");
					if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(entityNumber)) {
						result.setType("fail");
						String errorInfo = ResManager.loadKDString("参数错误，没有实体编码（entityNumber）和主键（businesskey）。", "WorkflowServiceImpl_39", "bos-wf-engine", new Object[0]);
						result.setDesc(errorInfo);
						sb.append(errorInfo);
					} else {
						// Success is set before triggering. If the trigger throws, the catch below
						// overwrites it with fail.
						result.setType("success");
						this.triggerEventSubscribeJobs(eventNumber, businesskey, entityNumber);
					}
				}
			}
		} catch (RuntimeException e) {
			sb.append(ResManager.loadKDString("出现error，【/r/n", "WorkflowServiceImpl_28", "bos-wf-engine", new Object[0])).append(WfUtils.getExceptionStacktrace(e))
					.append("/r/n】");
			logger.error(sb.toString());
			// Only the key-count limit error escapes to the caller.
			if (e instanceof KDBizException && ((KDBizException) e).getErrorCode() != null &&
					"triggerEventMaxCountError".equalsIgnoreCase(((KDBizException) e).getErrorCode().getCode())) {
				throw e;
			}
			result.setThrowable(e);
			result.setType("fail");
			result.setDesc(e.getMessage());
			return result;
		}
		return result;
	}

	/**
	 * Loads the single record for businessKey and triggers with no variables.
	 */
	public void triggerEventSubscribeJobs(String eventNumber, String businessKey, String entityNumber) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, eventNumber, businessKey, entityNumber);
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[] { businessKey }, type);
		triggerEventSubscribeJobs(eventNumber, objs);
	}

	@Override
	public void triggerEventSubscribeJobs(final DynamicObject[] objs, String operation, Map<String, Object> variable) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, objs == null ? null : objs.length, operation, variable);
		if (objs != null && objs.length > 0) {
			String entityNumber = objs[0].getDataEntityType().getName();
			// Event number is "<entityNumber>.<operation>", e.g. "bill.save".
			String eventNumber = String.format("%s.%s", entityNumber, operation);
			triggerEventSubscribeJobs(eventNumber, objs, variable);
		}
	}

	public void triggerEventSubscribeJobs(String businessKey, String operation, String entityNumber,
			Map<String, Object> variable) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, businessKey, entityNumber, operation, variable);
		String eventNumber = String.format("%s.%s", entityNumber, operation);
		triggerEventSubscribeJobs(eventNumber, businessKey, entityNumber);
	}

	/**
	 * The existence check is skipped when eventNumber is empty. A missing event only logs and
	 * returns.
	 */
	public void triggerEventSubscribeJobs(String eventNumber, DynamicObject[] objs) {
		if (StringUtils.isNotEmpty(eventNumber)) {
			Map<String, String> eventParams = existEvent(eventNumber);
			if (eventParams == null || eventParams.size() < 1) {
				String info = "has not event source data for[" + eventNumber + "] ! ";
				logger.debug(info);
				return;
			}
		}
		triggerEventSubscribeJobs(eventNumber, objs, null);
	}
}
