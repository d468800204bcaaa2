/*
 * Decides whether a business operation on bills should start a workflow process or fire subscribed
 * events, turns caller-supplied variables into engine parameters, and pushes prepared job ids onto
 * the message queue. sendTriggerProcessMsg and sendTriggerEventMsg first ask existProcess or
 * existEvent, which read a cache and, on a miss, query the workflow database and fill the cache
 * for later calls. sendEventMq and sendWfJob turn maps of job id to a comma-separated route string
 * into job entities and send them as one batch, logging failures instead of throwing them.
 * Variables pass into process parameters only through a fixed name whitelist, a substring
 * whitelist and a configured value-length limit.
 */
package kd.bos.workflow.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.limiter.Limiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.portal.service.InitailVersionService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowUtil;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.log.entity.EventLogEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TryTriggerProcessTask {
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Returns the result of the engine availability check and logs a warning when the engine
     * cannot run.
     */
    public boolean canSendWfMsg(String entityNumber, String operation, Map<String, String> variable) {
         boolean canRun = WfConfigurationUtil.canRunWorkflow();
         if(!canRun) {
        	 logger.warn("未配置使用下一代工作流或者流程引擎启动失败!");
        	 return false;
         }
         return true;
    }
    /**
     * Each map value is read as "source,appNumber,processInstanceId" and only the first part is
     * required; for example id 7 with "src,app,123" becomes an event job with id and root id 7,
     * source "src", app number "app" and process instance 123.
     */
    public void sendEventMq(Map<Long, String> evtJobMsg) {
    	try {
            List<EvtJobEntity> jobs = new ArrayList<>();
            if(evtJobMsg != null) {
                for (Entry<Long, String> entry : evtJobMsg.entrySet()) {
                    String value = entry.getValue();
                    if(WfUtils.isNotEmpty(value)) {
                    String[] values = value.split(",");
                        // A value made only of commas splits to an empty array because split drops
                        // trailing empty strings, so such entries are skipped here.
                        if(values.length > 0) {
                            logger.debug(String.format("jobId:%s--routeKey:%s", entry.getKey(), value));
                            if(values.length > 2) {
                                try {
                                    // The limiter key is built per process instance, e.g.
                                    // "bec_evt_123"; a non-numeric third part throws
                                    // NumberFormatException, which reaches the outer catch, so
                                    // nothing from this call is sent.
                                    Limiter.checkAndRecord(String.format("bec_evt_%s", Long.valueOf(values[2])));//流程实例ID
                                }catch (KDException ex) {
                                    if(ex.getErrorCode() == BosErrorCode.limitOverMaxCount)
                                    {
                                        logger.info("limit evt sucess.");
                                        // Reaching the limit ends the whole method, so jobs
                                        // already collected from earlier entries of this map are
                                        // not sent either; any other KDException is ignored and
                                        // the entry is still queued.
                                        return;
                                    }
                                }
                            }
                            EvtJobEntity job = new EvtJobEntityImpl();
                            job.setId(entry.getKey());
                            job.setRootJobId(entry.getKey());
                            job.setSource(values[0]);
                            job.setJobType("event");
                            if(values.length > 1) {
                                job.setAppNumForSubApp(values[1]);
                            }
                            if(values.length > 2) {
                                job.setProcessInstanceId(Long.valueOf(values[2]));
                            }
                            jobs.add(job);
                        }
                    }
                }
            }
            // Sending is skipped when no entry produced a job, including for a null map.
            if(jobs.size() < 1) {
                logger.error("event msg send no jobs");
                return;
            }
            EvtJobUtil.sendMqDirect(jobs);
        }catch(Exception e) {
            logger.error(String.format("bec msg send error. %s",WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * Map values are read as "source,handlerType,entityNumber"; how they are used depends on
     * WfUtils.isSyncRun().
     */
    public void sendWfJob(Map<Long, String> wfJobs) {
        try {
            List<JobEntity> jobs = new ArrayList<>();
            if(wfJobs != null) {
                boolean msgToQue = WfUtils.isSyncRun();
                // When isSyncRun() is false the job entities are built directly from the route
                // string, without reading the database.
                if (!msgToQue) {
                    for (Entry<Long, String> entry : wfJobs.entrySet()) {
                        String value = entry.getValue();
                        if (WfUtils.isNotEmpty(value)) {
                            String[] values = value.split(",");
                            if (values.length > 0) {
                                logger.debug(String.format("jobId:%s--routeKey:%s", entry.getKey(), value));
                                JobEntity job = new JobEntityImpl();
                                job.setId(entry.getKey());
                                job.setSource(values[0]);
                                if (values.length > 1) {
                                    job.setJobHandlerType(values[1]);
                                }
                                if (values.length > 2) {
                                    job.setEntityNumber(values[2]);
                                }
                                // Jobs built here all carry the fixed sub-app marker "simpleJob".
                                job.setAppNumForSubApp("simpleJob");
                                jobs.add(job);
                            } else {
                                // Reached for values made only of commas, such as ",", which split
                                // into an empty array.
                                logger.error(String.format("workflow msg send no job : %s", entry.getKey()));
                            }
                        }
                    }
                } else {
                    // Ids are grouped by their first route part so each source is loaded in one
                    // query; e.g. {1:"a,x", 2:"a,y", 3:"b"} gives {a:[1,2], b:[3]}. An empty first
                    // part, as in ",x", is skipped.
                    Map<String, List<Long>> queryMap = new HashMap<>(1);
                    if (wfJobs != null) {
                        for (Entry<Long, String> entry : wfJobs.entrySet()) {
                            String value = entry.getValue();
                            if (WfUtils.isNotEmpty(value)) {
                                String[] values = value.split(",");
                                if (values.length > 0 && WfUtils.isNotEmpty(values[0])) {
                                    List<Long> idList = queryMap.get(values[0]);
                                    if (idList == null) {
                                        idList = new ArrayList<Long>();
                                    }
                                    idList.add(entry.getKey());
                                    queryMap.put(values[0], idList);
                                }
                            }
                        }
                        for (Entry<String, List<Long>> entry : queryMap.entrySet()) {
                            logger.debug(String.format("jobIds:%s--routeKey:%s", entry.getValue(), entry.getKey()));
                            // The strategy is chosen by the source key and needs the default
                            // engine configuration set before findJobs is called.
                            JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(entry.getKey(), "");
                            strategy.setProcessEngineConfiguration(ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration());
                            List<ExecuteJob> result = strategy.findJobs(entry.getValue(), true);
                            if (result != null && result.size() > 0) {
                                for (ExecuteJob res : result) {
                                    jobs.add((JobEntity) res);
                                }
                            }
                        }
                    }
                }
            }
            // A map whose ids all fail to resolve ends here with only an error log.
            if(jobs.size() < 1) {
                logger.error("workflow msg send no jobs");
                return;
            }
            JobUtil.sendJobToMQ(jobs);
        }catch(Exception e) {
            logger.error(String.format("workflow msg send error. %s",WfUtils.getExceptionStacktrace(e)));
        }
    }


    /**
     * Fires event subscriptions for the bills when an event exists for the entity and operation;
     * an event log is saved only when something fails.
     */
    private void triggerEvent(DynamicObject[] objs, String operation, Map<String, String> variable) {
        boolean insertToDB = false;
        EventLogEntity eventLog = EventLogEsEntityImpl.create();
        try {
                // The entity name comes from the first bill, so all bills are treated as one
                // entity; a null or empty array throws here and is handled by the catch below.
                String entityNumber = objs[0].getDataEntityType().getName();
                StringBuilder pks = new StringBuilder();
                for(DynamicObject o : objs)
                {
                    // Each key is prefixed with a comma, e.g. ",1,2", so substring(1) below yields
                    // the business key "1,2".
                    pks.append(',').append(o.getPkValue());
                }
                // 记录事件日志
                if(pks.length() > 1)
                {
                    eventLog.setEntitynumber(entityNumber);
                    eventLog.setBusinesskey(pks.substring(1));
                    eventLog.setScene("judeHaveEvent");
                }
                // The event service is called only when existEvent finds "entity.operation" among
                // the entity's active subscribed events.
                if(existEvent(entityNumber, operation)) {
                    WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                    wfService.triggerEventSubscribeJobs(objs, operation, (Map) variable);
                }
        }catch(Exception e) {

            // Any caught exception sets this flag, so the finally block saves the event log on
            // every failure path, including the return and the rethrow below.
            insertToDB = true;
            if(e instanceof KDBizException && ((KDBizException)e).getErrorCode() != null) {
            	// Only the max-count error is passed on to the caller; other business exceptions
            	// that carry an error code are swallowed after logging.
            	if("triggerEventMaxCountError".equalsIgnoreCase(((KDBizException)e).getErrorCode().getCode())) {
            		throw e;
            	}
            }else {
				// Exceptions of any other kind return quietly, but the finally block still runs
				// and stores the log.
				return;
            }
        }finally {
            if(insertToDB) {
                // The log content is the entity's own string form, taken after the entity number
                // and business key were set.
                eventLog.setContent(eventLog.toString());
                EvtLogUtils.saveEvtLog(eventLog);
            }
        }
    }
    /**
     * 触发事件
     */
    public void sendTriggerEventMsg(DynamicObject[] objs, String operation, Map<String, String> variable) {
        triggerEvent(objs, operation, variable);
    }
    /**
     * 触发流程
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void sendTriggerProcessMsg(DynamicObject[] objs, String operation, Map<String, String> variable) {
        // Null or empty bill arrays end here before objs[0] is read below.
        if(objs == null || objs.length == 0) {
            logger.debug(String.format("sendTriggerProcessMsg,bill is empty,operation[%s]", operation));
            return;
        }
        String entityNumber = objs[0].getDataEntityType().getName();
        // The joined keys keep a trailing comma, e.g. "1,2,", and are used only in log text.
        StringBuilder sb = new StringBuilder();
        if(objs != null) {
            for(DynamicObject obj : objs) {
                sb.append(obj.getPkValue()).append(",");
            }
        }
        String logInfo = String.format("bill[%s],operation[%s],entityNumber[%s]", sb.toString(), operation, entityNumber);
        // For a submit on a bill whose parameters enable submit-and-audit, the WF marker below
        // stops process triggering when this is an initial version or the config centre flag is
        // "true".
        if("submit".equals(operation) && isSubmitAndAudit(entityNumber)){
            InitailVersionService service = kd.bos.service.ServiceFactory.getService(InitailVersionService.class);
            if(service.isInitailVersion(8)){//初版默认不使用下一代工作流
                if(variable == null) { variable = new HashMap<>(1); }
                // When a map was passed in, the marker is written into the caller's own map.
                variable.put("WF", "false");
            }
			else{//配置项开启不启用新一代工作流
				String wf_isSubmitAndAudit = (String) WfConfigurationUtil.getConfigCenterVal("workflow.submit.isSubmitAndAudit");
				if("true".equals(wf_isSubmitAndAudit)){
				 	 	if(variable == null) { variable = new HashMap<>(1); }
				 	 	variable.put("WF", "false");
				}
			}
        }
        // Any non-null "WF" value ends the call, whatever its content, marking calls that come
        // from the workflow itself.
        if(variable != null && variable.size() > 0 && variable.get("WF") != null) {
            logger.debug(String.format("From WF Invoke [%s]", logInfo));
            return;
        }
        // Free-flow calls go on even with no process bound to the entity and operation; other
        // calls need an enabled definition.
        if (!FreeFlowUtil.isFreeFlow(variable) && !existProcess(entityNumber, operation)) {
            logger.debug(String.format("Not exist process OR Not Free FLOW [%s]", logInfo));
            return;
        }
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        try {
            // Stays null when no variables were passed, so the engine then gets no parameters at
            // all.
            Map<String, Object> params = null;
            if(variable != null && variable.size() > 0) {
                params = new HashMap<>(variable.size());
                // The limit and both whitelists are read on each call, so config changes apply
                // without restart.
                int limit = getOperationVariableValueLenLimit();
                Set<String> whiteList = getVariableNameWhiteList();
                Set<String> matchWhiteList = getVariableMatchWhiteList();
                for(Iterator<Map.Entry<String,String>> iter=variable.entrySet().iterator();iter.hasNext();){
                    Map.Entry<String, String> entry = iter.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // The length check comes first, so with the default limit of 10000 a
                    // 10001-character value is dropped even when its key is whitelisted.
                    if(value != null && value.length() > limit)
                    {
                        logger.warn("sendTriggerProcessMsg invalid value,key={},value length={}", key, value.length());
                        continue;
                    }
                    //是否在白名单
                    if(containsIgnoreCase(whiteList, key) || matchKey(matchWhiteList, key)) {
                        params.put(key, value);
                    }else {
                        logger.debug("sendTriggerProcessMsg invalid key={}", key);
                    }
                }
                // Read from the unfiltered variables, so it works without being whitelisted; a
                // resolved app number replaces any "appnumber" that passed the filter.
                Object curBizAppId = variable.get("currbizappid");
				if (StringUtils.isNotBlank(curBizAppId)) {
					AppInfo appInfo = AppMetadataCache.getAppInfo(String.valueOf(curBizAppId));
					if (appInfo != null && StringUtils.isNotBlank(appInfo.getNumber())) {
                        params.put("appnumber", appInfo.getNumber());
                    }
				}
				 //对于后台调用操作的标记
	            params.put("_fromOperation_", Boolean.TRUE);
                //如果是自由流，放入自由流查询条件
                if (FreeFlowUtil.isFreeFlow(variable)) {
                    String procdefId =  variable.get("procdefid");
                    if(WfUtils.isEmpty(procdefId)) {
                        // A fixed definition id is used when the caller gives no free-flow
                        // definition id.
                        procdefId = "886006942529487872";
                    }
                    params.put("procdefid", procdefId);
                    params.put("dynType", "freeflow");
                    // The entity number comes from the first bill, not from the variables.
                    params.put("entityNumber", entityNumber);
                }
            }
            // Parameters are built only inside the variable check, so free-flow settings are added
            // only when variables were given.
            wfService.tryTriggerProcess(objs, operation, params);
        }catch(Exception e) {
            // With an initialized engine the failure becomes a workflow error for the caller;
            // otherwise it is only logged.
            if(ProcessEngines.isInitialized()) {
                throw new KDException(WFErrorCode.sendWorkflowMsgError(), e.getMessage());
            }
            logger.warn(String.format("未配置使用下一代工作流或者流程引擎启动失败，业务信息:[%s-%s],错误信息[%s]", objs, operation, e.getMessage()));
        }
    }

    /**
     * 是否存在对应的流程定义
     */
    public boolean existProcess(String entityNumber, String operation) {
        // A cached answer, true or false, skips the database query.
        Boolean ret = WfCacheHelper.cacheableOfProcessDefByEntityAndOperation(entityNumber, operation);
        if(ret != null) {
            return ret;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid from t_wf_procdef a ");
        sb.append("inner join t_wf_procdefinfo b on a.FID = b.FPROCDEFID ");
        // Only enabled definitions count, joined to their info rows bound to the entity and
        // operation.
        sb.append("where a.fenable = '" + "enable" + "' ");
        //查询有关联业务实体和操作的流程定义信息
        sb.append("and b.FENTITYNUMBER= ? and b.FOPERATION=? ");
        List<String> ids = DB.query(DBRoute.workflow, sb.toString(), new Object[] {entityNumber, operation}, new ResultSetHandler<List<String>>()
        {
            @Override
            public List<String> handle(ResultSet rs) {
                List<String> ids = new ArrayList<>(5);
                try {
                    while (rs.next()) {
                        ids.add(rs.getString("fid"));
                    }
                    return ids;
                }catch(Exception e) {
                    throw new WFException(e.getMessage(), e);
                }
            }
        });
        boolean exists = (ids != null && !ids.isEmpty());
        // The id list is cached whether empty or not, so the next call for this pair can be
        // answered from the cache.
        WfCacheHelper.putProcessToCacheDefByEntityAndOperation(entityNumber, operation, ids);
        return exists;
    }

    /**
     * 表单实体是否有对应的事件
     */
    public boolean existEvent(String entityNumber, String operation) {
        boolean ret = false;
        // The cache holds all active event numbers of an entity, not per operation, so one query
        // serves every operation.
        String[] cachedEvtNumbers = EvtCacheHelper.getCacheEvent(entityNumber);
        // Event numbers have the form "entity.operation", e.g. "bill.submit".
        String eventNumber = String.format("%s.%s", entityNumber, operation);
        if(cachedEvtNumbers != null && cachedEvtNumbers.length != 0) {
            return Arrays.asList(cachedEvtNumbers).contains(eventNumber);
        }
        // An event counts only when both the event and a subscription to it have status '1'.
        String sql = "SELECT a.FNUMBER eventNumber FROM t_evt_event a INNER JOIN t_evt_subscription b on b.FEVENT = a.fid WHERE a.FSTATUS = '1' AND b.FSTATUS = '1' AND a.fentity = ? ";
        List<String> evtNumbers = DB.query(DBRoute.workflow, sql, new Object[] {entityNumber}, new ResultSetHandler<List<String>>()
        {
            @Override
            public List<String> handle(ResultSet rs) {
                List<String> evtNumbers = new ArrayList<>(5);
                try {
                    while (rs.next()) {
                        evtNumbers.add(rs.getString("eventNumber"));
                    }
                    return evtNumbers;
                }catch(Exception e) {
                    throw new WFException(e.getMessage(), e);
                }
            }
        });
        ret = (evtNumbers != null && evtNumbers.contains(eventNumber));
        // An empty result is cached as the single entry "-1", which has no dot and so never
        // matches "entity.operation", yet keeps the cached array non-empty so later calls skip the
        // query.
        if(evtNumbers == null || evtNumbers.isEmpty()) {
            evtNumbers = new ArrayList<>(1);
            evtNumbers.add("-1");
        }
        EvtCacheHelper.addCacheEvent(entityNumber, evtNumbers.toArray(new String[0]));
        return ret;
    }
    
    /**
     * 获取工作流操作变量值得长度限制值
     */
    private int getOperationVariableValueLenLimit() {
    	// Default limit when the config centre has no usable value.
    	int limit = 10000;
    	try {
    		String limitConfig = (String)WfConfigurationUtil.getConfigCenterVal("workflow.config.operationVariableValueLenLimit");
    		// Only 1 to 9 digits are accepted, so parsing cannot overflow int; "500" gives 500
    		// while "abc" or a 10-digit value keeps 10000.
    		if(limitConfig != null && limitConfig.matches("^\\d{1,9}$")) {
    			limit = Integer.parseInt(limitConfig);
    		}
		} catch (Exception e) {
			// Any failure reading the config is logged and the default is kept.
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
    	return limit;
    }
    
    /**
     * 获取操作变量名称的白名单
     */
    private Set<String> getVariableNameWhiteList() {
        // A new set is built on each call, so the configured names added at the end never build up
        // across calls.
        Set<String> whiteList = new HashSet<>(30);
        whiteList.add("dynparticipant");
        whiteList.add("freeflowmodelstr");
        whiteList.add("nextnodedealperson");
        whiteList.add("_initiator_");
        whiteList.add("_operation_");
        whiteList.add("auditType");
        whiteList.add("auditName");
        whiteList.add("auditNumber");
        whiteList.add("auditMessage");
        whiteList.add("dynType");
        whiteList.add("dynName");
        whiteList.add("nextNodeId");
        whiteList.add("batchOpType");
        whiteList.add("_entityNumber_");//针对自由流
        whiteList.add("signature");//单据加签保存时，签章信息所需
        whiteList.add("skipReason");//审批跳过原因
        whiteList.add("executionType");//执行人类别：前加签或后加签
        //审批待处理列表退回或撤销
        whiteList.add("reason");//退回或撤销原因
		whiteList.add("jobAction");//待办操作
		whiteList.add("biztraceno");//回调事件跟踪号
        whiteList.add("addressKey");
        whiteList.add("calledWay");
        whiteList.add("modeltypeforwf");
        whiteList.add("wfassigncallbackflag");
        whiteList.add("callActivityProcDefKey");//调用活动的流程定义key
        whiteList.add("procdefid");//流程ID
        whiteList.add("_businessKey_");
        whiteList.add("newprocessdefinitionid");
        whiteList.add("newschmeid");
        whiteList.add("addressbusinesskey");
        whiteList.add("terminal");
        whiteList.add("superExecutionId");
        whiteList.add("parentProcDefId");
        whiteList.add("rootProcessInstanceId");
        whiteList.add("wfProcessDefineId");
        whiteList.add("wfSchemeId");
        whiteList.add("schemeid");
        whiteList.add("isCrossTenant");
		whiteList.add("isCallActity");
		whiteList.add("nextNodes");
		whiteList.add("wfassignpersons");
        whiteList.add("wfassignnextallowperson");
        whiteList.add("nodeid");
        whiteList.add("appnumber");
        whiteList.add("wfop_rejectbacktonode");
        // Configured names are added to the fixed ones and compared as whole names, ignoring case.
        whiteList.addAll(WfConfigurationUtil.getVariableWhiteList());
        return whiteList;
    }
    
    /**
     * 获取操作变量名称包含匹配的白名单
     */
    private Set<String> getVariableMatchWhiteList() {
    	// The same configured names are added here too, so each of them also matches any key that
    	// contains it.
    	Set<String> whiteList = new HashSet<>(1);
    	whiteList.add("assignparticipant");
    	whiteList.add("sensitivefieldinfo");//加签发起时的敏感字段
    	whiteList.addAll(WfConfigurationUtil.getVariableWhiteList());
    	return whiteList;
    }
    
    /**
     * Returns true when the key contains any entry, so "sensitivefieldinfo_x" matches; an empty
     * set or key gives false.
     */
    private boolean matchKey(Set<String> whiteList, String key) {
        if(WfUtils.isEmptyForCollection(whiteList) || WfUtils.isEmpty(key)) {
            return false;
        }
    	for (String s : whiteList) {
    		if(key.contains(s)) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Tries an exact lookup first and then a case-insensitive scan, so "AuditType" matches
     * "auditType"; an empty set or key gives false.
     */
    private boolean containsIgnoreCase(Set<String> whiteList, String key) {
        if(WfUtils.isEmptyForCollection(whiteList) || WfUtils.isEmpty(key)) {
            return false;
        }
        if(whiteList.contains(key)) {
            return true;
        }else {
            for (String s : whiteList) {
                if(StringUtils.equalsIgnoreCase(key, s)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Reads the bill parameter of the entity and returns its submitandaudit flag.
     */
    public boolean isSubmitAndAudit(String entityId) {
        Boolean submitAndAudit = false;
        DynamicObject billParamObj = ParameterReader.getBillParameter(entityId);
        // Bills without parameters or without that property count as false.
        if (billParamObj != null && billParamObj.getDataEntityType().getProperties().containsKey("submitandaudit")) {
            submitAndAudit = billParamObj.getBoolean("submitandaudit");
        }else {
            submitAndAudit = Boolean.FALSE;
        }
        /*单据参数取值可能为null，此时按false处理*/
        if(submitAndAudit == null) {
            return Boolean.FALSE;
        }
        return submitAndAudit;
    }
}
