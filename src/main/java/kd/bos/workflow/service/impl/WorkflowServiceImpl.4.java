package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bec.api.IEventService;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.BatchResult;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskAndParticipantBatchUpdateParams;
import kd.bos.workflow.engine.task.TaskAndParticipantBatchUpdateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;

/**
 * Workflow service facade. Most read methods first check the engine with assertInServiceAndLog;
 * when that check fails with the not-configured error code they return an empty result or null
 * instead of failing.
 */
public class WorkflowServiceImpl implements WorkflowService, IEventService {

    private final Log logger = LogFactory.getLog(this.getClass());

    private TaskService taskService;

    public ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] dataEntities) {
        try {
            assertInServiceAndLog("getInProcessDataEntity", (Object)dataEntities);

            // A null or empty array is returned as given, so null input yields null rather than an
            // empty array.
            if (dataEntities == null || dataEntities.length <= 0) {
                return dataEntities;
            }
            // 仅适用的实体可查询
            String entityNumber = dataEntities[0].getDataEntity().getDataEntityType().getName();
            if (!ProcessDefinitionUtil.existProcessDefinitionByEntityNumber(entityNumber)) {
                logger.debug(String.format("no process definition exists, entityNumber[%s].", entityNumber));
                // No process definition for this entity type means nothing can be in process, so
                // an empty array is returned, not the input.
                return new ExtendedDataEntity[0];
            }

            // Primary keys are compared as strings, so the cached business keys and the map keys
            // below must use the same toString form.
            List<String> entityPks = Arrays.stream(dataEntities).
                map(entity -> entity.getDataEntity().getPkValue().toString()).collect(Collectors.toList());

            String[] businessKeys = WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber, entityPks);
            List<ExtendedDataEntity> inProcessExtendedDataEntity = new ArrayList<>();
            Set<String> businessKeysSet = new HashSet<>(businessKeys.length);
            Collections.addAll(businessKeysSet, businessKeys);
            // 请求的数据没有在工作流缓存中的集合
            Map<String, ExtendedDataEntity> notInCacheEntitys = new HashMap<>(dataEntities.length);
            Map<String, ExtendedDataEntity> inCacheEntitys = new HashMap<>(dataEntities.length);
            for (ExtendedDataEntity i : dataEntities) {
                String pk = i.getDataEntity().getPkValue().toString();
                if (businessKeysSet.contains(pk)) {
                    inCacheEntitys.put(pk, i);
                } else {
                    notInCacheEntitys.put(pk, i);
                }
            }
            // 没有在缓存中的数据， 最终判断逻辑来源于流程db查询
            // 判断流程综合视图DB中对应的数据
            if (!notInCacheEntitys.isEmpty()) {
                Collection<ExtendedDataEntity> inWfDbObjs = getRuntimeService().getInProcessEntitys(notInCacheEntitys);
                Set<ExtendedDataEntity> inWfDbObjsSet = new HashSet<>(inWfDbObjs);
                inProcessExtendedDataEntity.addAll(inWfDbObjs);
                // 流程视图和缓存都没有的数据
                List<String> notInCacheAndNotInWfDbPks = new ArrayList<>();
                // Keys still not matched after the DB lookup go on to the pending-cache check.
                for (ExtendedDataEntity ei : notInCacheEntitys.values()) {
                    if (!inWfDbObjsSet.contains(ei)) {
                        notInCacheAndNotInWfDbPks.add(String.valueOf(ei.getDataEntity().getPkValue()));
                    }
                }
                // 判断缓存中是否有等待异步进缓存的请求数据
                List<String> onlyAddressPks = new ArrayList<>();
                if (!notInCacheAndNotInWfDbPks.isEmpty()) {
                    for (String pk : notInCacheAndNotInWfDbPks) {
                        if (!businessKeysSet.contains(pk)) {
                            // A key recorded here is waiting to be added to the cache
                            // asynchronously, so its entity counts as in process even though the
                            // cache and DB do not show it yet.
                            if (WfCacheHelper.existAddressPk(entityNumber, pk)) {
                                onlyAddressPks.add(pk);
                            }
                        }
                    }
                    // Keys already accepted through the pending-cache check are dropped so the
                    // job-record query only looks up what is still unresolved.
                    notInCacheAndNotInWfDbPks.removeAll(onlyAddressPks);
                }
                // 判断数据源中间表是否在后台作业中
                String routeKey = dataEntities[0].getDataEntity().getDataEntityType().getDBRouteKey();
                // The job-record check runs only when the business database on this route has the
                // t_wf_jobrecord table.
                if (DB.exitsTable(DBRoute.of(routeKey), "t_wf_jobrecord")) {
                    if (!notInCacheAndNotInWfDbPks.isEmpty()) {
                        List<String> inBizDBJobPks = getRuntimeService().getInBizJobPks(routeKey, notInCacheAndNotInWfDbPks);
                        onlyAddressPks.addAll(inBizDBJobPks);
                    }
                }
                for (String apk : onlyAddressPks) {
                    ExtendedDataEntity ede = notInCacheEntitys.get(apk);
                    if (ede != null) {
                        inProcessExtendedDataEntity.add(ede);
                    }
                }
            }
            // 判断只在缓存中
            if (!inCacheEntitys.isEmpty()) {
                // Cached entities are not returned directly; they are first passed through
                // removeOnlyBizFlowEntitys.
                inProcessExtendedDataEntity.addAll(getRuntimeService().removeOnlyBizFlowEntitys(inCacheEntitys));
            }
            return inProcessExtendedDataEntity.toArray(new ExtendedDataEntity[inProcessExtendedDataEntity.size()]);
        } catch (KDException e) {
            // 适配可移除配置
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return new ExtendedDataEntity[0];
            }
            throw e;
        }
    }

    public List<Long> getApproverByBusinessKey(String businessKey) {
        try {
            try {
                assertInServiceAndLog("getApproverByBusinessKey", businessKey);
            } catch (KDException e) {
                // 适配可移除配置
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }

            if (WfUtils.isEmpty(businessKey)) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                    new Object[] { ResManager.loadKDString("获取当前审批人", "WorkflowServiceImpl_5",
                        "bos-wf-engine", new Object[0]) });
            }
            // 通过businessKey获取任务
            // 获取任务后，取出任务下当前参与者对象中的参与者用户
            this.taskService = getTaskService();
            return this.taskService.getApproverByBusinessKey(businessKey);
        } catch (KDException e) {
            return Collections.emptyList();
        }
    }

    public List<Comment> getLastNodesComment(String businessKey) {
        try {
            try {
                assertInServiceAndLog("getLastNodesComment", businessKey);
            } catch (KDException e) {
                // 适配可移除配置
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }

            if (WfUtils.isEmpty(businessKey)) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                    new Object[] { ResManager.loadKDString("获取最近审批记", "WorkflowServiceImpl_6",
                        "bos-wf-engine", new Object[0]) });
            }
            // 通过businessKey获取任务
            // 获取任务后，取出任务下当前任务审计对象中的历史审计用户
            this.taskService = getTaskService();
            return this.taskService.getGetLastNodesCommentsByBusinesskey(businessKey);
        } catch (KDException e) {
            return null;
        }
    }

    public Map<String, List<Comment>> getLastNodesComments(List<String> businessKeys) {
        try {
            try {
                assertInServiceAndLog("getLastNodesComment", businessKeys);
            } catch (KDException e) {
                // 适配可移除配置
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyMap();
                }
                throw e;
            }

            if (businessKeys == null || businessKeys.isEmpty()) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                    new Object[] { ResManager.loadKDString("获取最近审批记", "WorkflowServiceImpl_6",
                        "bos-wf-engine", new Object[0]) });
            }
            // 通过businessKey获取任务
            // 获取任务后，取出任务下当前任务审计对象中的历史审计用户
            this.taskService = getTaskService();
            return this.taskService.getGetLastNodesCommentsByBusinesskeys(businessKeys);
        } catch (KDException e) {
            return null;
        }
    }

    public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
        try {
            assertInServiceAndLog("getCommentsByTaskId", taskId);
        } catch (KDException e) {
            // 适配可移除配置
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }
        // 通过taskId获取任务审计数据
        this.taskService = getTaskService();
        // 适配历史批注数据归档
        ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("taskid", taskId);
        // The archive route for wf_hicomment is set before the query, so comments for this task id
        // can also be read after they are archived.
        ArchiveService.create().injectArchiveRouteInfo("wf_hicomment", condition);
        return this.taskService.getCommentsByTaskId(taskId);
    }

    public void updateTaskInfoAndParticipant(TaskInfo taskinfo, List<Long> userIds) {
        assertInServiceAndLog("updateTaskInfoAndParticipant", taskinfo, userIds);
        String markId = String.format("wf/updatetaskandparticipant/%s", taskinfo.getId());
        boolean flag = false;
        try {
            // 标记当前任务正在执行，避免并发重复更新
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                this.taskService = getTaskService();
                this.taskService.updateTaskInfoAndParticipant(taskinfo, userIds);
            }
        } finally {
            // Only the caller that set the mark removes it, so a skipped call never clears a mark
            // owned by a running update.
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

    public TaskAndParticipantBatchUpdateResult batchUpdateTaskInfoAndParticipant(
        List<TaskAndParticipantBatchUpdateParams> batchUpdateParamList) {
        // An empty user-name formatter map is passed when the caller gives none.
        return batchUpdateTaskInfoAndParticipant(batchUpdateParamList, new HashMap<Long, ILocaleString>());
    }

    public TaskAndParticipantBatchUpdateResult batchUpdateTaskInfoAndParticipant(
        List<TaskAndParticipantBatchUpdateParams> batchUpdateParamList,
        Map<Long, ILocaleString> userNameFormatterMap) {
        assertInServiceAndLog("updateTaskInfoAndParticipant", batchUpdateParamList);
        this.taskService = getTaskService();
        return this.taskService.batchUpdateTaskInfoAndParticipant(batchUpdateParamList, userNameFormatterMap);
    }

    public void addComment(Comment comment) {
        assertInServiceAndLog("addComment", comment);
        // This key is the same as in addCommentWithAttachment, so both methods block each other
        // for one task id.
        String markId = String.format("wf/updatecomment/%s", comment.getTaskId());
        boolean flag = false;
        try {
            // 标记当前任务正在执行，避免并发重复提交
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                this.taskService = getTaskService();
                this.taskService.addComment(comment);
            }
        } finally {
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }
    
    @Override
    public void updateTrdRelatedProcComment(String relationValue, Comment comment) {
        assertInServiceAndLog("updateTrdRelatedProcComment", relationValue, comment);
        this.getTaskService().updateTrdRelatedProcComment(relationValue, comment);
    }

    public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
        Long taskId = thirdCommentInfo.getTaskId();
        String businesskey = thirdCommentInfo.getBusinesskey();
        Long processInstanceId = thirdCommentInfo.getProcessInstanceId();
        // At least one of task id, business key or process instance id is required, and this check
        // runs before the service assertion.
        if (WfUtils.isEmpty(taskId) && WfUtils.isEmpty(businesskey) && WfUtils.isEmpty(processInstanceId)) {
            throw new KDException(WFErrorCode.emptyErrorCode(),
                new Object[] { "interface input parameter of [taskId or businessKey or procId] is empty" }
            );
        }
        assertInServiceAndLog("addTrdComment", thirdCommentInfo);
        this.taskService = getTaskService();
        this.taskService.addTrdComment(thirdCommentInfo);
    }

    public BatchResult batchAddTrdComment(List<ThirdCommentInfo> thirdCommentInfos) {
        BatchResult batchResult = new BatchResult(true);
        // A batch must hold 1 to 100 entries; otherwise nothing is written and success is false.
        if (WfUtils.isEmptyForCollection(thirdCommentInfos) || thirdCommentInfos.size() > 100) {
            batchResult
                .setMsg(ResManager.loadKDString("批量新增三方审批记录为空或者超过100条，请调整。", "WorkflowServiceImpl_71",
                    "bos-wf-engine", new Object[0]));
            batchResult.setSuccess(false);
            return batchResult;
        }
        // 返回处理成功和处理失败的情况
        List<ThirdCommentInfo> list = new ArrayList<>(thirdCommentInfos.size());
        for (ThirdCommentInfo thirdCommentInfo : thirdCommentInfos) {
            Long taskId = thirdCommentInfo.getTaskId();
            String businesskey = thirdCommentInfo.getBusinesskey();
            Long processInstanceId = thirdCommentInfo.getProcessInstanceId();
            // Entries lacking all three ids are recorded as failures and left out of the write;
            // the other entries still go through.
            if (WfUtils.isEmpty(taskId) && WfUtils.isEmpty(businesskey) && WfUtils.isEmpty(processInstanceId)) {
                batchResult.addFailResult(thirdCommentInfo, ResManager.loadKDString("任务主键，业务单据主键，流程实例主键不能同时为空。",
                    "WorkflowServiceImpl_72", "bos-wf-engine", new Object[0]));
                continue;
            }
            list.add(thirdCommentInfo);
        }
        // When every entry failed validation, success is false and the counts are left unset.
        if (list.size() == 0) {
            batchResult.setSuccess(false);
            return batchResult;
        }
        try {
            this.taskService = getTaskService();
            this.taskService.batchAddTrdComment(list);
            for (ThirdCommentInfo thirdCommentInfo : list) {
                batchResult.addSuccessResult(thirdCommentInfo);
            }
            // 设置成功和失败数量
            batchResult.setSuccess((list.size() == thirdCommentInfos.size()));
            batchResult.setSuccessCount(list.size());
            batchResult.setFailCount(thirdCommentInfos.size() - list.size());
        } catch (Exception e) {
            batchResult.setMsg(e.getMessage());
            batchResult.setSuccess(false);
            // 设置成功和失败数量
            batchResult.setFailCount(thirdCommentInfos.size());
            batchResult.setSuccessCount(0);
        }
        return batchResult;
    }

    public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
        assertInServiceAndLog("updateTrdComment", thirdCommentInfo);
        this.taskService = getTaskService();
        this.taskService.updateTrdComment(thirdCommentInfo);
    }

    public void batchUpdateTrdComment(List<ThirdCommentInfo> thirdCommentInfos) {
        // The call is logged under the same name as the single-entry update.
        assertInServiceAndLog("updateTrdComment", thirdCommentInfos);
        this.taskService = getTaskService();
        this.taskService.batchUpdateTrdComment(thirdCommentInfos);
    }

    public void addCommentWithAttachment(Comment comment, List<Map<String, Object>> attch) {
        assertInServiceAndLog("addComment", comment);
        String markId = String.format("wf/updatecomment/%s", comment.getTaskId());
        boolean flag = false;
        try {
            // 标记当前任务正在执行，避免并发重复提交
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                this.taskService = getTaskService();
                Map<String, Object> variables = new HashMap<>();
                // Attachments are passed as one JSON string under procAttachInfos. A null or empty
                // list sends an empty variables map.
                if (attch != null && !attch.isEmpty()) {
                    variables.put("procAttachInfos",
                        SerializationUtils.toJsonString(attch));
                }
                this.taskService.addCommentWithAttachment(comment, variables);
            }
        } finally {
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

    public TaskInfo findTaskById(Long taskId) {
        try {
            assertInServiceAndLog("findTaskById", taskId);
        } catch (KDException e) {
            // 适配可移除配置
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }

        this.taskService = getTaskService();
        return this.taskService.getTask(taskId);
    }

    public List<TaskInfo> findTaskByIds(List<Long> taskIds) {
        try {
            assertInServiceAndLog("findTaskById", taskIds);
        } catch (KDException e) {
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                return new ArrayList<TaskInfo>();
            }
            throw e;
        }
        this.taskService = getTaskService();
        List<Task> tasks = this.taskService.getTasks(taskIds);
        // An empty list is returned, never null, when no tasks are found.
        if (WfUtils.isEmptyForCollection(tasks)) {
            return new ArrayList<TaskInfo>();
        }
        List<TaskInfo> res = new ArrayList<TaskInfo>(taskIds.size());
        // Each Task is copied into a TaskInfo list to match the return type.
        tasks.forEach(e -> {
            res.add(e);
        });
        return res;
    }

    @Override
    public Comment createNewComment() {
        return new CommentEntityImpl();
    }

    public ThirdCommentInfo createNewTrdComment() {
        return new ThirdCommentInfo();
    }

    public IApprovalRecordItem createApprovalRecordItem() {
        return new ApprovalRecordItem();
    }

    @Override
    public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid) {
        try {
            assertInServiceAndLog("getToHandleTasksByUserId", start, limit, uid);
        } catch (KDException e) {
            // 适配可移除配置
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }
        this.taskService = getTaskService();
        // 如果配置不使用新SQL查询, 或者未更新完成任务到参与者表

        if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isUpdateTaskToParticipantComplete()) {
            // The legacy path fixes the terminal to pc with no extra filter or order.
            return this.taskService.getTasksDataForApi(start, limit, uid, null, "pc", Collections.emptyList(), "");
        } else {
            ProcessDataEntityQueryParams processDataEntityQueryParams =
                new ProcessDataEntityQueryParams(Long.valueOf(Long.parseLong(uid)), start, limit,
                    "toHandle", "").setEndType("pc");
            return this.taskService.getProcessDataForApi(processDataEntityQueryParams);
        }
    }

    public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid,
        Map<String, String> sqlFilterMap) {
    		// An empty order-by string is passed when the caller gives none.
    		return getToHandleTasksByUserId(start,  limit,  uid, sqlFilterMap, "");
    }

    public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap, String orderBy) {
        try {
            assertInServiceAndLog("getToHandleTasksByUserId", start, limit, uid, sqlFilterMap);
        } catch (KDException e) {
            // 适配可移除配置
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }

        this.taskService = getTaskService();
        // 如果配置不使用新SQL查询, 或者未更新完成任务到参与者表
        if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isUpdateTaskToParticipantComplete()) {
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            // On this path sqlFilterMap must not be null. Subject is matched anywhere in the text,
            // billno exactly, and entityName by prefix, and all values are bound as parameters.
            if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
                filterSql = " and ( b.fsubject like ? ) ";
                params.add("%" + sqlFilterMap.get("subject") + "%");
            }
            if (WfUtils.isNotEmpty(sqlFilterMap.get("billno"))) {
                filterSql = filterSql + " and ( a.fbillno = ? ) ";
                params.add(sqlFilterMap.get("billno"));
            }
            if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
                filterSql = filterSql + " and ( b.fentityName like ? ) ";
                params.add(sqlFilterMap.get("entityName") + "%");
            }
            return this.taskService.getTasksDataForApi(start, limit, uid, filterSql,
                sqlFilterMap.get("terminalType"), params, handOrderBy(orderBy));
        } else {
            ProcessDataEntityQueryParams processDataEntityQueryParams =
                new ProcessDataEntityQueryParams(Long.valueOf(Long.parseLong(uid)), start, limit,
                    "toHandle", orderBy).setSqlFilterMap(sqlFilterMap);
            return this.taskService.getProcessDataForApi(processDataEntityQueryParams);
        }
    }
}
