package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EvtConfigurationUtil;
import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WfJobThreadTruck;
import kd.bos.workflow.service.WorkflowService;

/**
 * Many methods first call assertInServiceAndLog and treat the workflowEngineNotConfiguration error
 * as "no workflow". Each returns a neutral result (nothing, "", false or "notInProcess") instead
 * of failing.
 */
public class WorkflowServiceImpl implements WorkflowService, IEventService {
    private final Log logger = LogFactory.getLog(this.getClass());
    private static final Object COMPLETETASK;
    private static final Object BATCHWITHDRAW;
    private RuntimeService runtimeService;
    private TaskService taskService;

    private void triggerEventSubscribeJobs(String eventNumber, DynamicObject[] objs, Map<String, Object> variable) {
        StringBuilder sb = new StringBuilder();
        long begin = System.currentTimeMillis();
        sb.append(String.format(ResManager.loadKDString("开始执行triggerEventSubscribeJobs：%s", "WorkflowServiceImpl_65", "bos-wf-engine", new Object[0]), begin));
        try {
            ProcessEngineConfigurationImpl pe = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
            EvtJobManager jobManager = pe.getEvtJobManager();
            // objs must be non-empty, and all objects are assumed to share the first object's
            // entity type.
            String entityNumber = objs[0].getDataEntityType().getName();
            List<String> pkVals = new ArrayList(objs.length);
            String pkVal = "";
            DynamicObject[] objArray = objs;
            int length = objs.length;

            for (int i = 0; i < length; ++i) {
                DynamicObject obj = objArray[i];
                pkVal = String.valueOf(obj.getPkValue());
                pkVals.add(pkVal);
            }

            // eventNumber must contain a dot, and only the second segment is taken: "a.b.c" gives
            // "b". Without a dot this throws, and the failure is wrapped below.
            String operation = eventNumber.split("\\.")[1];
            sb.append(String.format(ResManager.loadKDString("苍穹事件【%1$s】被触发，实体编码【%2$s】，pk【%3$s】，操作【%4$s】；", "WorkflowServiceImpl_29", "bos-wf-engine", new Object[0]), eventNumber, entityNumber, WfUtils.listToString(pkVals, ","), operation));
            Map<String, Object> params = new HashMap();
            params.put("eventType", "entityEvent");
            params.put("eventNumber", eventNumber);
            params.put("entityNumber", entityNumber);
            params.put("businesskeys", pkVals);
            params.put("operation", operation);
            int evtTriggerMaxCount = objs.length;
            // The configured maximum is consulted only above 100 objects. With a configured
            // maximum of 50, a batch of 80 still passes.
            if (evtTriggerMaxCount > 100) {
                int maxCount = EvtConfigurationUtil.getBecTriggerBusinesskeyMaxCount();
                if (evtTriggerMaxCount > maxCount) {
                    throw new KDBizException(new ErrorCode("triggerEventMaxCountError", String.format(ResManager.loadKDString("事件中心触发单据数量超过限制:%s。", "WorkflowServiceImpl_159", "bos-wf-engine", new Object[0]), maxCount)), new Object[0]);
                }
            }

            EvtJobEntity job = jobManager.createEventDispatchJob(params, variable);
            // pkVal holds the last object's key after the loop, so the job's business key is the
            // last object's key. All keys travel in "businesskeys".
            job.setBusinessKey(pkVal);
            List<EvtJobEntity> jobs = new ArrayList();
            // The id is assigned here, before the insert; the log line and the deferred
            // "evtJobMsg" map both use it.
            Long id = ORM.create().genLongId("evt_job");
            job.setId(id);
            jobs.add(job);
            sb.append(String.format(ResManager.loadKDString("生成事件分发job【%d】。", "WorkflowServiceImpl_27", "bos-wf-engine", new Object[0]), id));
            this.sendAndInsertEventJobs(operation, entityNumber, jobs, sb, "");
        } catch (RuntimeException e) {
            sb.append(String.format(ResManager.loadKDString("出现异常，原因：%s。", "WorkflowServiceImpl_32", "bos-wf-engine", new Object[0]), WfUtils.getExceptionStacktrace(e)));
            // The max-count error is rethrown unchanged so callers can match its code. Every other
            // runtime failure is wrapped as "triggerEventError".
            if (e instanceof KDBizException && ((KDBizException) e).getErrorCode() != null && "triggerEventMaxCountError".equalsIgnoreCase(((KDBizException) e).getErrorCode().getCode())) {
                throw e;
            }

            throw new KDBizException(e, new ErrorCode("triggerEventError", e.getMessage()), new Object[]{String.format(ResManager.loadKDString("触发事件失败，原因：%s。", "WorkflowServiceImpl_332", "bos-wf-engine", new Object[0]), e.getMessage())});
        }

    }

