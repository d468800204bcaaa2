/*
 * Answers a user's workflow inbox queries: tasks to handle, tasks already handled, processes the
 * user started that are still active, and processes the user started that have ended. Each comes
 * as a paged list and as a count, alongside batch task loading and the decision options of a
 * task's current node. Every list method validates its parameter, turns the optional fields into a
 * QFilter list, runs one paged ORM query and passes the rows to a TaskQueryUtil builder. The
 * to-handle and handled queries pick their source from WfConfigurationUtil switches and an entity
 * metadata probe, and the count methods rebuild the same filters without paging. Activity
 * enrichment and decision option filtering read wf_hiactinst after the main query.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskQueryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.ContextExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskQueryUtil;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.task.api.ApplyedProcessVO;
import kd.bos.workflow.task.api.HandledTaskVO;
import kd.bos.workflow.task.api.ToApplyProcessVO;
import kd.bos.workflow.task.api.ToHandleTaskVO;
import kd.bos.workflow.task.api.param.ApplyedQueryParam;
import kd.bos.workflow.task.api.param.HandledTaskQueryParam;
import kd.bos.workflow.task.api.param.ToApplyQueryParam;
import kd.bos.workflow.task.api.param.ToHandleTaskQueryParam;
import kd.sdk.annotation.SdkInternal;

/**
 * 任务查询服务实现
 */
@SdkInternal
public class TaskQueryServiceImpl implements TaskQueryService {

    /**
     * Entity read for started processes when the new SQL path is on; otherwise
     * queryToApplyProcesses and countToApplyProcesses both read wf_execution instead.
     */
    private static final String EXECUTION_TC_ENTITY = "wf_execution_tc";

    /**
     * Loads task entities for up to 500 ids in one query. Ids with no matching wf_task row are
     * simply absent from the result, and a null id list yields an empty, mutable list instead of
     * an exception.
     */
    @Override
    public List<Task> getTasks(List<Long> taskIds) {
        List<Task> tasks = new ArrayList<Task>(1);
        if (taskIds == null) {
            return tasks;
        }

        ProcessEngineConfigurationImpl processEngineConfiguration = ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
        // The limit is checked before any query runs: 500 ids pass, 501 throw a KDBizException
        // whose message carries the limit. An empty list passes the check and goes on to query
        // with an empty in-filter.
        Integer maxBatchDealCount = 500;
        if (taskIds.size() > maxBatchDealCount) {
            throw new KDBizException(ResManager.loadKDString("批量查询数量不能超过%s。",
                    "TaskQueryServiceImpl_0", "bos-wf-engine",
                    new Object[]{maxBatchDealCount}));
        }
        //批量查询工作流任务
        String selectFields = processEngineConfiguration.getTaskEntityManager().getSelectFields();
        // The select list comes from the task entity manager rather than being written here, so
        // the loaded rows carry whatever fields that manager selects for wf_task.
        DynamicObject[] taskDoc = BusinessDataServiceHelper.load("wf_task", selectFields,
                new QFilter[]{new QFilter("id", "in", taskIds)});

        // Guards against a null or empty result before each row is wrapped in a TaskEntityImpl.
        if (WfUtils.isNotEmptyForArrays(taskDoc)) {
            for (int i = 0; i < taskDoc.length; i++) {
                tasks.add(new TaskEntityImpl(taskDoc[i]));
            }
        }

        return tasks;
    }

    /**
     * Returns one page of the user's to-handle tasks. Paging and ordering are settled by the
     * query. Activity data, when requested, is filled in afterwards with one extra batch query
     * over the page's task ids.
     */
    @Override
    public List<ToHandleTaskVO> queryToHandleTasks(ToHandleTaskQueryParam param) {
        if (param == null) {
            throw new IllegalArgumentException("param must not be null");
        }
        param.validate();

        // The direct participant query is chosen only when all three checks agree: new SQL is not
        // disabled, the task-to-participant update is complete, and the participant repair has
        // finished for this entity number. If any one is false, entity metadata decides below.
        boolean isNewPath = !WfConfigurationUtil.isNotQueryByNewSql()
                && WfConfigurationUtil.isUpdateTaskToParticipantComplete()
                && TaskExtendFieldUtil.isRepaireParticipantFinish(param.getEntityNumber());

        DynamicObjectCollection rows;
        if (isNewPath) {
            // 新路径：直接查 wf_participant_query
            rows = queryToHandleFromParticipant(param);
        } else {
            // 退化路径：wf_participant_query 含 wf_task 关联字段时，关联任务状态查询；
            // 否则直接查 wf_participant_query
            MainEntityType wfHicommentQuery = EntityMetadataCache.getDataEntityType("wf_participant_query");
            // The fallback inspects wf_participant_query metadata at run time. If it declares a
            // wf_task reference, the joined query is used so that handle state can be adjusted
            // from the task's active and suspension values. Without that reference, the plain
            // participant query is reused, the same as on the new path.
            DynamicProperty property = wfHicommentQuery.getProperty("wf_task");
            if (property != null) {
                rows = queryToHandleFromParticipantQuery(param);
            } else {
                rows = queryToHandleFromParticipant(param);
            }
        }

        // An empty page returns the shared immutable empty list, so callers cannot add to the
        // result in that case, and enrichment is skipped.
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }

        // Both query helpers alias their columns to the same names (id, subject, handlestate and
        // so on), which is what lets one builder serve either source.
        List<ToHandleTaskVO> toHandleTaskVOS = TaskQueryUtil.buildToHandleTaskVOs(rows);
        // 如果需要查询环节信息（两条路径都需要）
        if (param.isIncludeActivity()) {
            enrichActivityForToHandle(toHandleTaskVOS);
        }
        return toHandleTaskVOS;
    }

    /**
     * 从 wf_participant_query 查询待办
     */
    private DynamicObjectCollection queryToHandleFromParticipant(ToHandleTaskQueryParam param) {
        // Columns are aliased so the builder sees uniform names: taskid becomes id, taskstate
        // becomes handlestate, and currentsubject is read twice, once under its own name and once
        // as subject. In this source the handle state is taken as stored, without the freeze or
        // manualSuspended adjustment made by the joined query.
        String selectFields = "taskid id,entityname,startname,currentsubject,currentsubject subject,name," +
                "sendername,sendernameformat,startnameformat,taskstate handlestate," +
                "billno,biztraceno,priority,type,createdate,sourcename,processtype," +
                "processinstanceid,businesskey,entitynumber,bizformat";

        List<QFilter> filters = new ArrayList<QFilter>(5);
        // These six fixed filters are also written out in queryToHandleFromParticipantQuery and
        // countToHandleTasks. A change to one copy has to be repeated in the others, or pages and
        // counts will disagree.
        filters.add(new QFilter("taskid", ">", Long.valueOf(0)));
        filters.add(new QFilter("userid", "=", param.getUserId()));
        filters.add(new QFilter("compositetaskid", "=", Long.valueOf(0)));
        filters.add(new QFilter("display", "=", "1"));
        filters.add(new QFilter("taskdisplay", "=", "1"));
        filters.add(new QFilter("source", "=", "WF"));

        // Optional criteria are added only when present. Bill number is a prefix match, so "BX"
        // finds "BX001" but not "ABX01". Subject, starter name and sender name are matches on any
        // substring.
        if (StringUtils.isNotEmpty(param.getEntityNumber())) {
            filters.add(new QFilter("entitynumber", "=", param.getEntityNumber()));
        }
        if (StringUtils.isNotEmpty(param.getBillNo())) {
            filters.add(new QFilter("billno", "like", param.getBillNo() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSubject())) {
            filters.add(new QFilter("currentsubject", "like", "%" + param.getSubject() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getStartName())) {
            filters.add(new QFilter("startname", "like", "%" + param.getStartName() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSenderName())) {
            filters.add(new QFilter("sendername", "like", "%" + param.getSenderName() + "%"));
        }
        if (param.getPriority() != null) {
            filters.add(new QFilter("priority", "=", param.getPriority()));
        }
        if (StringUtils.isNotEmpty(param.getHandleState())) {
            filters.add(new QFilter("taskstate", "=", param.getHandleState()));
        }
        if (param.getCreateDateFrom() != null) {
            filters.add(new QFilter("createdate", ">=", param.getCreateDateFrom()));
        }
        if (param.getCreateDateTo() != null) {
            filters.add(new QFilter("createdate", "<=", param.getCreateDateTo()));
        }

        // The caller's order is passed through TaskQueryUtil with the allowed to-handle field
        // list, and "priority desc,createdate desc" is supplied as the default order.
        String orderByStr = TaskQueryUtil.buildOrderByStr(param.getOrderBy(),
                TaskQueryUtil.TO_HANDLE_HITASKINST_ORDER_FIELDS, "priority desc,createdate desc");

        ORM orm = ORM.create();
        // Try-with-resources closes the DataSet as soon as the block ends, so the rows must be
        // copied into a plain collection inside the block. The parameter's start and limit select
        // the page.
        try (DataSet ds = orm.queryDataSet("TaskQueryServiceImpl#queryToHandleTasks",
                "wf_participant_query", selectFields, filters.toArray(new QFilter[0]), orderByStr,
                param.getStart(), param.getLimit())) {
            return orm.toPlainDynamicObjectCollection(ds);
        }
    }

    /**
     * 退化路径：从 wf_participant_query 关联 wf_task 查询待办
     */
    private DynamicObjectCollection queryToHandleFromParticipantQuery(ToHandleTaskQueryParam param) {
        // Same fixed and optional filters and paging as queryToHandleFromParticipant. This query
        // also reads active and suspensionstate through the wf_task reference and takes subject
        // from wf_task, so the loop below can adjust each row before it is returned.
        String selectFields = "taskid id,taskstate handlestate,wf_task.suspensionstate suspensionstate,"
                + "wf_task.active active,name,sendername,sendernameformat,entityname,startname,startnameformat,"
                + "wf_task.subject subject,sourcename,billno,processtype,biztraceno,entitynumber,businesskey,processinstanceid,"
                + "priority,type,createdate,currentsubject";

        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("taskid", ">", Long.valueOf(0)));
        filters.add(new QFilter("userid", "=", param.getUserId()));
        filters.add(new QFilter("compositetaskid", "=", Long.valueOf(0)));
        filters.add(new QFilter("display", "=", "1"));
        filters.add(new QFilter("taskdisplay", "=", "1"));
        filters.add(new QFilter("source", "=", "WF"));

        if (StringUtils.isNotEmpty(param.getEntityNumber())) {
            filters.add(new QFilter("entitynumber", "=", param.getEntityNumber()));
        }
        if (StringUtils.isNotEmpty(param.getBillNo())) {
            filters.add(new QFilter("billno", "like", param.getBillNo() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSubject())) {
            filters.add(new QFilter("currentsubject", "like", "%" + param.getSubject() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getStartName())) {
            filters.add(new QFilter("startname", "like", "%" + param.getStartName() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSenderName())) {
            filters.add(new QFilter("sendername", "like", "%" + param.getSenderName() + "%"));
        }
        if (param.getPriority() != null) {
            filters.add(new QFilter("priority", "=", param.getPriority()));
        }
        if (StringUtils.isNotEmpty(param.getHandleState())) {
            filters.add(new QFilter("taskstate", "=", param.getHandleState()));
        }
        if (param.getCreateDateFrom() != null) {
            filters.add(new QFilter("createdate", ">=", param.getCreateDateFrom()));
        }
        if (param.getCreateDateTo() != null) {
            filters.add(new QFilter("createdate", "<=", param.getCreateDateTo()));
        }

        String orderByStr = TaskQueryUtil.buildOrderByStr(param.getOrderBy(),
                TaskQueryUtil.TO_HANDLE_HITASKINST_ORDER_FIELDS, "priority desc,createdate desc");

        ORM orm = ORM.create();
        DynamicObjectCollection rows;
        try (DataSet ds = orm.queryDataSet("TaskQueryServiceImpl#queryToHandleTasks",
                "wf_participant_query", selectFields, filters.toArray(new QFilter[0]), orderByStr,
                param.getStart(), param.getLimit())) {
            rows = orm.toPlainDynamicObjectCollection(ds);
        }

        // 根据任务的激活与挂起状态修正处理状态
        if(rows != null){
            for(DynamicObject row : rows){
                String handleState = row.getString("handlestate");
                String active = row.getString("active");
                // The two checks run in order and the later one wins. A row with active "0" first
                // becomes freeze, but if its suspensionstate is anything other than "1" it ends as
                // manualSuspended. Active "1" with suspensionstate "1" keeps the stored taskstate.
                if(StringUtils.equals("0",active)){
                    handleState = "freeze";
                }
                String suspensionState = row.getString("suspensionstate");
                if(!StringUtils.equals("1",suspensionState)){
                    handleState = "manualSuspended";
                }
                row.set("handlestate",handleState);

                // subject 优先级
                String currentSubject = row.getString("currentsubject");
                // A non-empty currentsubject from the participant row replaces the wf_task
                // subject. When it is empty, the task subject stays, so this step never blanks a
                // subject.
                if(StringUtils.isNotEmpty(currentSubject)){
                    row.set("subject",currentSubject);
                }
            }
        }

        return rows;
    }

    /**
     * Returns one page of tasks the user has handled. Every path reads wf_hicomment_query. What
     * changes is whether its rows are filtered directly or through the wf_hitaskinst reference,
     * chosen by the same switches and metadata check that countHandledTasks repeats.
     */
    @Override
    public List<HandledTaskVO> queryHandledTasks(HandledTaskQueryParam param) {
        if (param == null) {
            throw new IllegalArgumentException("param must not be null");
        }
        param.validate();

        // 判断走新链路还是退化路径
        boolean isNewPath = !WfConfigurationUtil.isNotQueryByNewSql()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete();

        DynamicObjectCollection rows;
        if (isNewPath) {
            // 新路径：新表 wf_hicomment_query
            rows = queryHandledFromHiComment(param);
        } else {
            // 退化路径：检查 wf_hicomment_query 是否有 wf_hitaskinst 关联字段
            MainEntityType wfHicommentQuery = EntityMetadataCache.getDataEntityType("wf_hicomment_query");
            // The metadata probe runs on every call. A missing wf_hitaskinst property sends the
            // call to the same direct query the new path uses.
            DynamicProperty property = wfHicommentQuery.getProperty("wf_hitaskinst");
            if (property != null) {
                // 有关联字段，关联 wf_hitaskinst 查询
                rows = queryHandledFromHiCommnetQuery(param);
            } else {
                // 无关联字段，直接查 wf_hicomment_query
                rows = queryHandledFromHiComment(param);
            }
        }

        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }

        List<HandledTaskVO> result = TaskQueryUtil.buildHandledTaskVOs(rows);
        // 如果需要查询环节信息
        if (param.isIncludeActivity() && !result.isEmpty()) {
            enrichActivityForHandled(result);
        }

        return result;
    }

    /**
     * 从 wf_hicomment_query 查询已办
     */
    private DynamicObjectCollection queryHandledFromHiComment(HandledTaskQueryParam param) {

        // Here subject is currentsubject under an alias, and deviceType comes from this entity's
        // own endtype column. The joined query reads both from wf_hitaskinst instead, and the
        // builder sees the same column names either way.
        String selectFields = "taskid,billno,businesskey,category,handlestate,createdate,type,time,"
                + "entityname,startname,startnameformat,sendername,sendernameformat,currentsubject,currentsubject subject,"
                + "activityname,sourcename,processtype,entitynumber,endtype deviceType";

        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("userid", "=", param.getUserId()));
        if (param.getEndDateFrom() != null) {
            filters.add(new QFilter("time", ">=", param.getEndDateFrom()));
        }
        if (param.getEndDateTo() != null) {
            filters.add(new QFilter("time", "<=", param.getEndDateTo()));
        }
        // Only the listed comment types and execution types are kept. The execution type list
        // includes a single-space value, so rows whose executiontype is a single space qualify
        // too. Both lists are repeated word for word in countHandledTasks.
        filters.add(new QFilter("type", "in", Arrays.asList("message", "comment", "forceReject", "coordinate",
                "converted", "event", "cancel")));

        filters.add(new QFilter("executiontype", "in",
                Arrays.asList("byHand", "byExpireAuto", "skip", "forceReject", "jump", "enterBoundary", "frozen",
                        "abandon", "cancel", "addSignBefore", "compensation", "manualdraw", "manualpush", " ")));

        // Device filtering has two outcomes: only the exact value "mobile" selects mobile rows.
        // Null or any other device type selects every row whose endtype is not "mobile".
        if ("mobile".equals(param.getDeviceType())) {
            filters.add(new QFilter("endtype", "=", "mobile"));
        } else {
            filters.add(new QFilter("endtype", "!=", "mobile"));
        }
        filters.add(new QFilter("display", "=", "1"));

        if (StringUtils.isNotEmpty(param.getEntityNumber())) {
            filters.add(new QFilter("entitynumber", "=", param.getEntityNumber()));
        }
        if (StringUtils.isNotEmpty(param.getBillNo())) {
            filters.add(new QFilter("billno", "like", param.getBillNo() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSubject())) {
            filters.add(new QFilter("currentsubject", "like", "%" + param.getSubject() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getStartName())) {
            filters.add(new QFilter("startname", "like", "%" + param.getStartName() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSenderName())) {
            filters.add(new QFilter("sendername", "like", "%" + param.getSenderName() + "%"));
        }
        if (param.getCreateDateFrom() != null) {
            filters.add(new QFilter("createdate", ">=", param.getCreateDateFrom()));
        }
        if (param.getCreateDateTo() != null) {
            filters.add(new QFilter("createdate", "<=", param.getCreateDateTo()));
        }

        // Defaults to the latest handling time first, and uses the same allowed order fields as
        // the joined query.
        String orderByStr = TaskQueryUtil.buildOrderByStr(param.getOrderBy(),
                TaskQueryUtil.HANDLED_ORDER_FIELDS, "time desc");

        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet("TaskQueryServiceImpl#queryHandledTasks",
                "wf_hicomment_query", selectFields, filters.toArray(new QFilter[0]), orderByStr,
                param.getStart(), param.getLimit())) {
            return orm.toPlainDynamicObjectCollection(ds);
        }
    }

    /**
     * 退化路径：从 wf_hicomment_query 关联 wf_hitaskinst 查询已办
     */
    private DynamicObjectCollection queryHandledFromHiCommnetQuery(HandledTaskQueryParam param) {
        // The joined query filters by exclusion rather than by the inclusion lists of the direct
        // query. It drops suggestion comments and byAuto executions, and reads display and endtype
        // from wf_hitaskinst, so which rows qualify depends on the path taken.
        String selectFields = "taskid,billno,businesskey,handlestate,category,createdate,processtype,entitynumber,"
                + "entityname,startname,startnameformat,sendername,sendernameformat,wf_hitaskinst.subject subject,"
                + "wf_hitaskinst.endtype deviceType,activityname,sourcename,type,time,currentsubject";
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("userid", "=", param.getUserId()));
        filters.add(new QFilter("type", "!=", "suggestion"));
        filters.add(new QFilter("wf_hitaskinst.executiontype", "!=", "byAuto"));
        filters.add(new QFilter("wf_hitaskinst.display", "=", "1"));
        if ("mobile".equals(param.getDeviceType())) {
            filters.add(new QFilter("wf_hitaskinst.endtype", "=", "mobile"));
        } else {
            filters.add(new QFilter("wf_hitaskinst.endtype", "!=", "mobile"));
        }
        if (param.getEndDateFrom() != null) {
            filters.add(new QFilter("time", ">=", param.getEndDateFrom()));
        }
        if (param.getEndDateTo() != null) {
            filters.add(new QFilter("time", "<=", param.getEndDateTo()));
        }

        if (StringUtils.isNotEmpty(param.getEntityNumber())) {
            filters.add(new QFilter("entitynumber", "=", param.getEntityNumber()));
        }
        if (StringUtils.isNotEmpty(param.getBillNo())) {
            filters.add(new QFilter("billno", "like", param.getBillNo() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSubject())) {
            filters.add(new QFilter("currentsubject", "like", "%" + param.getSubject() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getStartName())) {
            filters.add(new QFilter("startname", "like", "%" + param.getStartName() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSenderName())) {
            filters.add(new QFilter("sendername", "like", "%" + param.getSenderName() + "%"));
        }
        if (param.getCreateDateFrom() != null) {
            filters.add(new QFilter("createdate", ">=", param.getCreateDateFrom()));
        }
        if (param.getCreateDateTo() != null) {
            filters.add(new QFilter("createdate", "<=", param.getCreateDateTo()));
        }
        String orderByStr = TaskQueryUtil.buildOrderByStr(param.getOrderBy(),
                TaskQueryUtil.HANDLED_ORDER_FIELDS, "time desc");
        ORM orm = ORM.create();
        DynamicObjectCollection rows;
        try (DataSet ds = orm.queryDataSet("TaskQueryServiceImpl#queryHandledTasks",
                "wf_hicomment_query", selectFields, filters.toArray(new QFilter[0]), orderByStr,
                param.getStart(), param.getLimit())) {
            rows = orm.toPlainDynamicObjectCollection(ds);
        }
        if(rows != null){
            for(DynamicObject row : rows){
                // subject 优先级
                String currentSubject = row.getString("currentsubject");
                // Same subject rule as the joined to-handle query: a non-empty currentsubject
                // replaces the wf_hitaskinst subject.
                if(StringUtils.isNotEmpty(currentSubject)){
                    row.set("subject",currentSubject);
                }
            }
        }
        return rows;
    }

    /**
     * Pages through executions the user created. A row qualifies only if parentid and
     * superexecutionid are both 0 and active is "1". Bill type, dates, entity number and the text
     * fields are optional.
     */
    @Override
    public List<ToApplyProcessVO> queryToApplyProcesses(ToApplyQueryParam param) {
        if (param == null) {
            throw new IllegalArgumentException("param must not be null");
        }
        param.validate();

        // Only the new-SQL flag decides the entity here. Unlike the task queries, there is no
        // second switch and no metadata probe.
        boolean isNewPath = !WfConfigurationUtil.isNotQueryByNewSql();
        String entityName = isNewPath ? EXECUTION_TC_ENTITY : "wf_execution";

        // Unlike the task queries, bill number, subject and activity name are all matches on any
        // substring here, so "BX" also finds "ABX01".
        String selectFields = "id,processinstanceid,entrabillname,subject,activityname,presentassignee,billno,createdate,suspensionstate,businesskey,entitynumber,processtype,billtype";
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("creatorid", "=", param.getUserId()));
        filters.add(new QFilter("parentid", "=", Long.valueOf(0)));
        if (StringUtils.isNotEmpty(param.getBillType())) {
            filters.add(new QFilter("billtype", "=", param.getBillType()));
        }
        filters.add(new QFilter("superexecutionid", "=", Long.valueOf(0)));
        filters.add(new QFilter("active", "=", "1"));
        if (param.getCreateDateFrom() != null) {
            filters.add(new QFilter("createdate", ">=", param.getCreateDateFrom()));
        }
        if (param.getCreateDateTo() != null) {
            filters.add(new QFilter("createdate", "<=", param.getCreateDateTo()));
        }
        if (StringUtils.isNotEmpty(param.getEntityNumber())) {
            filters.add(new QFilter("entitynumber", "=", param.getEntityNumber()));
        }
        // 单据编号也使用模糊匹配
        if (StringUtils.isNotEmpty(param.getBillNo())) {
            filters.add(new QFilter("billno", "like", "%" + param.getBillNo() + "%"));
        }
        // 主题也使用模糊匹配
        if (StringUtils.isNotEmpty(param.getSubject())) {
            filters.add(new QFilter("subject", "like", "%" + param.getSubject() + "%"));
        }
        // 环节名称也使用模糊匹配
        if (StringUtils.isNotEmpty(param.getActivityName())) {
            filters.add(new QFilter("activityname", "like", "%" + param.getActivityName() + "%"));
        }

        // Newest creation date first by default.
        String orderByStr = TaskQueryUtil.buildOrderByStr(param.getOrderBy(),
                TaskQueryUtil.TO_APPLY_ORDER_FIELDS, "createdate desc");

        ORM orm = ORM.create();
        DynamicObjectCollection rows;
        try (DataSet ds = orm.queryDataSet("TaskQueryServiceImpl#queryToApplyProcesses",
                entityName, selectFields, filters.toArray(new QFilter[0]), orderByStr,
                param.getStart(), param.getLimit())) {
            rows = orm.toPlainDynamicObjectCollection(ds);
        }

        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }
        return TaskQueryUtil.buildToApplyProcessVOs(rows);
    }

    /**
     * Pages through the user's process instances in wf_hiprocinst. Rows whose endtype is "20" are
     * excluded, and only rows with superprocessinstanceid 0 are kept, whatever the parameter
     * holds.
     */
    @Override
    public List<ApplyedProcessVO> queryApplyedProcesses(ApplyedQueryParam param) {
        if (param == null) {
            throw new IllegalArgumentException("param must not be null");
        }
        param.validate();

        String selectFields = "id,processinstanceid,entrabillname,subject,name,billno,createdate,endtime,processtype,durationinmillis,realdurationinmillis,businesskey,entitynumber,billtype";
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("creatorid", "=", param.getUserId()));

        if (param.getEndDateFrom() != null) {
            filters.add(new QFilter("endtime", ">=", param.getEndDateFrom()));
        }
        if (param.getEndDateTo() != null) {
            filters.add(new QFilter("endtime", "<=", param.getEndDateTo()));
        }
        if (StringUtils.isNotEmpty(param.getBillType())) {
            filters.add(new QFilter("billtype", "=", param.getBillType()));
        }
        filters.add(new QFilter("endtype", "!=", "20"));
        filters.add(new QFilter("superprocessinstanceid", "=", Long.valueOf(0)));
        if (StringUtils.isNotEmpty(param.getEntityNumber())) {
            filters.add(new QFilter("entitynumber", "=", param.getEntityNumber()));
        }
        // 单据编号也使用模糊匹配
        if (StringUtils.isNotEmpty(param.getBillNo())) {
            filters.add(new QFilter("billno", "like", "%" + param.getBillNo() + "%"));
        }
        // 主题也使用模糊匹配
        if (StringUtils.isNotEmpty(param.getSubject())) {
            filters.add(new QFilter("subject", "like", "%" + param.getSubject() + "%"));
        }
        if (param.getCreateDateFrom() != null) {
            filters.add(new QFilter("createdate", ">=", param.getCreateDateFrom()));
        }
        if (param.getCreateDateTo() != null) {
            filters.add(new QFilter("createdate", "<=", param.getCreateDateTo()));
        }

        String orderByStr = TaskQueryUtil.buildOrderByStr(param.getOrderBy(),
                TaskQueryUtil.APPLYED_ORDER_FIELDS, "endtime desc");
        // 如果排序里没有 endtime，额外追加结束时间倒序
        if (orderByStr != null && !orderByStr.contains("endtime")) {
            // The test is a substring check on the whole order string. "createdate asc" becomes
            // "createdate asc,endtime desc", while "endtime asc,billno desc" is left alone because
            // endtime already appears. A null order string passes through unchanged.
            orderByStr = orderByStr + ",endtime desc";
        }
        ORM orm = ORM.create();
        DynamicObjectCollection rows;
        try (DataSet ds = orm.queryDataSet("TaskQueryServiceImpl#queryApplyedProcesses", "wf_hiprocinst", selectFields,
                filters.toArray(new QFilter[0]), orderByStr, param.getStart(), param.getLimit())) {
            rows = orm.toPlainDynamicObjectCollection(ds);
        }

        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }
        return TaskQueryUtil.buildApplyedProcessVOs(rows);
    }

    /**
     * Returns the total number of matching to-handle rows. No start, limit or order is applied,
     * and none of the path switches or the metadata probe used by queryToHandleTasks are
     * consulted.
     */
    @Override
    public int countToHandleTasks(ToHandleTaskQueryParam param) {
        if (param == null) {
            throw new IllegalArgumentException("param must not be null");
        }
        param.validate();

        // 构建筛选条件，与 queryToHandleTasks 新链路保持一致（查 wf_participant_query）
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("taskid", ">", Long.valueOf(0)));
        filters.add(new QFilter("userid", "=", param.getUserId()));
        filters.add(new QFilter("compositetaskid", "=", Long.valueOf(0)));
        filters.add(new QFilter("display", "=", "1"));
        filters.add(new QFilter("taskdisplay", "=", "1"));
        filters.add(new QFilter("source", "=", "WF"));
        if (StringUtils.isNotEmpty(param.getEntityNumber())) {
            filters.add(new QFilter("entitynumber", "=", param.getEntityNumber()));
        }
        if (StringUtils.isNotEmpty(param.getBillNo())) {
            filters.add(new QFilter("billno", "like", param.getBillNo() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSubject())) {
            filters.add(new QFilter("currentsubject", "like", "%" + param.getSubject() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getStartName())) {
            filters.add(new QFilter("startname", "like", "%" + param.getStartName() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSenderName())) {
            filters.add(new QFilter("sendername", "like", "%" + param.getSenderName() + "%"));
        }
        if (param.getPriority() != null) {
            filters.add(new QFilter("priority", "=", param.getPriority()));
        }
        if (StringUtils.isNotEmpty(param.getHandleState())) {
            filters.add(new QFilter("taskstate", "=", param.getHandleState()));
        }
        if (param.getCreateDateFrom() != null) {
            filters.add(new QFilter("createdate", ">=", param.getCreateDateFrom()));
        }
        if (param.getCreateDateTo() != null) {
            filters.add(new QFilter("createdate", "<=", param.getCreateDateTo()));
        }

        // count returns an int over every matching row, independent of any page the caller is
        // showing.
        return ORM.create().count("TaskQueryServiceImpl#countToHandleTasks",
                "wf_participant_query", filters.toArray(new QFilter[0]));
    }

    /**
     * Counts handled tasks under the same path choice as queryHandledTasks, rebuilding each path's
     * fixed filters inline, then appends the optional criteria common to all paths. A change to a
     * list query's filters needs the same change in the matching branch here.
     */
    @Override
    public int countHandledTasks(HandledTaskQueryParam param) {
        if (param == null) {
            throw new IllegalArgumentException("param must not be null");
        }
        param.validate();

        // 判断走新路径还是退化路径，与 queryHandledTasks 保持一致
        boolean isNewPath = !WfConfigurationUtil.isNotQueryByNewSql()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete();

        // Eight is only the starting capacity; the list grows when many optional criteria are
        // present.
        List<QFilter> filters = new ArrayList<QFilter>(8);
        if (isNewPath) {
            // 新路径：查 wf_hicomment_query
            filters.add(new QFilter("userid", "=", param.getUserId()));
            if (param.getEndDateFrom() != null) {
                filters.add(new QFilter("time", ">=", param.getEndDateFrom()));
            }
            if (param.getEndDateTo() != null) {
                filters.add(new QFilter("time", "<=", param.getEndDateTo()));
            }
            filters.add(new QFilter("type", "in", Arrays.asList("message", "comment", "forceReject", "coordinate",
                    "converted", "event", "cancel")));
            filters.add(new QFilter("executiontype", "in",
                    Arrays.asList("byHand", "byExpireAuto", "skip", "forceReject", "jump", "enterBoundary", "frozen",
                            "abandon", "cancel", "addSignBefore", "compensation", "manualdraw", "manualpush", " ")));
            if ("mobile".equals(param.getDeviceType())) {
                filters.add(new QFilter("endtype", "=", "mobile"));
            } else {
                filters.add(new QFilter("endtype", "!=", "mobile"));
            }
            filters.add(new QFilter("display", "=", "1"));
        } else {
            // 退化路径：检查 wf_hicomment_query 是否有 wf_hitaskinst 关联字段
            MainEntityType wfHicommentQuery = EntityMetadataCache.getDataEntityType("wf_hicomment_query");
            // The metadata lookup is repeated here rather than shared, so a count makes its own
            // lookup just as the list call does.
            DynamicProperty property = wfHicommentQuery.getProperty("wf_hitaskinst");
            if (property != null) {
                // 有关联字段，与 queryHandledFromHiCommnetQuery 保持一致
                filters.add(new QFilter("userid", "=", param.getUserId()));
                filters.add(new QFilter("type", "!=", "suggestion"));
                filters.add(new QFilter("wf_hitaskinst.executiontype", "!=", "byAuto"));
                filters.add(new QFilter("wf_hitaskinst.display", "=", "1"));
                if ("mobile".equals(param.getDeviceType())) {
                    filters.add(new QFilter("wf_hitaskinst.endtype", "=", "mobile"));
                } else {
                    filters.add(new QFilter("wf_hitaskinst.endtype", "!=", "mobile"));
                }
                if (param.getEndDateFrom() != null) {
                    filters.add(new QFilter("time", ">=", param.getEndDateFrom()));
                }
                if (param.getEndDateTo() != null) {
                    filters.add(new QFilter("time", "<=", param.getEndDateTo()));
                }
            } else {
                // 无关联字段，与 queryHandledFromHiComment 保持一致
                filters.add(new QFilter("userid", "=", param.getUserId()));
                if (param.getEndDateFrom() != null) {
                    filters.add(new QFilter("time", ">=", param.getEndDateFrom()));
                }
                if (param.getEndDateTo() != null) {
                    filters.add(new QFilter("time", "<=", param.getEndDateTo()));
                }
                filters.add(new QFilter("type", "in", Arrays.asList("message", "comment", "forceReject", "coordinate",
                        "converted", "event", "cancel")));
                filters.add(new QFilter("executiontype", "in",
                        Arrays.asList("byHand", "byExpireAuto", "skip", "forceReject", "jump", "enterBoundary", "frozen",
                                "abandon", "cancel", "addSignBefore", "compensation", "manualdraw", "manualpush", " ")));
                if ("mobile".equals(param.getDeviceType())) {
                    filters.add(new QFilter("endtype", "=", "mobile"));
                } else {
                    filters.add(new QFilter("endtype", "!=", "mobile"));
                }
                filters.add(new QFilter("display", "=", "1"));
            }
        }
        // Appended after whichever branch ran, in the same form as the list queries: bill number
        // as a prefix match, subject against currentsubject, and names as substring matches.
        if (StringUtils.isNotEmpty(param.getEntityNumber())) {
            filters.add(new QFilter("entitynumber", "=", param.getEntityNumber()));
        }
        if (StringUtils.isNotEmpty(param.getBillNo())) {
            filters.add(new QFilter("billno", "like", param.getBillNo() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSubject())) {
            filters.add(new QFilter("currentsubject", "like", "%" + param.getSubject() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getStartName())) {
            filters.add(new QFilter("startname", "like", "%" + param.getStartName() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getSenderName())) {
            filters.add(new QFilter("sendername", "like", "%" + param.getSenderName() + "%"));
        }
        if (param.getCreateDateFrom() != null) {
            filters.add(new QFilter("createdate", ">=", param.getCreateDateFrom()));
        }
        if (param.getCreateDateTo() != null) {
            filters.add(new QFilter("createdate", "<=", param.getCreateDateTo()));
        }

        // Both branches name wf_hicomment_query, so the count always runs on that entity; only the
        // filter set differs between paths.
        String entityName = isNewPath ? "wf_hicomment_query" : "wf_hicomment_query";
        return ORM.create().count("TaskQueryServiceImpl#countHandledTasks", entityName,
                filters.toArray(new QFilter[0]));
    }

    /**
     * Counts with exactly the filters and the same entity switch as queryToApplyProcesses, without
     * order or paging, so a page and its total come from the same rows.
     */
    @Override
    public int countToApplyProcesses(ToApplyQueryParam param) {
        if (param == null) {
            throw new IllegalArgumentException("param must not be null");
        }
        param.validate();

        boolean isNewPath = !WfConfigurationUtil.isNotQueryByNewSql();
        String entityName = isNewPath ? EXECUTION_TC_ENTITY : "wf_execution";

        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("creatorid", "=", param.getUserId()));
        filters.add(new QFilter("parentid", "=", Long.valueOf(0)));
        if (StringUtils.isNotEmpty(param.getBillType())) {
            filters.add(new QFilter("billtype", "=", param.getBillType()));
        }
        filters.add(new QFilter("superexecutionid", "=", Long.valueOf(0)));
        filters.add(new QFilter("active", "=", "1"));
        if (param.getCreateDateFrom() != null) {
            filters.add(new QFilter("createdate", ">=", param.getCreateDateFrom()));
        }
        if (param.getCreateDateTo() != null) {
            filters.add(new QFilter("createdate", "<=", param.getCreateDateTo()));
        }
        if (StringUtils.isNotEmpty(param.getEntityNumber())) {
            filters.add(new QFilter("entitynumber", "=", param.getEntityNumber()));
        }
        // 单据编号也使用模糊匹配，与 queryToApplyProcesses 保持一致
        if (StringUtils.isNotEmpty(param.getBillNo())) {
            filters.add(new QFilter("billno", "like", "%" + param.getBillNo() + "%"));
        }
        // 主题也使用模糊匹配
        if (StringUtils.isNotEmpty(param.getSubject())) {
            filters.add(new QFilter("subject", "like", "%" + param.getSubject() + "%"));
        }
        if (StringUtils.isNotEmpty(param.getActivityName())) {
            filters.add(new QFilter("activityname", "like", "%" + param.getActivityName() + "%"));
        }

        return ORM.create().count("TaskQueryServiceImpl#countToApplyProcesses", entityName,
                filters.toArray(new QFilter[0]));
    }

    /**
     * Total for queryApplyedProcesses, with identical filters on wf_hiprocinst; ordering plays no
     * part.
     */
    @Override
    public int countApplyedProcesses(ApplyedQueryParam param) {
        if (param == null) {
            throw new IllegalArgumentException("param must not be null");
        }
        param.validate();

        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("creatorid", "=", param.getUserId()));
        if (param.getEndDateFrom() != null) {
            filters.add(new QFilter("endtime", ">=", param.getEndDateFrom()));
        }
        if (param.getEndDateTo() != null) {
            filters.add(new QFilter("endtime", "<=", param.getEndDateTo()));
        }
        if (StringUtils.isNotEmpty(param.getBillType())) {
            filters.add(new QFilter("billtype", "=", param.getBillType()));
        }
        filters.add(new QFilter("endtype", "!=", "20"));
        filters.add(new QFilter("superprocessinstanceid", "=", Long.valueOf(0)));
        if (StringUtils.isNotEmpty(param.getEntityNumber())) {
            filters.add(new QFilter("entitynumber", "=", param.getEntityNumber()));
        }
        // 单据编号也使用模糊匹配，与 queryApplyedProcesses 保持一致
        if (StringUtils.isNotEmpty(param.getBillNo())) {
            filters.add(new QFilter("billno", "like", "%" + param.getBillNo() + "%"));
        }
        // 主题也使用模糊匹配
        if (StringUtils.isNotEmpty(param.getSubject())) {
            filters.add(new QFilter("subject", "like", "%" + param.getSubject() + "%"));
        }
        if (param.getCreateDateFrom() != null) {
            filters.add(new QFilter("createdate", ">=", param.getCreateDateFrom()));
        }
        if (param.getCreateDateTo() != null) {
            filters.add(new QFilter("createdate", "<=", param.getCreateDateTo()));
        }

        return ORM.create().count("TaskQueryServiceImpl#countApplyedProcesses",
                "wf_hiprocinst", filters.toArray(new QFilter[0]));
    }

    /**
     * 获取任务当前节点的审批决策项及其驳回节点
     * 根据taskId获取任务信息，再解析流程定义获取当前节点的决策项
     *
     * @param taskId 任务ID，为空时返回空列表
     * @return 决策项列表，无决策项时返回空列表
     */
    @Override
    public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
        if (taskId == null) {
            return Collections.emptyList();
        }

        // 查询任务及流程定义ID
        DynamicObject taskEntity = QueryServiceHelper.queryOne(
                "wf_task",
                "id,processdefinitionid,processinstanceid,taskdefinitionkey",
                new QFilter[]{new QFilter("id", "=", taskId)}
        );
        // An id with no wf_task row yields an empty list, just as a null id does.
        if (taskEntity == null) {
            return Collections.emptyList();
        }

        // The task's definition key is the activity id looked up in the BPMN model. Both the
        // definition id and the instance id are passed to ProcessDefinitionUtil.getBpmnModel.
        long processDefinitionId = taskEntity.getLong("processdefinitionid");
        long procInstId = taskEntity.getLong("processinstanceid");
        String activityId = taskEntity.getString("taskdefinitionkey");

        // 获取 BpmnModel
        BpmnModel bpmnModel = new ContextExecutor().executeQuery(
                () -> ProcessDefinitionUtil.getBpmnModel(processDefinitionId, procInstId)
        );
        // The model is loaded through ContextExecutor.executeQuery. A null model, an unknown
        // activity id, or a node without decision options each end in an empty list instead of an
        // exception.
        if (bpmnModel == null) {
            return Collections.emptyList();
        }

        FlowElement flowElement = bpmnModel.getFlowElement(activityId);
        if (flowElement == null) {
            return Collections.emptyList();
        }

        List<DecisionOption> decisionOptions = flowElement.getDecisionOptions();
        if (decisionOptions == null || decisionOptions.isEmpty()) {
            return Collections.emptyList();
        }

        // 转换为WFDecisionOption，包含驳回节点列表
        List<WFDecisionOption> result = new ArrayList<WFDecisionOption>(decisionOptions.size());
        // Each DecisionOption is copied into a new WFDecisionOption with a fresh reject list. The
        // filtering below can therefore remove entries without altering the BPMN model's own
        // reject options.
        for (DecisionOption dOption : decisionOptions) {
            WFDecisionOption wfOption = packageDecisionOption(dOption);
            result.add(wfOption);
        }

        // 忽略没有经过的节点
        filterNoThroughNodes(procInstId, result);
        return result;
    }

    // ============== private helpers ==============

    /**
     * 为待办列表补充环节信息
     * <p>
     * 通过 wf_hiactinst 按 taskId 查询，取每个任务 id 最大的一条记录
     */
    private void enrichActivityForToHandle(List<ToHandleTaskVO> voList) {
        // Nothing is queried for a null or empty page. Tasks with a null id are left out of the
        // lookup and, finding no map entry, get no activity data.
        if (voList == null || voList.isEmpty()) {
            return;
        }
        List<Long> taskIds = new ArrayList<Long>(voList.size());
        for (ToHandleTaskVO vo : voList) {
            if (vo.getTaskId() != null) {
                taskIds.add(vo.getTaskId());
            }
        }
        Map<Long, DynamicObject> activityMap = queryActivityMapByTaskIds(taskIds);
        for (ToHandleTaskVO vo : voList) {
            DynamicObject act = activityMap.get(vo.getTaskId());
            if (act != null) {
                // activityId is the wf_hiactinst row id rendered as a string, while activityKey is
                // the node key from its activityid column. VOs with no history row keep the
                // activity fields they already had.
                vo.setActivityId(String.valueOf(act.getLong("id")));
                vo.setActivityKey(act.getString("activityid"));
                vo.setActivityName(act.getString("activityname"));
            }
        }
    }

    /**
     * 为已办列表补充环节信息
     */
    private void enrichActivityForHandled(List<HandledTaskVO> voList) {
        // Same steps as enrichActivityForToHandle, applied to handled VOs.
        if (voList == null || voList.isEmpty()) {
            return;
        }
        List<Long> taskIds = new ArrayList<Long>(voList.size());
        for (HandledTaskVO vo : voList) {
            if (vo.getTaskId() != null) {
                taskIds.add(vo.getTaskId());
            }
        }
        Map<Long, DynamicObject> activityMap = queryActivityMapByTaskIds(taskIds);
        for (HandledTaskVO vo : voList) {
            DynamicObject act = activityMap.get(vo.getTaskId());
            if (act != null) {
                vo.setActivityId(String.valueOf(act.getLong("id")));
                vo.setActivityKey(act.getString("activityid"));
                vo.setActivityName(act.getString("activityname"));
            }
        }
    }

    /**
     * 批量查询 taskId -> wf_hiactinst 记录映射
     */
    private Map<Long, DynamicObject> queryActivityMapByTaskIds(List<Long> taskIds) {
        // Returning early avoids sending an in-filter with no ids.
        if (taskIds == null || taskIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Rows come back ordered by id descending, so the first row seen for each task is the one
        // with the largest id. For task 7 with rows 30 and 20, row 30 is kept and row 20 is
        // skipped by the containsKey check.
        DynamicObjectCollection hiActInsts = QueryServiceHelper.query(
                "wf_hiactinst",
                "id,taskid,activityid,activityname",
                new QFilter[]{new QFilter("taskid", "in", taskIds)},
                "id desc"
        );
        if (hiActInsts == null || hiActInsts.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> activityMap = new HashMap<Long, DynamicObject>(hiActInsts.size());
        for (DynamicObject act : hiActInsts) {
            Long taskId = act.getLong("taskid");
            if (taskId != null && !activityMap.containsKey(taskId)) {
                activityMap.put(taskId, act);
            }
        }
        return activityMap;
    }

    /**
     * 将DecisionOption包装为WFDecisionOption
     */
    private WFDecisionOption packageDecisionOption(DecisionOption dOption) {
        // Copies the number, default flag and audit type, and wraps the name in a LocaleString.
        // The DecisionOption's reject list must be non-null, because its size is read before the
        // loop.
        WFDecisionOption wOption = new WFDecisionOption();
        wOption.setNumber(dOption.getNumber());
        wOption.setName(new LocaleString(dOption.getName()));
        wOption.setDefaultDecision(dOption.isDefaultDecision());
        wOption.setAuditType(dOption.getAuditType());
        List<SelectNodesModel> rejectOptions = dOption.getRejectOptions();
        List<WFRejectNodesModel> wfRejectNodes = new ArrayList<WFRejectNodesModel>(rejectOptions.size());
        for (SelectNodesModel selectNode : rejectOptions) {
            WFRejectNodesModel rejectNode = new WFRejectNodesModel();
            rejectNode.setName(selectNode.getName());
            rejectNode.setItemId(selectNode.getItemId());
            wfRejectNodes.add(rejectNode);
        }
        wOption.setRejectOptions(wfRejectNodes);
        return wOption;
    }

    /**
     * 忽略没有经过的节点，过滤没有经过的节点
     */
    private void filterNoThroughNodes(Long procInstId, List<WFDecisionOption> options) {
        // The filter is off unless the switch returns TRUE. Null counts as off, and every reject
        // node is then kept.
        Boolean isOpen = WfConfigurationUtil.isIgnoreNoThroughNode();
        if (isOpen == null || !isOpen.booleanValue()) {
            return;
        }
        // 过滤没有经过的节点
        DynamicObjectCollection hiActInsts = QueryServiceHelper.query("wf_hiactinst", "activityid",
                new QFilter[]{new QFilter("processinstanceid", "=", procInstId)});
        List<String> actIds = new ArrayList<String>();
        if (hiActInsts != null) {
            for (DynamicObject act : hiActInsts) {
                actIds.add(act.getString("activityid"));
            }
        }
        // Reject nodes are removed in place through the iterator, which works because
        // packageDecisionOption built each list as an ArrayList. An option may end with an empty
        // reject list, but the option itself stays. With visited ids a and b and reject nodes a
        // and c, only a remains.
        for (WFDecisionOption option : options) {
            List<WFRejectNodesModel> rejectOptions = option.getRejectOptions();
            if (rejectOptions == null || rejectOptions.isEmpty()) {
                continue;
            }
            Iterator<WFRejectNodesModel> iterator = rejectOptions.iterator();
            while (iterator.hasNext()) {
                WFRejectNodesModel rejectNode = iterator.next();
                if (!actIds.contains(rejectNode.getItemId())) {
                    iterator.remove();
                }
            }
        }
    }
}
