/*
 * Builds operation log entries from workflow comments, task handle records, task events and
 * message sends, fills in their task, process and bill details, and stores them. Both
 * recordOperationLog overloads do nothing when operation logging is off in the engine
 * configuration. Otherwise they enrich each entry through buildTaskInfo, cut assignee text to 2000
 * characters and assign a step. They then pass the entries through operationLogCompactIfNeed:
 * entries of a finished process that already has a compaction record are merged into that record's
 * serialized JSON, and only the rest are inserted. The getTransferRecords methods read stored rows
 * back as TaskHandleLogEntity objects, and the by-process version falls back to compacted data
 * when the main table has no rows.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.history.AutoAuditReasonEnum;
import kd.bos.workflow.engine.history.serialization.CollectionBinder;
import kd.bos.workflow.engine.history.serialization.CollectionSerialize;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 保存操作日志工具类
 */
public class WfOperationLogUtil {
    /**
     * Logger for the warnings and errors that the save and compaction paths catch and do not
     * rethrow.
     */
    private static final Log log = LogFactory.getLog(WfOperationLogUtil.class);

    /**
     * 根据批注生成操作日志
     *
     * @param commandContext Context of command execution.
     */
    public static void recordOperationLogFromComment(CommandContext commandContext,
                                                     CommentEntity comment,
                                                     ILocaleString note,
                                                     ILocaleString bizNote) {
        // A null comment is ignored. Otherwise it is wrapped in a one-element list, so single and
        // batch calls share the same mapping and the same batch save.
        if (null == comment) {
            return;
        }
        List<CommentEntity> commentEntities = new ArrayList<>(1);
        commentEntities.add(comment);
        recordOperationLogFromComment(commandContext, commentEntities, note, bizNote);

    }

    /**
     * 根据批注生成操作日志
     *
     * @param commandContext Context of command execution.
     */
    public static void recordOperationLogFromComment(CommandContext commandContext,
                                                     List<CommentEntity> comments,
                                                     ILocaleString note,
                                                     ILocaleString bizNote) {
        // A null or empty list ends the call before any query is made.
        if (WfUtils.isEmptyForCollection(comments)) {
            return;
        }
        List<OperationLogEntity> operationLogEntities = new ArrayList<>(comments.size());
        // Each comment becomes one log entity. Id, task, time and terminal are copied straight
        // from the comment, and buildCommentType then sets owner, type and assignee, which for
        // plain comments may depend on note.
        for (CommentEntity comment : comments) {
            // A null entry returns from the whole method, so no log from this list is saved,
            // including those already built.
            if (null == comment) {
                return;
            }
            OperationLogEntity operationLog = new OperationLogEntityImpl();
            operationLog.setCommentId(comment.getId());
            operationLog.setTaskId(comment.getTaskId());
            operationLog.setCreateDate(comment.getTime());
            operationLog.setTerminalWay(comment.getTerminalWay());
            // Runs before the opinion and result fields are copied; it only touches owner, type
            // and assignee.
            buildCommentType(comment, operationLog, note);
            operationLog.setNOpinion(comment.getCommentMessage());
            operationLog.setNote(note);
            operationLog.setBizNote(bizNote);
            operationLog.setResultNumber(comment.getResultNumber());
            operationLog.setResultName(comment.getCommentResult());
            operationLog.setDecisionType(comment.getDecisionType());
            operationLog.setIsPublic(comment.getIsPublic());
            operationLog.setNote(note);
            // The comment's process instance id can later be replaced by buildTaskInfo with the
            // process instance id of the task that was found.
            operationLog.setProcInstId(comment.getProcessInstanceId());
            operationLogEntities.add(operationLog);
        }
        // The batch overload loads tasks and process instances with one "in" query each, rather
        // than one lookup per comment.
        recordOperationLog(commandContext, operationLogEntities);
    }

    /**
     * Maps one task handle record (transfer, coordinate request or circulation) to a log entity
     * and saves it through the single-entity path.
     */
    public static void recordOperationLogFromTaskHandle(CommandContext commandContext, TaskHandleLogEntity taskHandleLog, ILocaleString note, ILocaleString bizNote) {
        // A null handle record writes nothing.
        if (null == taskHandleLog) {
            return;
        }
        // The explicit note replaces the handle record's own note only when WfUtils.isNotEmpty
        // accepts it; bizNote is taken as given.
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        // 任务ID
        operationLog.setTaskId(taskHandleLog.getTaskId());
        // 审批日期
        operationLog.setCreateDate(taskHandleLog.getCreateDate());
        // 终端
        operationLog.setTerminalWay(taskHandleLog.getTerminalWay());
        // 处理类型
        buildHandleLogType(taskHandleLog, operationLog);
        // 内容
        operationLog.setNOpinion(taskHandleLog.getOpinion());
        // 备注
        operationLog.setNote(WfUtils.isNotEmpty(note) ? note : taskHandleLog.getNote());
        // 业务备注
        operationLog.setBizNote(bizNote);
        // No process instance id is set here. buildTaskInfo fills it from the running or historic
        // task when one is found, and the step can only be calculated in that case.
        recordOperationLog(commandContext, operationLog);
    }

    /**
     * Writes a "comment" entry for a task, timed by the engine clock. It reads the command context
     * from Context without a null check, so it must run inside an engine command.
     */
    public static void saveOperationLog(TaskEntity task, ILocaleString note) {
        CommandContext commandContext = Context.getCommandContext();

        OperationLogEntity operationLog = new OperationLogEntityImpl();
        // The date comes from the clock in the engine configuration, not from the system clock
        // directly.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();

        operationLog.setProcInstId(task.getProcessInstanceId());
        operationLog.setActivityId(task.getTaskDefinitionKey());
        operationLog.setActivityName(task.getName());
        operationLog.setTaskId(task.getId());
        operationLog.setCreateDate(date);
        operationLog.setType("comment");
        operationLog.setNote(note);
        // A preset terminal stops recordOperationLog from replacing it with the request client.
        operationLog.setTerminalWay("background");

        recordOperationLog(commandContext, operationLog);
    }