    /**
     * Inserts the jobs, then sends them to MQ after the transaction commits, or records them for
     * later sending.
     */
    private void sendAndInsertEventJobs(final String operation, final String entityNumber, final List<EvtJobEntity> jobs, StringBuilder sb, final String appId) throws RuntimeException {
        try {
            final EvtJobDAO dao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
            String dbRoute = DBRoute.workflow.getRouteKey();
            // The database route comes from the entity if one is given, else from the app, else
            // the workflow route.
            MainEntityType entity;
            if (WfUtils.isNotEmpty(entityNumber)) {
                entity = MetadataServiceHelper.getDataEntityType(entityNumber);
                dbRoute = entity.getDBRouteKey();
            } else if (WfUtils.isNotEmpty(appId)) {
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
                dbRoute = appMeta.getAppElement().getDbRoute();
            }

            // A null or empty entityNumber is stored as "".
            dao.insert(jobs, operation, WfUtils.isEmpty(entityNumber) ? "" : entityNumber, dbRoute);
            IndicatorInfo indicatorInfo = new IndicatorInfo("businessEventEntityNumber", entityNumber, jobs.size());
            indicatorInfo.addToSpecialProperty("createDate", WfUtils.now());
            WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
            sb.append(String.format(ResManager.loadKDString("jobs入库【%s】；", "WorkflowServiceImpl_33", "bos-wf-engine", new Object[0]), dbRoute));
            // The key is per entity and operation, so a second job for the same pair in one thread
            // shares the marker. A null entityNumber gives the text "null" in the key.
            final String key = String.format("release-evtJobMsg-%1$s-%2$s", entityNumber, operation);
            // Sending is deferred only when direct MQ sending is off, the call did not come
            // through the API (no "ifEventFromApi" flag on the thread), the operation is not
            // blank, and there is at least one job. Otherwise the commit listener sends at once.
            final boolean ifSendNotDirectly = !WfConfigurationUtil.ifSendMqDirect() && ThreadTruck.get("ifEventFromApi") == null && operation != null && operation.trim().length() > 0 && jobs != null && jobs.size() > 0;
            if (ifSendNotDirectly) {
                // This marker must be in place before the commit listener is added; the listener
                // defers sending only while the marker reads "false".
                WfJobThreadTruck.put(key, "false");
            }

            // This runs when the surrounding transaction ends, so nothing is sent for jobs that
            // were inserted and then rolled back. A rollback only clears the marker.
            TX.addCommitListener(new CommitListener() {
                public void onEnded(boolean rollbacked) {
                    if (rollbacked) {
                        WorkflowServiceImpl.this.logger.debug(String.format("rollback is true,don't send.%s", operation));
                        if (WfJobThreadTruck.exists(key)) {
                            WfJobThreadTruck.remove(key);
                        }

                    } else {
                        // In the deferred path only the first job is recorded, in the
                        // thread-scoped "evtJobMsg" map. The key is the job id and the value is
                        // "source,appNum,processInstanceId". The callers shown here always pass
                        // exactly one job.
                        if (ifSendNotDirectly && "false".equalsIgnoreCase((String) WfJobThreadTruck.get(key))) {
                            WfJobThreadTruck.remove(key);
                            Map<Long, String> evtJobMsg = (Map) WfJobThreadTruck.get("evtJobMsg");
                            if (evtJobMsg == null) {
                                evtJobMsg = new HashMap();
                            }

                            evtJobMsg.put(((EvtJobEntity) jobs.get(0)).getId(), String.format("%1$s,%2$s,%3$s", ((EvtJobEntity) jobs.get(0)).getSource(), ((EvtJobEntity) jobs.get(0)).getAppNumForSubApp(), ((EvtJobEntity) jobs.get(0)).getProcessInstanceId()));
                            WfJobThreadTruck.put("evtJobMsg", evtJobMsg);
                            WorkflowServiceImpl.this.logger.debug(String.format("bec onEnded %s", WfUtils.mapToStr(evtJobMsg)));
                        } else {
                            if (WfJobThreadTruck.exists(key)) {
                                WfJobThreadTruck.remove(key);
                            }

                            EvtJobUtil.sendMqDirect(jobs);
                        }

                    }
                }
            });
        } catch (Exception e) {
            // Without an active transaction the jobs are sent right away.
            if (!"No transaction exists(ensure call begin before).".equals(e.getMessage())) {
                // Any other failure, including one from the insert, propagates. Only this exact
                // message sends the jobs directly.
                throw e;
            } else {
                EvtJobUtil.sendMqDirect(jobs);
            }
        }
    }

    public void updateParticipant(Long taskId, List<Long> userIds) {
        this.assertInServiceAndLog(new Object[]{"updateParticipant", taskId, userIds});
        String markId = String.format("wf/updateparticipant/%s", taskId);
        boolean flag = false;

        try {
            // A cache mark per task keeps concurrent calls from transferring the same task twice.
            // A call that cannot take the mark does nothing and reports nothing.
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                this.taskService = this.getTaskService();
                this.taskService.adminTransferTasks(String.valueOf(taskId), WfUtils.listToString(userIds, ","), new LocaleString(""), false);
            }
        } finally {
            // The mark is removed only by the call that set it, so a concurrent holder's mark is
            // left in place.
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }

        }

    }

    public List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(String businessKey) {
        try {
            this.assertInServiceAndLog(new Object[]{"getNextUserTaskNode", businessKey});
            List<Map<String, Object>> result = this.getTaskService().getNextUserTaskNode(businessKey);
            return result;
        } catch (Exception e) {
            // Every failure, including an unconfigured engine, yields an empty list.
            return Collections.emptyList();
        }
    }

    public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> variables) {
        Long[] taskids = (Long[]) variables.keySet().toArray(new Long[0]);
        Long[] taskidArray = taskids;
        int length = taskids.length;

        for (int i = 0; i < length; ++i) {
            Long taskid = taskidArray[i];
            Map<String, Object> map = (Map) variables.get(taskid);
            // A task with no "terminal" gets "api". The caller's maps are changed in place, and
            // every map must be non-null.
            if (WfUtils.isEmpty((String) map.get("terminal"))) {
                map.put("terminal", "api");
            }

            variables.put(taskid, map);
        }

        this.assertInServiceAndLog(new Object[]{COMPLETETASK, variables});
        this.getTaskService().batchCompleteCompositeTasks(variables);
    }

    public Map<String, List<String>> canWithdraw(DynamicObject[] objs) {
        try {
            this.assertInServiceAndLog(new Object[]{"canWithdraw", objs});
        } catch (KDException e) {
            // With no workflow engine configured, every key is reported as "notInProcess". Any
            // other error propagates.
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                Map<String, List<String>> notInProcessAndWfCanUnSubmit = new HashMap();
                List<String> pks = new ArrayList(10);
                DynamicObject[] objArray = objs;
                int length = objs.length;

                for (int i = 0; i < length; ++i) {
                    DynamicObject o = objArray[i];
                    pks.add(o.getPkValue().toString());
                }

                notInProcessAndWfCanUnSubmit.put("notInProcess", pks);
                return notInProcessAndWfCanUnSubmit;
            }

            throw e;
        }

        this.taskService = this.getTaskService();
        return this.taskService.canWithdraw(objs);
    }

    public void withdraw(DynamicObject obj, String operationName) {
        try {
            this.assertInServiceAndLog(new Object[]{"withdraw", obj});
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            }

            throw e;
        }

        // The null check comes after the configuration check, so a null object is silently
        // accepted when the engine is not configured.
        if (obj == null) {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        } else {
            String businessKey = obj.getPkValue().toString();
            this.taskService = this.getTaskService();
            this.runtimeService = this.getRuntimeService();
            boolean inProcess;
            if (WfConfigurationUtil.userOldWithdraw()) {
                inProcess = this.runtimeService.inProcess(businessKey);
                if (inProcess) {
                    this.taskService.withdrawProcess(businessKey, operationName);
                }

            } else {
                Map<String, List<String>> ret = this.taskService.canWithdraw(new DynamicObject[]{obj});
                Map<String, Object> params = new HashMap(2);
                List inProcessPks;
                if (ret.get("wfCanWithdraw") != null && !((List) ret.get("wfCanWithdraw")).isEmpty()) {
                    inProcessPks = (List) ret.get("wfCanWithdraw");
                    Iterator iterator = inProcessPks.iterator();

                    while (iterator.hasNext()) {
                        String businesskey = (String) iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                } else if (ret.get("wfCanWithdrawByAbandonProc") != null && !((List) ret.get("wfCanWithdrawByAbandonProc")).isEmpty()) {
                    params.put("withdrawType", "abandon");
                    inProcessPks = (List) ret.get("wfCanWithdrawByAbandonProc");
                    Iterator iterator = inProcessPks.iterator();

                    while (iterator.hasNext()) {
                        String businesskey = (String) iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                } else {
                    List<String> causes = (List) ret.get("notWithdrawCause");
                    if (causes != null) {
                        Map<String, String> notWithdrawCause = new HashMap();
                        Iterator causeIterator = causes.iterator();

                        // Each cause has the form "<businessKey>_<cause>".
                        while (causeIterator.hasNext()) {
                            String cause = (String) causeIterator.next();
                            // Causes are read as "<key>_<cause>" with exactly two parts. An entry
                            // whose key or text has another underscore, such as "a_b_c", is
                            // dropped.
                            String[] arr = cause.split("_");
                            if (arr.length == 2) {
                                notWithdrawCause.put(arr[0], arr[1]);
                            }
                        }

                        // Only a cause for this object's key raises an error. Without one,
                        // withdraw returns silently and does nothing.
                        String cause = (String) notWithdrawCause.get(businessKey);
                        if (WfUtils.isNotEmpty(cause)) {
                            throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{cause});
                        }
                    }
                }

            }
        }
    }

    public void billUnsubmit(DynamicObject[] objs, String operationName, Map<String, Object> params) {
        try {
            this.assertInServiceAndLog(new Object[]{BATCHWITHDRAW, objs, operationName});
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            }

            throw e;
        }

        if (objs != null && objs.length != 0) {
            try {
                String abandonPks;
                if (WfConfigurationUtil.userOldWithdraw()) {
                    List<String> pks = new ArrayList(16);
                    DynamicObject[] objArray = objs;
                    int length = objs.length;

                    for (int i = 0; i < length; ++i) {
                        DynamicObject obj = objArray[i];
                        pks.add(String.valueOf(obj.getPkValue()));
                    }

                    this.taskService.batchWithdrawProcess((String[]) pks.toArray(new String[0]), operationName);
                    return;
                }

                abandonPks = (String) params.get("abandonPks");
                if (WfUtils.isEmpty(abandonPks)) {
                    abandonPks = "";
                }

                DynamicObject[] objArray = objs;
                int length = objs.length;

                for (int i = 0; i < length; ++i) {
                    DynamicObject obj = objArray[i];
                    String businesskey = String.valueOf(obj.getPkValue());
                    // withdrawType is reset on every pass because params is shared across
                    // iterations; otherwise one abandoned key would mark every later key as
                    // abandon. The caller's map is modified.
                    params.put("withdrawType", "");
                    if (abandonPks.contains(businesskey)) {
                        params.put("withdrawType", "abandon");
                    }

                    params.put("operationName", operationName);
                    this.getTaskService().unsubmitBillAndProc(businesskey, params);
                }

            } catch (WFBizException e) {
                // WFBizException is reported by its cause, not by itself.
                throw new KDBizException(e.getCause(), WFErrorCode.businessUnknowOperationError(), new Object[]{WfUtils.getExceptionStacktrace(e.getCause())});
            } catch (KDException e) {
                String tip = e.getMessage();
                if (tip != null && e.getErrorCode() != null) {
                    // Strips the error code's template, formatted with an empty argument, from the
                    // message to leave only the detail. With template "Failed: %s", "Failed: busy"
                    // becomes "busy".
                    tip = tip.replace(String.format(e.getErrorCode().getMessage(), ""), "");
                }

                throw new KDBizException(e, e.getErrorCode(), new Object[]{tip});
            } catch (Exception e) {
                String exceptionMessage = WfUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("当前状态暂不可以撤回，请稍后再试。", "WorkflowServiceImpl_62", "bos-wf-engine", new Object[0]) : e.getMessage();
                throw new KDBizException(e, WFErrorCode.withdrawErrorWithMessage(), new Object[]{exceptionMessage});
            }
        } else {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        }
    }

    public String batchWithdraw(DynamicObject[] objs, String operationName) {
        try {
            this.assertInServiceAndLog(new Object[]{BATCHWITHDRAW, objs, operationName});
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return "";
            }

            throw e;
        }

        if (objs != null && objs.length != 0) {
            Map<String, Object> params = new HashMap();

            try {
                Map<String, List<String>> ret = this.getTaskService().canWithdraw(objs);
                List inProcessPks;
                Iterator iterator;
                String businesskey;
                if (ret.get("wfCanWithdraw") != null) {
                    inProcessPks = (List) ret.get("wfCanWithdraw");
                    iterator = inProcessPks.iterator();

                    while (iterator.hasNext()) {
                        businesskey = (String) iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                }

                // This runs after the normal list, so withdrawType "abandon" reaches only the
                // abandon list, and both lists are processed. The single-object withdraw instead
                // picks only one list.
                if (ret.get("wfCanWithdrawByAbandonProc") != null) {
                    params.put("withdrawType", "abandon");
                    inProcessPks = (List) ret.get("wfCanWithdrawByAbandonProc");
                    iterator = inProcessPks.iterator();

                    while (iterator.hasNext()) {
                        businesskey = (String) iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                }

                List<String> bizJobIds = (List) ret.get("withdrawDeleteBizJobIds");
                // Returns the comma-joined ids of business jobs deleted by the withdraw, or ""
                // when there are none.
                return bizJobIds != null && !bizJobIds.isEmpty() ? WfUtils.listToString(bizJobIds, ",") : "";
            } catch (WFBizException e) {
                throw new KDBizException(e.getCause(), WFErrorCode.businessUnknowOperationError(), new Object[]{WfUtils.getExceptionStacktrace(e.getCause())});
            } catch (KDException e) {
                String tip = e.getMessage();
                if (tip != null && e.getErrorCode() != null) {
                    tip = tip.replace(String.format(e.getErrorCode().getMessage(), ""), "");
                }

                throw new KDBizException(e, e.getErrorCode(), new Object[]{tip});
            } catch (Exception e) {
                String exceptionMessage = WfUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("当前状态暂不可以撤回，请稍后再试。", "WorkflowServiceImpl_62", "bos-wf-engine", new Object[0]) : e.getMessage();
                throw new KDBizException(e, WFErrorCode.withdrawErrorWithMessage(), new Object[]{exceptionMessage});
            }
        } else {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        }
    }

    public boolean inProcess(String businessKey) {
        try {
            this.assertInServiceAndLog(new Object[]{"inProcess", businessKey});
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return false;
            }

            throw e;
        }

        // The business key is checked only after the engine-configuration check, so an empty key
        // returns false when no engine is configured.
        if (WfUtils.isEmpty(businessKey)) {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("是否在流程中", "WorkflowServiceImpl_4", "bos-wf-engine", new Object[0])});
        } else {
            this.runtimeService = this.getRuntimeService();
            return this.runtimeService.inProcess(businessKey);
        }
    }
}