    /**
     * Same as the two-argument form, except the caller chooses the type; the type string is stored
     * unchecked.
     */
    public static void saveOperationLog(TaskEntity task, ILocaleString note, String type) {
        CommandContext commandContext = Context.getCommandContext();

        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();

        operationLog.setProcInstId(task.getProcessInstanceId());
        operationLog.setActivityId(task.getTaskDefinitionKey());
        operationLog.setActivityName(task.getName());
        operationLog.setTaskId(task.getId());
        operationLog.setCreateDate(date);
        operationLog.setType(type);
        operationLog.setNote(note);
        operationLog.setTerminalWay("background");

        recordOperationLog(commandContext, operationLog);
    }

    /**
     * 保存操作日志到数据表
     *
     * @param commandContext Context of command execution.
     * @param operationLog   操作日志
     */
    public static void recordOperationLog(CommandContext commandContext, OperationLogEntity operationLog) {
        // A null entity is ignored.
        if (null == operationLog) {
            return;
        }
        // When operation logging is disabled in the engine configuration, the method returns
        // before any task lookup or insert.
        boolean logging = commandContext.getProcessEngineConfiguration().isEnableOperationLogging();
        if (!logging) {
            return;
        }
        // An empty terminal is taken from the current request's client. A "batch" terminal,
        // whether given or taken from the request, is then stored as "web".
        if (WfUtils.isEmpty(operationLog.getTerminalWay())) {
            operationLog.setTerminalWay(RequestContext.get().getClient());
        }
        if (StringUtils.equals("batch", operationLog.getTerminalWay())) {
            operationLog.setTerminalWay("web");
        }
        //补全业务信息
        buildTaskInfo(commandContext, operationLog);
        // 文本超出长度 取前2000个字符
        operationLog.setAssigneeId(WfUtils.subStringForMax(operationLog.getAssigneeId(), 2000));
        operationLog.setAssignee(WfUtils.subILocaleString(operationLog.getAssignee(), 2000));

        //补全step
        Long procInstId = operationLog.getProcInstId();
        if (WfUtils.isNotEmpty(procInstId)) {
            // The step comes from the operation log manager for this process instance. A log
            // without a process id is saved without a step.
            operationLog.setStep(commandContext.getOperationLogEntityManager().calculateLogStep(procInstId));
        }
        // The single log is wrapped in one-element lists so it goes through the same compaction
        // check as the batch path.
        List<Long> procInstIds = new ArrayList<>(10);
        procInstIds.add(procInstId);
        List<OperationLogEntity> operationLogEntities = new ArrayList<>(10);
        operationLogEntities.add(operationLog);
        try {
            // Only logs whose process is not compacted come back. A log merged into a compaction
            // record is not inserted a second time.
            List<OperationLogEntity> noNeedCompactedOperationLogEntities = operationLogCompactIfNeed(commandContext, operationLogEntities, procInstIds);
            // An empty result means the single log belonged to a compacted process and was handled
            // by the merge.
            if (WfUtils.isEmptyForCollection(noNeedCompactedOperationLogEntities)) {
                return;
            }
            // The list holds at most the one log built above.
            commandContext.getOperationLogEntityManager().insert(noNeedCompactedOperationLogEntities.get(0));
        } catch (Exception e) {
            log.warn("记录操作日志过程出现异常，详细信息：" + e);
        }
    }

    /**
     * Batch save: it does the same checks and enrichment as the single-entity version, but loads
     * related data once for the whole list and finishes with one batchInsert.
     */
    public static void recordOperationLog(CommandContext commandContext, List<OperationLogEntity> operationLogEntities) {
        if (WfUtils.isEmptyForCollection(operationLogEntities)) {
            return;
        }
        boolean logging = commandContext.getProcessEngineConfiguration().isEnableOperationLogging();
        if (!logging) {
            return;
        }

        // Null ids are skipped. The lists may hold duplicates, which the "in" filters tolerate.
        List<Long> taskIds = new ArrayList<>(); // 任务id
        List<Long> procInstIds = new ArrayList<>(); // 流程实例id
        for (OperationLogEntity operationLog : operationLogEntities) {
            if (operationLog.getTaskId() != null) {
                taskIds.add(operationLog.getTaskId());
            }
            if (operationLog.getProcInstId() != null) {
                procInstIds.add(operationLog.getProcInstId());
            }
        }
        // 处理任务信息获取
        Map<Long, TaskEntity> id2TaskEntity = new HashMap<>(8);
        Map<Long, HistoricTaskInstanceEntity> id2HiTaskEntity = new HashMap<>(8);
        if (WfUtils.isNotEmptyForCollection(taskIds)) {
            // Running tasks and historic tasks are both loaded for the same ids. The batch
            // buildTaskInfo prefers the running task when an id is in both maps.
            List<TaskEntity> taskEntities = commandContext.getTaskEntityManager().findByTaskIds(taskIds);
            taskEntities.forEach(t -> id2TaskEntity.put(t.getId(), t));
            //历史流程任务实例
            List<HistoricTaskInstanceEntity> hiTaskEntities = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[]{new QFilter("id", "in", taskIds)});
            hiTaskEntities.forEach(t -> id2HiTaskEntity.put(t.getId(), t));
        }
        // 流程实例信息获取
        Map<Long, HistoricProcessInstanceEntity> id2ProcessInstanceEntity = new HashMap<>(8);
        Map<Long, Integer> id2Step = new HashMap<>(8);
        if (WfUtils.isNotEmptyForCollection(procInstIds)) {
            List<HistoricProcessInstanceEntity> processInstanceEntities = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(new QFilter[]{new QFilter("id", "in", procInstIds)});
            processInstanceEntities.forEach(t -> id2ProcessInstanceEntity.put(t.getId(), t));
            // One call returns the step for every process id. A process with no entry in the
            // returned map gets step 1 below.
            id2Step = commandContext.getOperationLogEntityManager().calculateLogStep(procInstIds);
        }
        // 组装事件信息
        for (OperationLogEntity operationLog : operationLogEntities) {
            // Uses the prefetched maps first and falls back to single queries only for tasks
            // missing from them.
            buildTaskInfo(commandContext, operationLog, id2TaskEntity, id2HiTaskEntity, id2ProcessInstanceEntity);
            if (operationLog == null) {
                continue;
            }
            // 文本超出长度 取前2000个字符
            operationLog.setAssigneeId(WfUtils.subStringForMax(operationLog.getAssigneeId(), 2000));
            operationLog.setAssignee(WfUtils.subILocaleString(operationLog.getAssignee(), 2000));
            //补充step
            Long procInstId = operationLog.getProcInstId();
            if (WfUtils.isNotEmpty(procInstId)) {
                // procInstIds was collected before enrichment, so a process id that only came from
                // a task has no entry in id2Step. For example, with id2Step {1001→4}, logs of
                // process 1001 get 4, and a log of process 1002 gets 1. All logs of one process in
                // this batch receive the same value.
                operationLog.setStep(id2Step.get(procInstId) == null ? 1 : id2Step.get(procInstId));
            }
        }
        if (WfUtils.isEmptyForCollection(operationLogEntities)) {
            log.info("新增操作日志为空。");
            return;
        }
        try {
            // Compaction is checked against the process ids collected before enrichment.
            List<OperationLogEntity> noNeedCompactedOperationLogEntities = operationLogCompactIfNeed(commandContext, operationLogEntities, procInstIds);
            if (WfUtils.isEmptyForCollection(noNeedCompactedOperationLogEntities)) {
                return;
            }
            // The remaining logs are written in one batchInsert call.
            commandContext.getOperationLogEntityManager().batchInsert(noNeedCompactedOperationLogEntities);
        } catch (Exception e) {
            log.warn("批量记录操作日志过程出现异常，详细信息：" + e);
        }
    }

    /**
     * 按流程实例id和操作类型记录操作日志，操作人为当前用户
     *
     * @param commandContext
     * @param operationLog
     * @param processInstanceId
     * @param type              操作类型 <p>不为空</p>
     */
    public static void recordOperationLogByIdAndType(CommandContext commandContext, OperationLogEntity operationLog, Long processInstanceId, String type) {
        // Stamps the engine-clock time, the process id, the given type and the current request
        // user as owner, then saves through the single-entity path. operationLog must not be null,
        // because it is written to directly. A user id that is not numeric throws
        // NumberFormatException before anything is saved.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);
        operationLog.setProcInstId(processInstanceId);
        operationLog.setType(type);
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        recordOperationLog(commandContext, operationLog);
    }

    /**
     * 1、检查流程是否已结束
     * 2、如果流程已结束，检查是否已经压缩
     * 2.1、如果流程已压缩，查出被压缩的操作日志和批次操作日志进行合并、排序、更新被压缩字段
     * 2.2、如果流程未结束或未压缩，原样返回给上层函数
     *
     * @param operationLogEntities
     * @param processInstanceIds
     * @return 无需压缩的操作日志
     */
    private static List<OperationLogEntity> operationLogCompactIfNeed(CommandContext commandContext, List<OperationLogEntity> operationLogEntities, List<Long> processInstanceIds) {
        // With no process ids there is nothing compacted to merge into, so the logs are returned as they are.
        if (WfUtils.isEmptyForCollection(operationLogEntities) || WfUtils.isEmptyForCollection(processInstanceIds)) {
            return operationLogEntities;
        }
        //已结束的流程
        String selectFields = String.format("%s,%s", "id", "endTime");
        // Reads id and endTime from wf_hiprocinst. Only processes with a set endTime go on to the
        // compaction check; logs of running processes are returned for ordinary insert.
        DynamicObjectCollection proInsWithEndTime = QueryServiceHelper.query("wf_hiprocinst", selectFields,
                new QFilter[]{new QFilter("id", "in", processInstanceIds)}, "id");
        List<Long> notNullEndTimeList = proInsWithEndTime.stream()
                .filter(entity -> entity.get("endTime") != null)
                .map(entity -> entity.getLong("id"))
                .collect(Collectors.toList());
        if (WfUtils.isEmptyForCollection(notNullEndTimeList)) {
            return operationLogEntities;
        }
        //已经压缩的流程
        HistoricProcCompactEntityManager historicProcCompactEntityManager = commandContext.getHistoricProcCompactEntityManager();
        String compactSelectFields = historicProcCompactEntityManager.getSelectFields();
        // Loads compaction records for the finished processes. A finished process without a record
        // keeps its logs for normal insert.
        List<HistoricProcCompactEntity> compactedEntities = historicProcCompactEntityManager.findByQueryFilters(new QFilter[]{new QFilter("processInstanceId", "in", notNullEndTimeList)}, compactSelectFields,"id");
        if (WfUtils.isEmptyForCollection(compactedEntities)) {
            return operationLogEntities;
        }
        //被压缩日志
        Set<Long> compactedProInsIds = compactedEntities.stream()
                .map(HistoricProcCompactEntity::getProcessInstanceId)
                .collect(Collectors.toCollection(HashSet::new));
        //需要合并的日志
        List<OperationLogEntity> needCompactOPLogEntities = operationLogEntities.stream()
                .filter(entity -> compactedProInsIds.contains(entity.getProcInstId()))
                .collect(Collectors.toList());

        List<Long> compactedProInsIdsList = new ArrayList<>(compactedProInsIds);
        // Each log's backing DynamicObject is grouped by process id, so the new logs can be
        // serialized together with the compacted ones.
        Map<Long, List<DynamicObject>> needCompactDynsMap = groupByProcInstId(compactedProInsIdsList, needCompactOPLogEntities);
        //批量合并
        for (HistoricProcCompactEntity historicProcCompactEntity : compactedEntities) {
            // null marks unreadable compacted JSON; an empty list means there are no new logs for
            // that process.
            List<DynamicObject> dynamicObjects = mergeDynamicObject(historicProcCompactEntity, needCompactDynsMap);
            if (dynamicObjects == null) {
                // The compacted logs cannot be read: the record is kept and the new logs are inserted as they are.
                compactedProInsIds.remove(historicProcCompactEntity.getProcessInstanceId());
                continue;
            }
            if (WfUtils.isEmptyForCollection(dynamicObjects)) {
                continue;
            }
            // Serializes the merged list and updates the record. Failures are logged inside, and
            // these logs are still left out of the insert.
            processCompaction(historicProcCompactEntity, commandContext, dynamicObjects);
        }
        //过滤出无需压缩的日志
        return operationLogEntities.stream()
                .filter(entity -> !compactedProInsIds.contains(entity.getProcInstId()))
                .collect(Collectors.toList());
    }

    /**
     * 将压缩的日志和需要合并日志合并，根据createdate进行排序
     *
     * @param historicProcCompactEntity
     * @param needCompactDynsMap
     * @return
     */
    private static List<DynamicObject> mergeDynamicObject(HistoricProcCompactEntity historicProcCompactEntity, Map<Long, List<DynamicObject>> needCompactDynsMap) {
        // Returns the compacted logs plus the new ones sorted by createdate, an empty list when
        // there are no new logs, or null when the stored JSON cannot be read.
        List<DynamicObject> mergedDynamicObjects = new ArrayList<>(10);

        Long processInstanceId = historicProcCompactEntity.getProcessInstanceId();
        //获取已经压缩好的日志
        List<DynamicObject> dynObjectsFromCompact = getCompactedOperationLog(historicProcCompactEntity);
        // null is passed on unchanged, so the caller takes this process out of the compacted set
        // and inserts its new logs normally.
        if (dynObjectsFromCompact == null) {
            return null;
        }
        // The number of already compacted logs is used as the offset for the steps of the new
        // logs.
        int num = dynObjectsFromCompact.size();

        //从需要合并的日志集合中获取
        List<DynamicObject> dynamicObjectList = needCompactDynsMap.get(processInstanceId);
        // With no new logs for this process, the empty list tells the caller to skip the rewrite.
        if (dynamicObjectList == null || dynamicObjectList.isEmpty()) {
            return mergedDynamicObjects;
        }
        //合并后的step需要重新赋值
        dynamicObjectList.forEach(object -> {
            Object stepValue = object.get("step");
            if (stepValue instanceof Integer) {
                object.set("step", (Integer) stepValue + num);
            }
        });

        mergedDynamicObjects.addAll(dynObjectsFromCompact);
        mergedDynamicObjects.addAll(dynamicObjectList);
        // Sorts by createdate in ascending order, treating a missing date as the epoch so such
        // entries come first. List.sort is stable, so on equal dates compacted entries stay ahead
        // of new ones.
        mergedDynamicObjects.sort(Comparator.comparing(obj -> {
            Date createDate = obj.getDate("createdate");
            return createDate != null ? createDate : new Date(0);
        }));
        return mergedDynamicObjects;
    }

    /**
     * 从HistoricProcCompactEntity中获取已经压缩的日志数据，并反序列化成DynamicObject集合
     *
     * @param hisProcCompactEntity
     * @return
     */
    private static List<DynamicObject> getCompactedOperationLog(HistoricProcCompactEntity hisProcCompactEntity) {
        // A null entity, a missing backing object or empty JSON all give an empty list rather than
        // null. The merge then holds just the new logs.
        if (hisProcCompactEntity == null) {
            return Collections.emptyList();
        }
        DynamicObject dynamicObject = hisProcCompactEntity.getDynamicObject();
        if (null == dynamicObject) {
            return Collections.emptyList();
        }
        String opLogJson = dynamicObject.getString("operationLog");
        if (WfUtils.isEmpty(opLogJson)) {
            return Collections.emptyList();
        }
        try {
            CollectionBinder binder = new CollectionBinder();
            // Deserializes through the CollectionBinder's serializer and casts the result to
            // CollectionSerialize.
            CollectionSerialize collectionSerialize = (CollectionSerialize) binder.getDcJsonSerializer().deserializeFromString(opLogJson, null);
            List<DynamicObject> dynObjects = collectionSerialize.getDynamicObjects();
            return dynObjects != null ? dynObjects : Collections.emptyList();
        } catch (Exception e) {
            log.error("压缩日志反序列化失败，详细信息：" + e);
            return null;
        }
    }

    /**
     * 根据processInstanceId分组操作日志
     *
     * @param procInstIds 流程实例ID集合，用于初始化Map容量
     * @param entityList  操作日志实体列表
     * @return 按processInstanceId分组的DynamicObject映射表，key为processInstanceId，value为对应的操作日志列表
     */
    private static Map<Long, List<DynamicObject>> groupByProcInstId(List<Long> procInstIds, List<OperationLogEntity> entityList) {
        // procInstIds only sets the map's initial capacity. Each entity's DynamicObject is added
        // under its process id, in input order.
        Map<Long, List<DynamicObject>> compactMap = new HashMap<>(procInstIds.size()); // 按processInstanceId分组
        for (OperationLogEntity entity : entityList) {
            DynamicObject compactDyn = entity.getDynamicObject();
            Long procInstId = entity.getProcInstId();
            //按流程id分组
            compactMap.putIfAbsent(procInstId, new ArrayList<>(10));
            List<DynamicObject> compactDynList = compactMap.get(procInstId);
            compactDynList.add(compactDyn);
        }
        return compactMap;
    }

    /**
     * 序列化合并后的日志并更新流程压缩数据
     *
     * @param historicProcCompactEntity
     * @param dynamicObjectList
     */
    private static void processCompaction(HistoricProcCompactEntity historicProcCompactEntity, CommandContext commandContext, List<DynamicObject> dynamicObjectList) {
        // Wraps the list in CollectionSerialize, serializes it to one JSON string and writes it
        // back through updateCompactedData. Any exception is logged and not rethrown.
        try {
            CollectionSerialize collectionSerialize = new CollectionSerialize();
            collectionSerialize.addDynamicObjects(dynamicObjectList);
            CollectionBinder binder = new CollectionBinder();
            String json = binder.getDcJsonSerializer().serializeToString(collectionSerialize, null);
            updateCompactedData(historicProcCompactEntity, commandContext, json);
        } catch (Exception e) {
            log.error("新日志压缩失败，详细错误信息：" + e);
        }
    }

    /**
     * 更新流程压缩数据
     *
     * @param compactedEntity 流程压缩实体
     * @param commandContext  命令上下文
     * @param json            操作日志json化集合
     */
    private static void updateCompactedData(HistoricProcCompactEntity compactedEntity, CommandContext commandContext, String json) {
        // A null JSON string leaves the record untouched.
        if (json == null) {
            log.debug("压缩数据JSON为null，跳过更新");
            return;
        }

        Long processInstanceId = compactedEntity.getProcessInstanceId();
        try {
            // The JSON is set on the entity's backing object before update, so the manager stores
            // the new operationLog field. Without a backing object, the update is skipped with no
            // log line.
            DynamicObject dynamicObject = compactedEntity.getDynamicObject();
            if (dynamicObject != null) {
                dynamicObject.set("operationLog", json);
                commandContext.getHistoricProcCompactEntityManager().update(compactedEntity, true);
                log.debug(String.format("成功更新procInstId为 %s 的压缩数据", processInstanceId));
            }
        } catch (Exception e) {
            // 更新失败时的错误处理
            log.error(String.format("procInstId为 %s 的压缩流程数据更新失败。", processInstanceId), e);
        }
    }

    /**
     * 补充节点id、节点名称、流程定义id、流程实例id、businessKey、单据编号
     *
     * @param commandContext Context of command execution.
     */
    private static void buildTaskInfo(CommandContext commandContext, OperationLogEntity operationLog) {
        // Looks up by task id: first the running task, then the historic task. Without a task id,
        // it fills only the definition, business key and bill number from the historic process
        // instance.
        TaskEntity task = null;
        if (null == operationLog) {
            return;
        }
        if (WfUtils.isNotEmpty(operationLog.getTaskId())) {
            Long taskId = operationLog.getTaskId();
            //正在运行的任务实例
            task = commandContext.getTaskEntityManager().findById(taskId);
            if (null != task) {
                // Only tasks whose source equals "wf", ignoring case, take bizIdentifyKey from the
                // BPMN flow element that matches the task definition key.
                if(task.getSource().equalsIgnoreCase("wf")){
                    BpmnModel bpmnModel;
                    try {
                        bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),task.getProcessInstanceId());
                    } catch (Exception e) {
                        // If the model cannot be loaded, the error is logged and the method
                        // returns before the activity and process fields are set, so the log is
                        // saved without them.
                        log.error(WfUtils.getExceptionStacktrace(e));
                        return;
                    }
                    FlowElement element = bpmnModel.getFlowElement(task.getTaskDefinitionKey());
                    operationLog.setBizIdentifyKey(element.getBizIdentifyKey());
                }
                operationLog.setActivityId(task.getTaskDefinitionKey());
                operationLog.setActivityName(task.getName());
                operationLog.setProcDefId(task.getProcessDefinitionId());
                // Replaces any process id the caller set with the task's own.
                operationLog.setProcInstId(task.getProcessInstanceId());
                operationLog.setBusinessKey(task.getBusinessKey());
                operationLog.setBillNo(task.getBillNo());
            }else {
                //已结束的任务实例
                HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
                if (null != hiTask) {
                    if(hiTask.getSource().equalsIgnoreCase("wf")){
                        BpmnModel bpmnModel;
                        try {
                            bpmnModel = ProcessDefinitionUtil.getBpmnModel(hiTask.getProcessDefinitionId(),hiTask.getProcessInstanceId());
                        } catch (Exception e) {
                            log.error(WfUtils.getExceptionStacktrace(e));
                            return;
                        }
                        FlowElement element = bpmnModel.getFlowElement(hiTask.getTaskDefinitionKey());
                        operationLog.setBizIdentifyKey(element.getBizIdentifyKey());
                    }
                    operationLog.setActivityId(hiTask.getTaskDefinitionKey());
                    operationLog.setActivityName(hiTask.getName());
                    operationLog.setProcDefId(hiTask.getProcessDefinitionId());
                    operationLog.setProcInstId(hiTask.getProcessInstanceId());
                    operationLog.setBusinessKey(hiTask.getBusinessKey());
                    operationLog.setBillNo(hiTask.getBillNo());
                }
            }
        } else {
            // 无任务ID的情况，直接用流程id查询流程实例。
            HistoricProcessInstanceEntity obj = commandContext.getHistoricProcessInstanceEntityManager()
                    .findById(operationLog.getProcInstId());
            if (null != obj) {
                operationLog.setProcDefId(obj.getProcessDefinitionId());
                operationLog.setBusinessKey(obj.getBusinessKey());
                operationLog.setBillNo(obj.getBillNo());
            }
        }
    }

    /**
     * 补充节点id、节点名称、流程定义id、流程实例id、businessKey、单据编号，优先使用已查出的任务和流程实例
     *
     * @param commandContext Context of command execution.
     */
    private static void buildTaskInfo(CommandContext commandContext, OperationLogEntity operationLog,
                                      Map<Long, TaskEntity> id2TaskEntity,
                                      Map<Long, HistoricTaskInstanceEntity> id2HiTaskEntity,
                                      Map<Long, HistoricProcessInstanceEntity> id2ProcessInstanceEntity) {
        // TaskInfo covers both running and historic tasks, so one block handles either. The lookup
        // order is the prefetched running map, the prefetched historic map, a running-task query,
        // then a historic-task query.
        TaskInfo task = null;
        if (null == operationLog) {
            return;
        }
        if (WfUtils.isNotEmpty(operationLog.getTaskId())) {
            Long taskId = operationLog.getTaskId();
            //正在运行的任务实例
            task = id2TaskEntity.get(taskId);
            if (null == task) {
                task = id2HiTaskEntity.get(taskId);
            }
            if (null == task) {
                task = commandContext.getTaskEntityManager().findById(taskId);
            }
            if (null == task) {
                task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            }
            // When no task is found anywhere, the log keeps only the fields it came with.
            if (task == null) {
                return;
            }
            // Same BPMN rule as the single version: only a "wf" source reads bizIdentifyKey, and a
            // model load failure returns before the remaining fields are set.
            if (task.getSource().equalsIgnoreCase("wf")) {
                BpmnModel bpmnModel;
                try {
                    bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                    return;
                }
                FlowElement element = bpmnModel.getFlowElement(task.getTaskDefinitionKey());
                operationLog.setBizIdentifyKey(element.getBizIdentifyKey());
            }
            operationLog.setActivityId(task.getTaskDefinitionKey());
            operationLog.setActivityName(task.getName());
            operationLog.setProcDefId(task.getProcessDefinitionId());
            operationLog.setProcInstId(task.getProcessInstanceId());
            operationLog.setBusinessKey(task.getBusinessKey());
            operationLog.setBillNo(task.getBillNo());
        } else {
            // 无任务ID的情况，直接用流程id获取流程实例。
            HistoricProcessInstanceEntity obj = id2ProcessInstanceEntity.get(operationLog.getProcInstId());
            if (null != obj) {
                operationLog.setProcDefId(obj.getProcessDefinitionId());
                operationLog.setBusinessKey(obj.getBusinessKey());
                operationLog.setBillNo(obj.getBillNo());
            }
        }
    }

    /**
     * 补充操作日志的批注类型
     *
     * @param comment
     * @param operationLog
     */
    private static void buildCommentType(CommentEntity comment, OperationLogEntity operationLog, ILocaleString note) {
        // The owner is always the comment's user, with the name resolved through
        // WfUtils.findUserName.
        operationLog.setOwnerId(comment.getUserId());
        operationLog.setOwner(WfUtils.findUserName(comment.getUserId()));
        //处理类型
        String type = comment.getType();
        // Type mapping: comment stays "comment" (or becomes an auto-audit type), coordinate
        // becomes "coordinateReply", suggestion becomes "addComment", and converted stays
        // "converted". Any other comment type leaves the type unset.
        if ("comment".equals(type)) {
            operationLog.setType("comment");
            operationLog.setAssignee(comment.getTaskAssignee());
            //自动审批标识
            if (note != null) {
                // The note is parsed as an auto-audit reason. When it is recognised (not UNKNOW),
                // the type is replaced by the operation type mapped from that reason's number.
                AutoAuditReasonEnum autoAuditReasonEnum = AutoAuditReasonEnum.parseByName(note);
                if (AutoAuditReasonEnum.UNKNOW != autoAuditReasonEnum) {
                    operationLog.setType(AutoAuditReasonEnum.getOperationType(autoAuditReasonEnum.getNumber()));
                }
            }
        } else if ("coordinate".equals(type)) {
            operationLog.setType("coordinateReply");
            // For a coordinate reply, the assignee is the comment owner, stored as a string id
            // with the looked-up name.
            operationLog.setAssigneeId(String.valueOf(comment.getOwnerId()));
            operationLog.setAssignee(WfUtils.findUserName(comment.getOwnerId()));
        } else if ("suggestion".equals(type)) {
            operationLog.setType("addComment");
        } else if ("converted".equals(type)) {
            operationLog.setType("converted");
        }
    }

    /**
     * 根据任务处理日志补充操作日志的类型、发起人和接收人
     *
     * @param taskHandleLog
     * @param operationLog
     */
    private static void buildHandleLogType(TaskHandleLogEntity taskHandleLog, OperationLogEntity operationLog) {
        // The three checks are independent ifs that match distinct type strings. Any other handle
        // type leaves the type unset.
        if ("transfer".equals(taskHandleLog.getType())) {
            operationLog.setType("transfer");
            // Admin-forwarded transfers are marked public. getTransferRecordsByTaskId filters on
            // ispublic "0", so these do not appear there.
            if (taskHandleLog.getIsadminforward()) {
                operationLog.setIsPublic(true);
            }
        }
        if ("coordinate".equals(taskHandleLog.getType())) {
            operationLog.setType("coordinateRequest");
        }
        if ("circulation".equals(taskHandleLog.getType())) {
            operationLog.setType("circulation");
        }
        // Owner and assignee are set for every handle type. The single assignee id is stored as
        // its string form.
        operationLog.setOwnerId(taskHandleLog.getOwnerId());
        operationLog.setOwner(WfUtils.findUserName(taskHandleLog.getOwnerId()));
        operationLog.setAssigneeId(String.valueOf(taskHandleLog.getAssigneeid()));
        operationLog.setAssignee(taskHandleLog.getAssignee());

    }

    /**
     * Builds a "textMessage" log for a send-link message but does not save it. It returns null
     * when the list or execution is missing, or when no id is valid.
     */
    public static OperationLogEntity recordOperationLogForSendLinkMsg(List<Long> assigneeIds, ILocaleString opinion, Date createDate, DelegateExecution execution) {
        if (null == assigneeIds || assigneeIds.isEmpty() || null == execution) {
            return null;
        }
        StringBuilder assigneeIdSb = new StringBuilder();
        // Valid ids are joined with a trailing comma. For example, [12, 0, null, 34] gives
        // "12,34,", and the substring below drops the final comma to give "12,34".
        appendValidUserIds(assigneeIdSb, assigneeIds);
        if (0 == assigneeIdSb.length()) {
            return null;
        }
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setAssigneeId(assigneeIdSb.substring(0, assigneeIdSb.length() - 1));
        // Names come from WfUtils.getUsersName over the list exactly as passed in.
        operationLog.setAssignee(new LocaleString(WfUtils.getUsersName(assigneeIds)));
        operationLog.setNOpinion(opinion);
        operationLog.setCreateDate(createDate);
        // The owner is the current request user, parsed with Long.valueOf.
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        operationLog.setOwnerId(currentUserId);
        operationLog.setOwner(WfUtils.findUserName(currentUserId));
        setCommonOperationLogParameters(operationLog, execution);
        return operationLog;
    }

    /**
     * Builds, but does not save, a message-node log. Only the "sendLinkUsers" entry of the map is
     * used.
     */
    public static OperationLogEntity recordOperationLogForMessageNode(Map<String, List<Long>> assigneeIdsMap, Date createDate, DelegateExecution execution) {
        if (null == assigneeIdsMap || assigneeIdsMap.isEmpty() || null == execution) {
            return null;
        }
        List<Long> sendLinkUsers = assigneeIdsMap.get("sendLinkUsers");
        if (null == sendLinkUsers || sendLinkUsers.isEmpty()) {
            return null;
        }
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        StringBuilder assigneeIdSb = new StringBuilder();
        appendValidUserIds(assigneeIdSb, sendLinkUsers);
        // When every id is null or 0, the assignee stays unset but the log is still returned with
        // its note.
        if (0 != assigneeIdSb.length()) {
            String assigneeIdsStr = assigneeIdSb.substring(0, assigneeIdSb.length() - 1);
            operationLog.setAssigneeId(assigneeIdsStr);
            operationLog.setAssignee(new LocaleString(WfUtils.getUsersName(sendLinkUsers)));
        }
        // The note is a localized template loaded by resource key and filled with the recipients'
        // names.
        String opinionText = String.format(ResManager.loadKDString("进入节点时发送消息链接，消息接收人：%s。", "OperationLogUtil_1", "bos-wf-engine", new Object[0]), WfUtils.getUsersName(sendLinkUsers));
        operationLog.setNote(new LocaleString(opinionText));
        operationLog.setCreateDate(createDate);
        setCommonOperationLogParameters(operationLog, execution);
        return operationLog;
    }

    /**
     * 设置操作日志插入数据表时的通用属性值。
     *
     * @param operationLog
     * @param execution
     */
    private static void setCommonOperationLogParameters(OperationLogEntity operationLog, DelegateExecution execution) {
        // Every log built here gets type "textMessage". With a current task, the activity name and
        // task id come from that task. Without one, the name is read from the process's
        // multilingual model data by "<elementId>.name", falling back to the flow element's plain
        // name.
        operationLog.setType("textMessage");
        Long processInstanceId = execution.getProcessInstanceId();
        operationLog.setProcInstId(processInstanceId);
        ILocaleString nodeName = null;
        AgentTask currentTask = execution.getCurrentTask();
        if (null == currentTask) {
            JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(processInstanceId);
            FlowElement flowElement = execution.getCurrentFlowElement();
            nodeName = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, flowElement.getId() + ".name", flowElement.getName());
        } else {
            nodeName = currentTask.getName();
            operationLog.setTaskId(currentTask.getId());
        }
        operationLog.setActivityName(nodeName);
        // The activity id always comes from the execution, in either branch.
        operationLog.setActivityId(execution.getCurrentActivityId());
    }

    /**
     * 将合法的userId追加至给定的StringBuilder实例中。
     *
     * @param sb      字符串构建器
     * @param userIds 用户id列表。
     */
    private static void appendValidUserIds(StringBuilder sb, List<Long> userIds) {
        // Skips null and 0 ids and appends each remaining id followed by a comma. Callers remove
        // the final comma.
        if (null == userIds) {
            return;
        }
        for (Long userId : userIds) {
            if (null == userId || userId == 0) {
                continue;
            }
            sb.append(userId).append(",");
        }
    }

    /**
     * 通过taskId获取转交记录
     */
    public static List<TaskHandleLogEntity> getTransferRecordsByTaskId(Long taskId, Long userId, List<String> sences) {
        // Returns, oldest first, the chain of handle rows that lead to userId on this task; an
        // empty userId returns every matching row.
        List<TaskHandleLogEntity> operationLogs = new ArrayList<>(1);
        if (WfUtils.isEmpty(taskId)) {
            return operationLogs;
        }
        QFilter qf = new QFilter("taskid", "=", taskId);
        QFilter qf1 = new QFilter("ispublic", "=", "0");// 管理员强制转交不显示
        // sences is used in the "in" filter without a null check.
        QFilter qf2 = new QFilter("type", "in", sences);

        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        // Rows come newest first ("id desc"), so the relation walk below goes back in time.
        DynamicObjectCollection logs = orm.query("wf_operationlog", "id,taskid,type,ownerid,owner,assigneeid,assignee,nopinion,createdate", new QFilter[]{qf, qf1, qf2}, "id desc");
        if (WfUtils.isNotEmptyForCollection(logs)) {
            // relationUsers collects the owners of accepted rows. A row is also accepted when its
            // assignee is the owner of a newer accepted row. For example, with rows 3 (B→C), 2
            // (A→B) and 1 (X→Y) and userId C: row 3 is kept (assignee C) and B is added; row 2 is
            // kept because B is in the set; row 1 is skipped. The result is [2, 3].
            Set<Long> relationUsers = new HashSet<>(1);
            for (DynamicObject log : logs) {
                Long ownerId = log.getLong("ownerid");
                Long assigneeId = log.getLong("assigneeid");
                // Rows without an owner id or an assignee id are skipped and add no relation.
                if (ownerId == null || assigneeId == null) {
                    continue;
                }
                if (WfUtils.isEmpty(userId)
                        || ownerId.equals(userId)
                        || assigneeId.equals(userId)
                        || relationUsers.contains(assigneeId)) {
                    TaskHandleLogEntity taskHandleLog = new TaskHandleLogEntityImpl();
                    taskHandleLog.setId(log.getLong("id"));
                    taskHandleLog.setTaskId(log.getLong("taskid"));
                    taskHandleLog.setType(log.getString("type"));
                    taskHandleLog.setOwnerId(log.getLong("ownerid"));
                    taskHandleLog.setOwner(log.getLocaleString("owner"));
                    taskHandleLog.setOwnerFormat(log.getLocaleString("owner"));
                    taskHandleLog.setAssigneeid(log.getLong("assigneeid"));
                    taskHandleLog.setAssignee(log.getLocaleString("assignee"));
                    taskHandleLog.setAssigneeFormat(log.getLocaleString("assignee"));
                    taskHandleLog.setOpinion(log.getLocaleString("nopinion"));
                    taskHandleLog.setCreateDate(log.getDate("createdate"));
                    operationLogs.add(taskHandleLog);
                    relationUsers.add(ownerId);
                }
            }
        }
        if (WfUtils.isNotEmptyForCollection(operationLogs)) {
            // Reverses the descending walk so the result is in ascending id order.
            List<TaskHandleLogEntity> reversed = new ArrayList<>(operationLogs.size());
            for (int i = (operationLogs.size() - 1); i >= 0; i--) {
                reversed.add(operationLogs.get(i));
            }
            return reversed;
        }
        return operationLogs;
    }

    /**
     * 通过流程实例id获取转交记录
     *
     * @param processInstId
     * @param sences        可以为空
     * @return 转交记录
     */
    public static List<TaskHandleLogEntity> getTransferRecordsByProcInstId(Long processInstId, List<String> sences) {
        // Returns every handle row of a process instance as TaskHandleLogEntity, filtered by type
        // only when sences has entries. No sort order is requested.
        List<TaskHandleLogEntity> operationLogs = new ArrayList<>(1);
        if (WfUtils.isEmpty(processInstId)) {
            return operationLogs;
        }
        QFilter qf = new QFilter("procinstid", "=", processInstId);
        DynamicObjectCollection logs = null;
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        String selectFields = "id,taskid,type,ownerid,owner,assigneeid,assignee,nopinion,createdate,ispublic";
        if (WfUtils.isNotEmptyForCollection(sences)) {
            QFilter qf1 = new QFilter("type", "in", sences);
            logs = orm.query("wf_operationlog", selectFields, new QFilter[]{qf, qf1});
        } else {
            logs = orm.query("wf_operationlog", selectFields, new QFilter[]{qf});
        }
        if (WfUtils.isNotEmptyForCollection(logs)) {
            for (DynamicObject log : logs) {
                TaskHandleLogEntity taskHandleLog = new TaskHandleLogEntityImpl();
                taskHandleLog.setId(log.getLong("id"));
                taskHandleLog.setTaskId(log.getLong("taskid"));
                taskHandleLog.setType(log.getString("type"));
                taskHandleLog.setOwnerId(log.getLong("ownerid"));
                taskHandleLog.setOwner(log.getLocaleString("owner"));
                taskHandleLog.setOwnerFormat(log.getLocaleString("owner"));
                taskHandleLog.setAssigneeid(log.getLong("assigneeid"));
                taskHandleLog.setAssignee(log.getLocaleString("assignee"));
                taskHandleLog.setAssigneeFormat(log.getLocaleString("assignee"));
                // The stored ispublic flag is read back as the admin-forward marker, the reverse
                // of buildHandleLogType.
                taskHandleLog.setIsadminforward(log.getBoolean("ispublic"));
                taskHandleLog.setOpinion(log.getLocaleString("nopinion"));
                taskHandleLog.setCreateDate(log.getDate("createdate"));
                operationLogs.add(taskHandleLog);
            }
        } else { // 主表无数据时从压缩数据中获取
            // When the main table has no rows, the data is read from the process's compacted
            // record. This needs an active command context from Context.
            CommandContext commandContext = Context.getCommandContext();
            List<OperationLogEntity> ret = commandContext.getHistoricProcCompactEntityManager().getOperationLogsFromWide(processInstId, null);
            if (WfUtils.isNotEmptyForCollection(ret)) {
                for (OperationLogEntity log : ret) {
                    TaskHandleLogEntity taskHandleLog = new TaskHandleLogEntityImpl();
                    taskHandleLog.setId(log.getId());
                    taskHandleLog.setTaskId(log.getTaskId());
                    taskHandleLog.setType(log.getType());
                    taskHandleLog.setOwnerId(log.getOwnerId());
                    taskHandleLog.setOwner(log.getOwner());
                    taskHandleLog.setOwnerFormat(log.getOwner());
                    // A compacted assignee id may be a comma-joined list; only the first id is
                    // kept. For example, "12, 34" gives 12. A non-numeric part throws
                    // NumberFormatException.
                    if (WfUtils.isNotEmpty(log.getAssigneeId())) {
                        if (log.getAssigneeId().contains(",")) {
                            taskHandleLog.setAssigneeid(Long.parseLong(log.getAssigneeId().split(",")[0].trim()));
                        } else {
                            taskHandleLog.setAssigneeid(Long.parseLong(log.getAssigneeId().trim()));
                        }
                    }
                    taskHandleLog.setAssignee(log.getAssignee());
                    taskHandleLog.setAssigneeFormat(log.getAssignee());
                    taskHandleLog.setIsadminforward(log.getIsPublic());
                    taskHandleLog.setOpinion(log.getNOpinion());
                    taskHandleLog.setCreateDate(log.getCreateDate());
                    operationLogs.add(taskHandleLog);
                }
            }
        }
        // The list is empty when the id is empty, or when neither the table nor the compacted data
        // has any rows.
        return operationLogs;
    }

}
