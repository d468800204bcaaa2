/*
 * Stores and queries historical task instance records for the workflow engine: it creates them
 * from live tasks, deletes them with their dependent rows, and builds the paged lists and counts
 * for handled, transferred and delegated tasks. Most list methods either run handwritten SQL over
 * the task, comment, participant and handle-log tables with a language join, or take a DataSet
 * from the shared collector, then rewrite each row's names, subject, URL, handle state and process
 * definition name. When both configuration switches for single-table query and comment completion
 * are on, the handled, folder, transfer and delegate entry points route to private
 * SingleRelationQuery variants that read the comment table instead of the task table. Every
 * DataSet opened here is closed in a finally block.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.format.FormatObject;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.history.HistoryLevel;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.collector.HistoricTaskInstanceCollector;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

/**
 * 历史任务实例数据访问管理器实现
 */
public class HistoricTaskInstanceEntityManagerImpl
        extends AbstractEntityManager<HistoricTaskInstanceEntity>
        implements HistoricTaskInstanceEntityManager {
    /**
     * Shared collector that builds and runs the handled-task, folder and union-count queries; the
     * methods here only convert the DataSet it returns into a DynamicObjectCollection and enrich
     * its rows, so row shape and paging are decided there.
     */
    private final HistoricTaskInstanceCollector historicTaskInstanceCollector = new HistoricTaskInstanceCollector();

    public HistoricTaskInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricTaskInstanceEntity> getManagedEntityClass() {
        return HistoricTaskInstanceEntityImpl.class;
    }

    /**
     * Column list for the base finders (findOneByCondition, findByQueryFilters) used below. The
     * extension business fields for this entity are appended directly after the last fixed column
     * with no separator, so the helper's result has to be empty or start with its own comma for
     * the list to stay well formed.
     */
    @Override
    public String getSelectFields() {
        String extBusinessFieldBy = TaskExtendFieldUtil.getExtBusinessFieldByEntityNumber(getEntityName());
        return "id,processInstanceId,processDefinitionId,endTime,billNo,durationInMillis,deleteReason,executionId,name,parentTaskId,"
                + "description,owner,assignee,taskDefinitionKey,formKey,priority,dueDate,claimTime,category,display,starterId,startName,senderId,senderName,"
                + "entityName,subject,assigneeId,ownerId,executionType,entityNumber,businessKey,yzjgroupid,processingPage,processingMobilePage,"
                + "handleState,delegationState,mobileFormKey,createDate,modifyDate,subactivityname,endtype,source,sourcename,participantName,validateoperation,"
                + "resourceid,url,mobileurl,groupnumber,realDurationInMillis,batchOp,billtype,biztraceno,orgunitid,orgviewid,sendernameformat,"
                + "startnameformat,presentassignee,processtype,control,biz_date,biz_number,bizformat,biz_str1,biz_str2,captionpc,captionmob,"
                + "biz_date2,biz_number2,biz_strmul1,biz_strmul2,bizapp,orgunit" + extBusinessFieldBy;
    }

    /**
     * Builds a history record in memory from a running task and its execution; nothing is written
     * to the database by this method.
     */
    @Override
    public HistoricTaskInstanceEntity create(TaskEntity task, ExecutionEntity execution) {
        return new HistoricTaskInstanceEntityImpl(task, execution);
    }

    /**
     * Deletes every history task of one process instance, but only when the configured history
     * level is AUDIT or higher. Each task goes through delete(Long), so its subtasks and all
     * dependent rows are removed too.
     */
    @Override
    public void deleteHistoricTaskInstancesByProcessInstanceId(Long processInstanceId) {
        if (getHistoryManager().isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
            EntityQueryBuilder eb = createQueryBuilder().addFilter("processInstanceId", processInstanceId);
            List<HistoricTaskInstanceEntity> taskInstances = findByQueryBuilder(eb);
            // A subtask of the same process instance may already be gone, deleted recursively
            // through its parent earlier in this loop; delete(Long) then gets null from findById
            // and does nothing, so visiting it again is harmless.
            for (HistoricTaskInstanceEntity historicTaskInstanceEntity : taskInstances) {
                delete(historicTaskInstanceEntity.getId());
            }
        }
    }

    /**
     * Cascading delete of one history task, done only when history is enabled at all. Subtasks are
     * deleted first by recursion, then the rows keyed by this task id in the variable, comment,
     * attachment, identity link and handle log stores, and the task row itself last. An id that no
     * longer exists is a no-op.
     */
    @Override
    public void delete(Long id) {
        if (getHistoryManager().isHistoryEnabled()) {
            HistoricTaskInstanceEntity historicTaskInstance = findById(id);

            if (historicTaskInstance != null) {
                // Children are found through parentTaskId and removed depth first; for a chain
                // parent, child, grandchild the grandchild's rows go first, then the child's, then
                // the parent's.
                EntityQueryBuilder eb = createQueryBuilder().addFilter("parentTaskId", historicTaskInstance.getId());
                List<HistoricTaskInstanceEntity> subTasks = findByQueryBuilder(eb);
                for (HistoricTaskInstance subTask : subTasks) {
                    delete(subTask.getId());
                }

                // Everything keyed by this task id is removed before the task row, so at no step
                // does a dependent record remain whose task row has already been deleted by this
                // method.
                getHistoricVariableInstanceEntityManager()
                        .deleteHistoricVariableInstancesByTaskId(id);

                getCommentEntityManager().deleteByFilters(new QFilter[] {new QFilter("taskId", "=", id)});
                getHistoricAttachmentEntityManager().deleteAttachmentsByTaskId(id);
                getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByTaskId(id);

                getTaskHandleLogEntityManager().deleteTaskHandleLogByTaskId(id);
                // The entity object loaded above is passed here rather than the id, which lets the
                // base manager remove exactly the record found at the start.
                delete(historicTaskInstance);
            }
        }
    }

    /**
     * After the base update writes the entity, its record of modified attributes is reset, so a
     * later update of the same object starts from an empty change record instead of carrying the
     * previous changes again.
     */
    @Override
    public HistoricTaskInstanceEntity update(HistoricTaskInstanceEntity hiTask) {
        super.update(hiTask);
        hiTask.clearAttributesModifyRecords();
        return hiTask;
    }

    @Override
    public HistoricTaskInstanceEntity findHistoricTaskByTaskDefKey(String taskDefKey, Long processInstanceId) {
        QFilter q1 = new QFilter("taskDefinitionKey", "=", taskDefKey);
        QFilter q2 = new QFilter("processInstanceId", "=", processInstanceId);
        QFilter[] qFilters = new QFilter[] {q2, q1};
        // Filters on process instance and task definition key with no sort order; when a node ran
        // several times, which of its records comes back is not decided by this code. The list
        // variants below return all of them newest first.
        return findOneByCondition(qFilters, getSelectFields(), null);
    }

    /**
     * All runs of one node inside a process instance that also match the given business key,
     * newest created first.
     */
    @Override
    public List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefKey, Long processInstanceId, String businesskey) {
        QFilter q1 = new QFilter("taskDefinitionKey", "=", taskDefKey);
        QFilter q2 = new QFilter("processInstanceId", "=", processInstanceId);
        QFilter q3 = new QFilter("businessKey", "=", businesskey);
        QFilter[] qFilters = new QFilter[] {q2, q3, q1};
        return findByQueryFilters(qFilters, this.getSelectFields(), "createdate desc");
    }

    /**
     * Same as the overload above without the business key filter; the first element is the most
     * recently created run of the node.
     */
    @Override
    public List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefKey, Long processInstanceId) {
        QFilter q1 = new QFilter("taskDefinitionKey", "=", taskDefKey);
        QFilter q2 = new QFilter("processInstanceId", "=", processInstanceId);
        QFilter[] qFilters = new QFilter[] {q2, q1};
        return findByQueryFilters(qFilters, this.getSelectFields(), "createdate desc");
    }

    /**
     * Entity number, main table and multi-language table names of this manager. The count query
     * below derives the split table name by adding the suffix _A to getTableName().
     */
    @Override
    public String getEntityName() {
        return "wf_hitaskinst";
    }

    @Override
    public String getTableName() {
        return "t_wf_hitaskinst";
    }

    @Override
    public String getMultiLangTableName() {
        return "t_wf_hitaskinst_l";
    }

    /**
     * Convenience overload that fixes showType to "pc" and otherwise forwards every argument
     * unchanged.
     */
    @Override public DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType,
            String entityNumber, int start, int limit, String filterSql, List<Object> paramsList,
            String orderBy) {
        return getHandledTasksByAssigneeid(uid, billType, entityNumber, start, limit, filterSql,
                "pc", paramsList, orderBy);
    }

    /**
     * 获取当前用户已办任务数据
     * @param uid 登录用户的id
     * @param billType 单据类型
     * @param entityNumber 单据标识
     * @param start start
     * @param limit limit
     * @param filterSql filterSql
     * @param showType showType
     * @param paramsList paramsList
     * @param orderBy orderBy
     * @return 已办任务数据
     */
    @Override
    public DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType,
            String entityNumber, int start, int limit, String filterSql, String showType,
            List<Object> paramsList, String orderBy) {
        //两个开关同时开启时走合并查询
        if (WfConfigurationUtil.isHiTaskSingleTableQuery()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            // With both switches on, the whole list, including URL building and business-field
            // formatting, comes from the comment-table variant below instead of this method's
            // task-table path.
            return getHandledTasksByAssigneeidAndSingleRelationQuery(uid, billType, entityNumber,
                    start, limit, filterSql, showType, paramsList, orderBy);
        }

        // The bill entity number drives the business-field lookup: entityNumber wins when it is
        // not blank, otherwise billType is used; for example entityNumber "" and billType "X" give
        // "X".
        String billEntityNumber = StringUtils.isNotBlank(entityNumber) ? entityNumber : billType;
        DataSet ds = historicTaskInstanceCollector
                .getHandledTasksByAssigneeid(uid, billType, entityNumber, start, limit, filterSql,
                        showType, paramsList, orderBy);
        try {
            // A null DataSet from the collector yields an empty plain collection instead of null,
            // so callers can iterate the result without a check.
            if (ds == null) {
                return new DynamicObjectCollection(new DynamicObjectType("PlainObject"), null);
            }

            // The DataSet is fully read into a plain collection here; the finally block below
            // still closes it after all enrichment is done.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds);
            // Coordinate task ids grouped by storage key, because the later createdate lookup must
            // hit the identity link entity of the same storage the row came from.
            Map<String, List<Long>> coordinateTaskIdsMap = new HashMap<>();
            // Business-field configuration cached per storage key, so the helper that builds it
            // runs once per storage key in this call instead of once per row.
            Map<String, JSONObject> extendFieldJsonMap = new HashMap<>();
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            // Loaded lazily: the current user's format settings are fetched at most once per call,
            // and only when some row carries a non-blank bizformat.
            FormatObject formatObject = null;
            // Decided once for the whole page from the bill entity number; when false, the
            // business-field block inside the loop is skipped for every row.
            boolean isNeedQueryBusinessField = TaskExtendFieldUtil
                    .isNeedQueryBusinessField(billEntityNumber);
            // Map from task id to localized process definition name; it is empty when the
            // configuration hides process names, in which case every row gets an empty
            // procdefname.
            Map<Long, Object> procDefNameMap = buildProcDefNameMap(ret);
            for (DynamicObject d : ret) {
                Object procDefName = procDefNameMap.get(d.getLong("id"));
                d.set("procdefname", procDefName == null ? "" : procDefName);
                String separateStorageKey = d.getString("separateStorageKey");
                // A list is registered for every storage key that appears, even if no coordinate
                // row uses it; empty lists are skipped when createdates are rewritten after the
                // loop.
                List<Long> coordinateTaskIds = coordinateTaskIdsMap.get(separateStorageKey);
                if (coordinateTaskIds == null) {
                    coordinateTaskIds = new ArrayList<>();
                    coordinateTaskIdsMap.put(separateStorageKey, coordinateTaskIds);
                }
                // Formatted names replace plain ones before the captions are built, so with the
                // display setting on the PC caption below already uses the formatted starter name.
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("startnameformat"))) {
                    d.set("startname", d.get("startnameformat"));
                }
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("sendernameformat"))) {
                    d.set("sendername", d.get("sendernameformat"));
                }
                String category = d.getString("category");
                // PC and mobile captions are computed for every row, but they are only used when
                // the row is from original storage and a URL is built.
                String pCaption =
                        MessageServiceUtil.getPCCaption(d.getString("startname"), d.getString("entityname"));
                String mCaption = MessageServiceUtil.getMBCaption(d.getString("entityname"));
                // 仅原始存储的数据生成url，其他分表数据url置空
                if (SeparateStorageType.ORIGINAL.getKey().equals(separateStorageKey)) {
                    String url = MessageServiceUtil.buildWebPageForTaskUrl(d.getString("processingpage"),
                            d.getString("processingmobilepage"), d.getLong("id"), "handled", d.getString("businesskey"),
                            WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofUserTaskOnly(category),
                            pCaption, mCaption);
                    d.set("url", url);
                } else {
                    d.set("url", null);
                }
                // A non-empty current subject from the comment replaces the task subject shown in
                // the list.
                if (WfUtils.isNotEmpty(d.getString("currentsubject"))) {
                    d.set("subject", d.getString("currentsubject"));
                }
                String d_type = d.getString("d_type");
                // The comment type decides the displayed handle state: coordinate rows are shown
                // as handled and their ids kept for the createdate rewrite, while forceReject and
                // cancel rows show their own type as the state. Other types keep the handle state
                // read from the data.
                if ("coordinate".equals(d_type)) {
                    d.set("HANDLESTATE", "handled");
                    coordinateTaskIds.add(d.getLong("id"));
                }
                // 标识为强制驳回
                else if ("forceReject".equals(d_type)) {
                    d.set("HANDLESTATE", d_type);
                } else if ("cancel".equals(d_type)) {
                    d.set("HANDLESTATE", d_type);
                }

                //处理自定义业务字段单据列表的展示
                if (isNeedQueryBusinessField && (WfUtils.isNotEmpty(entityNumber) || WfUtils.isNotEmpty(billType))) {
                    // The configuration is built with the history task entity number of this row's
                    // storage and table aliases a, b and f, then reused for all later rows of the
                    // same storage.
                    JSONObject json = extendFieldJsonMap.get(separateStorageKey);
                    if(json == null){
                        json = TaskExtendFieldUtil.getTaskBusinessSelectFields(
                                EntityNumberConstant.getHiTaskInstEntityNumber(separateStorageKey),
                                billEntityNumber, "a", "b", "f");
                        extendFieldJsonMap.put(separateStorageKey, json);
                    }
                    //封装格式化字段显示值
                    if (!json.getJSONObject("fieldRelateFormatField").isEmpty()) {
                        for (Map.Entry<String, Object> property : json.getJSONObject("fieldRelateFormatField").entrySet()) {
                            if (d.containsProperty(property.getKey())) {
                                d.set((String) property.getValue(), d.get(property.getKey()));
                            }
                        }
                    }
                    //按用户格式化业务字段
                    if (d.containsProperty("bizformat") && StringUtils.isNotBlank(d.getString("bizformat"))) {
                        // First row with a bizformat triggers the only lookup of the current
                        // user's format; every later row reuses it.
                        if (formatObject == null) {
                            formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                        }
                        TaskExtendFieldUtil.formatTaskBusinessFieldVlue(d, json.getJSONObject("fieldRelateFormatField"), formatObject);
                    }
                }
            }

            //封装加签任务的处理时间
            setCreateDateByCoordinateTaskInfo(ret, coordinateTaskIdsMap, uid);
            // Returned collection holds the rows after all enrichment, including the createdate
            // rewrite for coordinate tasks done just above.
            return ret;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * Replaces the createdate of rows with the time the current user was added as a coordinate
     * participant. For each storage key with ids, one query reads that storage's identity link
     * entity for type coordinate, the collected task ids and this user, and matching rows get that
     * record's createdate.
     */
    private void setCreateDateByCoordinateTaskInfo(DynamicObjectCollection ret,
        Map<String, List<Long>> coordinateTaskIdsMap, String uid) {
        // Nothing to do for an empty page or when no storage key was registered; otherwise every
        // key is visited and its list checked separately.
        if (ret.size() > 0 && !coordinateTaskIdsMap.isEmpty()) {
            for (Map.Entry<String, List<Long>> entry : coordinateTaskIdsMap.entrySet()) {
                String separateStorageKey = entry.getKey();
                List<Long> coordinateTaskIds = entry.getValue();
                if (CollectionUtils.isNotEmpty(coordinateTaskIds)) {
                    QFilter q1 = new QFilter("type", "=", "coordinate");
                    QFilter q2 = new QFilter("taskid", "in", coordinateTaskIds);
                    // uid is parsed as a long here, so a non-numeric uid throws
                    // NumberFormatException at this point.
                    QFilter q3 = new QFilter("userid", "=", Long.valueOf(uid));
                    DynamicObjectCollection hiparticipants =
                            QueryServiceHelper.query(EntityNumberConstant.getHiIdentityLinkEntityNumber(separateStorageKey),
                                    "id,taskid,createdate", new QFilter[] {q1, q2, q3});
                    if (hiparticipants != null && hiparticipants.size() > 0) {
                        Map<String, DynamicObject> coordinateTaskInfos = new HashMap<>(hiparticipants.size());
                        for (DynamicObject hiparticipant : hiparticipants) {
                            // Keyed by task id as a string and matched against each row's id
                            // string; if the user has more than one coordinate record for a task,
                            // the one iterated last supplies the date.
                            coordinateTaskInfos.put(hiparticipant.getString("taskid"), hiparticipant);
                        }
                        // All rows of the page are checked against this storage's map, so a row
                        // gets a new createdate whenever its id appears among the returned
                        // records.
                        for (DynamicObject d : ret) {
                            if (coordinateTaskInfos.get(d.getString("id")) != null) {
                                d.set("createdate", coordinateTaskInfos.get(d.getString("id")).get("createdate"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取当前用户已办任务数据，处理forceReject，coordinate数据字段
     * @param uid 登录用户id
     * @param billType 单据类型
     * @param entityNumber 单据标识
     * @param start start
     * @param limit limit
     * @param filterSql filterSql
     * @param showType 展示端pc/mobile
     * @param paramsList filterSql的参数
     * @param orderBy 排序
     * @return 已办任务信息
     */
    @Override
    public DynamicObjectCollection getHandledTasksByAssigneeidForApi(String uid, String billType,
            String entityNumber, int start, int limit, String filterSql, String showType,
            List<Object> paramsList, String orderBy) {
        // Variant for the API that builds its own SQL against the original task tables instead of
        // using the collector, and always builds a URL for each row.
        String lang = RequestContext.get().getLang().toString();
        // showType is inverted into an excluded end type: "mobile" excludes rows whose fendtype is
        // pc, "pc" excludes mobile rows, and any other value leaves the end type unfiltered.
        String endType = "";
        if("mobile".equals(showType)){
            endType = "pc";
        }else if("pc".equals(showType)){
            endType = "mobile";
        }
        // The thread-local value, when not empty, is bound as the required process type of the
        // returned tasks.
        String noCodeFlow = ThreadLocalVariables.get();
        // flag true means no entity number was given, so neither the entity number condition nor
        // its parameter is added.
        boolean flag = WfUtils.isEmpty(entityNumber);

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";

        // Each multi-language column is read through alias a for the main table and b for the
        // language table, producing a select expression with the given result alias.
        String entityNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias,
                        "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FSTARTNAME",
                        "startname", "startname");
        String subjectSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FSUBJECT",
                        "subject", "subject");
        String nameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FNAME",
                        "name", "name");
        String senderNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias,
                        "fsendername", "sendername", "sendername");
        // Format columns are resolved against the wf_task entity definition but still read through
        // the same a and b aliases of the history task tables.
        String senderNameFormatSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat",
                        "sendernameformat", "sendernameformat");
        String startNameFormatSQL =  WfMultiLangUtils
                .getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat",
                        "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
            multiLangTableAlias, "fpresentassignee", "presentassignee", "presentassignee");
        // Current subject comes from the comment table through aliases d and e, which the FROM
        // clause below joins.
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment","d","e", "fcurrentsubject",
                "currentsubject", "currentsubject");
        String billEntityNumber = StringUtils.isNotBlank(entityNumber) ? entityNumber : billType;
        // The query fetches the first start+limit rows and the conversion below skips the first
        // start, so start 20 and limit 10 fetch 30 rows and return rows 20 to 29. Placeholders in
        // order are: e.flocaleid, d.FUSERID in the join, b.FLOCALEID, d.FUSERID, the excluded
        // execution type, then the optional end type, bill type, entity number and process type,
        // then the filterSql parameters.
        String sql = "SELECT top "+(start+limit)+" a.FID id,a.fbillno billno"
                + "," + entityNameSQL + "," + senderNameFormatSQL + "," + startNameFormatSQL
                + "," + startNameSQL + ",a.FSTARTERID initiatorId"
                + "," + subjectSQL + ",a.fprocessingmobilepage processingmobilepage,a.FPROCESSINGPAGE processingpage"
                + ",a.FBUSINESSKEY businesskey,a.FBUSINESSKEY url,a.FHANDLESTATE handlestate,a.FCATEGORY category"
                + "," + nameSQL + "," + senderNameSQL + ",a.FCREATEDATE createdate,a.FBUSINESSKEY userImgUrl,a.FBUSINESSKEY openId" // 没有头像信息，使用businessKey填充
                + ",d.ftype d_type,d.FTIME ENDTIME, " + presentAssigneeSQL + ","
                + currentSubjectSQL + ",a.fendtime "
                + " FROM t_wf_hicomment d LEFT JOIN t_wf_hicomment_l e on d.fid = e.fid and e.flocaleid = ? and d.FUSERID = ? and d.ftype != 'suggestion'"
                + " INNER JOIN t_wf_hitaskinst a ON a.fid = d.FTASKID LEFT JOIN t_wf_hitaskinst_A f ON a.fid = f.fid INNER JOIN t_wf_hitaskinst_l b ON a.FID = b.FID AND b.FLOCALEID = ?"
                + " where d.FUSERID = ? and d.ftype != 'suggestion' and a.FEXECUTIONTYPE != ? and a.FISDISPLAY = '1'"
                + (WfUtils.isEmpty(endType) ? "" : " AND a.fendtype != ? ") + (WfUtils.isEmpty(billType) ? "" : " AND a.fbilltype = ? ") +
                (flag ? "" : "and a.fentitynumber=? ") +
                (WfUtils.isEmpty(noCodeFlow) ? "" : " and a.fprocesstype = ? ") +
                (WfUtils.isNotEmpty(filterSql) ? " " + filterSql : " ") + " order by " +
                (WfUtils.isEmpty(orderBy) ? "" : orderBy + ",") + " d.FTIME desc";

        List<Object> params = new ArrayList<>();
        // Fixed parameters follow the placeholder order of the SQL: language, user id, language,
        // user id, and "byAuto" as the excluded execution type; the optional ones are appended in
        // the same order their conditions appear.
        params.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid), "byAuto"));
        if (WfUtils.isNotEmpty(endType)) {
            params.add(endType);
        }
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        if (!flag) {
            params.add(entityNumber);
        }
        if(WfUtils.isNotEmpty(noCodeFlow)) {
            params.add(noCodeFlow);
        }
        // filterSql comes after every fixed condition, so its parameters go last; paramsList must
        // be non-null even when filterSql is empty, since addAll is always called.
        params.addAll(paramsList);
        // Runs against the workflow database route named by WfUtils.WFS, with the given key as the
        // algo key of the DataSet.
        DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData", WfUtils.WFS, sql, params.toArray());
        try {
            // This overload skips start rows and keeps at most limit, which completes the paging
            // begun by the TOP clause.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds,start,limit);
            List<Long> coordinateTaskIds = new ArrayList<>();
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (DynamicObject d : ret) {
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("startnameformat"))) {
                    d.set("startname", d.get("startnameformat"));
                }
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("sendernameformat"))) {
                    d.set("sendername", d.get("sendernameformat"));
                }
                String category = d.getString("category");
                String pCaption =
                    MessageServiceUtil.getPCCaption(d.getString("startname"), d.getString("entityname"));
                String mCaption = MessageServiceUtil.getMBCaption(d.getString("entityname"));
                // Unlike the collector path there is no storage key here, so every row gets a URL
                // built from its processing pages, id, the "handled" mode and business key.
                String url = MessageServiceUtil.buildWebPageForTaskUrl(d.getString("processingpage"),
                    d.getString("processingmobilepage"), d.getLong("id"), "handled", d.getString("businesskey"),
                    WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofUserTaskOnly(category), pCaption, mCaption);
                d.set("url", url);

                if (WfUtils.isNotEmpty(d.getString("currentsubject"))) {
                    d.set("subject", d.getString("currentsubject"));
                }

                String d_type = d.getString("d_type");
                // coordinate rows show as handled and are remembered for the createdate rewrite;
                // forceReject rows show their own type as the state.
                if ("coordinate".equals(d_type)) {
                    d.set("HANDLESTATE", "handled");
                    coordinateTaskIds.add(d.getLong("id"));
                }
                // 标识为强制驳回
                else if ("forceReject".equals(d_type)) {
                    d.set("HANDLESTATE", d_type);
                }

            }

            // One query for all coordinate ids of the page, read from the wf_hiparticipant entity
            // with the same type and user filter as setCreateDateByCoordinateTaskInfo.
            if(CollectionUtils.isNotEmpty(coordinateTaskIds)){

                QFilter q1 = new QFilter("type","=","coordinate");
                QFilter q2 = new QFilter("taskid","in",coordinateTaskIds);
                QFilter q3 = new QFilter("userid","=",Long.valueOf(uid));
                DynamicObjectCollection hiparticipants = QueryServiceHelper.query("wf_hiparticipant","id,taskid,createdate",new QFilter[]{q1,q2,q3});
                if(hiparticipants != null && hiparticipants.size() > 0){
                    Map<String,DynamicObject> coordinateTaskInfos = new HashMap<>(hiparticipants.size());
                    for (DynamicObject hiparticipant : hiparticipants) {
                        coordinateTaskInfos.put(hiparticipant.getString("taskid"),hiparticipant);
                    }
                    // Rows are matched by id string; the createdate of each matched row becomes
                    // the time the user joined as a coordinate participant.
                    for (DynamicObject d : ret) {
                        if(coordinateTaskInfos.get(d.getString("id")) != null){
                            d.set("createdate", coordinateTaskInfos.get(d.getString("id")).get("createdate"));
                        }
                    }
                }

            }

            return ret;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    @Override
    public long getHandledTasksCountByAssigneeid(String uid, String billType, String entityNumber,
            String filterSql, List<Object> paramsList) {
        //两个开关同时开启时走合并查询
        if (WfConfigurationUtil.isHiTaskSingleTableQuery()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            // With both switches on, the comment-table count is used; otherwise the count below
            // joins the comment, task, split and language tables.
            return getHandledTasksCountByAssigneeidAndSingleRelationQuery(uid, billType, entityNumber,
                    filterSql, paramsList);
        }
        String hiCommentTableName = TableNameConstant.getHiCommentTableName();
        String hiTaskInstTableName = this.getTableName();
        // Split table name is the main table name plus _A, for example t_wf_hitaskinst becomes
        // t_wf_hitaskinst_A.
        String hiTaskInstSplitTableName = String.format("%s_A", hiTaskInstTableName);
        String hiTaskInstMultiLTableName = this.getMultiLangTableName();


        String lang = RequestContext.get().getLang().toString();
        String noCodeFlow = ThreadLocalVariables.get();
        // End type mobile is always excluded here, independent of any show type. Placeholders:
        // d.fuserid in the join, b.flocaleid, d.fuserid, the excluded execution type, then
        // optional entity number, process type and bill type in that order, then filterSql's own
        // parameters.
        String sql = "select count(1) count from " + hiCommentTableName +
                " d INNER JOIN " + hiTaskInstTableName + " a ON a.fid = d.FTASKID and d.fuserid=? and d.ftype != 'suggestion' LEFT JOIN "
                + hiTaskInstSplitTableName + " f on a.fid = f.fid LEFT JOIN " + hiTaskInstMultiLTableName
                + " b ON a.FID = b.FID and b.flocaleid = ? where d.fuserid=? and d.ftype != 'suggestion' and a.fexecutiontype != ? and a.fisdisplay = '1' and a.fendtype != 'mobile' "
                + (WfUtils.isEmpty(entityNumber) ? " " : "and a.fentitynumber=? ")
                + (WfUtils.isEmpty(noCodeFlow) ? " " : "and a.fprocesstype=? ")
                + (WfUtils.isEmpty(billType) ? " " : "and a.fbilltype=? ") + (WfUtils.isEmpty(filterSql) ? "" : filterSql);


        List<Object> params = new ArrayList<>();
        // Entity number is placed fifth because its condition directly follows the execution type
        // in the SQL.
        if(WfUtils.isEmpty(entityNumber)){
            params.addAll(Arrays.asList(Long.valueOf(uid), lang, Long.valueOf(uid), "byAuto"));
        }else{
            params.addAll(Arrays.asList(Long.valueOf(uid), lang, Long.valueOf(uid), "byAuto", entityNumber));
        }
        if(WfUtils.isNotEmpty(noCodeFlow)){
            // When the thread-local is non-empty, the process type is bound to the NoCodeFlow
            // model name rather than to the thread-local value itself.
            params.add(ModelType.NoCodeFlow.name());
        }
        if(WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }

        params.addAll(paramsList);
        long count = 0;
        // Count is read from the first row only; an empty result leaves it at 0.
        DataSet ds = DB.queryDataSet("WFTASK.hitasksCount",WfUtils.WFS ,sql, params.toArray());
        try {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                count = iter.next().getLong("count");
            }
        }finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    /**
     * 统计已办任务的数量
     * @param uid assigneeId
     * @param billType 单据类型
     * @param entityNumber 单据标识
     * @param filterSql filterSql
     * @param paramsList  过滤参数
     * @return 已办任务的数量
     */
    @Override
    public long getHandledTasksUnionCountByAssigneeid(String uid, String billType, String entityNumber,
            String filterSql, List<Object> paramsList) {
        //两个开关同时开启时走合并查询
        if (WfConfigurationUtil.isHiTaskSingleTableQuery()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getHandledTasksUnionCountByAssigneeidAndSingleRelationQuery(uid, billType,
                    entityNumber, filterSql, paramsList);
        }
        // Sums the count column over every row the collector returns; for example two rows with 3
        // and 5 give 8.
        long count = 0;
        DataSet ds = historicTaskInstanceCollector
                .getHandledTasksUnionCountByAssigneeid(uid, billType, entityNumber, filterSql,
                        paramsList);
        try {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                count = count + iter.next().getLong("count");
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    /**
     * Folder-based list of handled tasks. Any exception is logged at info level and null is
     * returned, so callers must handle null as well as an empty collection.
     */
    @Override
    public DynamicObjectCollection getHandledTaskByFolderId(long folderId, int start, int limit,
            String filterSql, List<Object> paramsList,String orderBy){
        //两个开关同时开启时走合并查询
        if (WfConfigurationUtil.isHiTaskSingleTableQuery()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getHandledTaskByFolderIdAndSingleRelationQuery(folderId, start, limit, filterSql,
                    paramsList, orderBy);
        }
        try {
            // The collector applies the folder, paging, filter and order; here only display names
            // and subject are rewritten.
            DataSet ds = historicTaskInstanceCollector.getHandledTaskByFolderId(folderId,start,limit,filterSql,paramsList, orderBy);
            try {
                DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds);
                boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
                for (DynamicObject dynamicObject : ret) {
                    // Display setting on: formatted starter and sender names replace the plain
                    // ones when present.
                    if(dynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(dynamicObject.getString("startnameformat"))){
                        dynamicObject.set("startname",dynamicObject.getString("startnameformat"));
                    }
                    if(dynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(dynamicObject.getString("sendernameformat"))){
                        dynamicObject.set("sendername",dynamicObject.getString("sendernameformat"));
                    }
                    // Current subject replaces the subject regardless of the display setting.
                    if(dynamicObject != null && WfUtils.isNotEmpty(dynamicObject.getString("currentsubject"))){
                        dynamicObject.set("subject",dynamicObject.getString("currentsubject"));
                    }
                }
                return ret;
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        catch (Exception e){
            // The full stack trace is written into the message, and the method returns null
            // instead of rethrowing.
            logger.info(String.format("getHandledTaskByFolderId has error: %s", WfUtils.getExceptionStacktrace(e)));
            return null;
        }
    }

    @Override
    public long getHandledTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList){
        //两个开关同时开启时走合并查询
        if (WfConfigurationUtil.isHiTaskSingleTableQuery()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getHandledTaskCountByFolderIdAndSingleRelationQuery(folderId, filterSql, paramsList);
        }
        // Summed over every row the collector returns, in the same way as the union count above.
        long count = 0;
        try {
            DataSet ds = historicTaskInstanceCollector
                    .getHandledTaskCountByFolderId(folderId, filterSql, paramsList);
            try {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    count = count + iter.next().getLong("count");
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        catch (Exception e){
            // Exceptions are logged, not rethrown, so the caller always receives a number.
            logger.info(String.format("getHandledTaskCountByFolderId has error: %s", WfUtils.getExceptionStacktrace(e)));
        }
        // If an exception occurs during iteration, the partial sum gathered before it is returned.
        return count;

    }

    /**
     * Tasks the current user handed on: handle-log rows of type transfer owned by the user, not
     * forwarded by an admin, on tasks that have ended, were handled by hand, are not mobile-only
     * and are not no-code flows. Rows are deduplicated per task after paging.
     */
    @Override
    public DynamicObjectCollection getTransferHandledTask(String uid, int start, int limit,
                                                          String filterSql, List<Object> paramsList,String orderBy) {
        //两个开关同时开启时走合并查询
        if (WfConfigurationUtil.isHiTaskSingleTableQuery()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getTransferHandledTasksBySingleRelationQuery(uid, start, limit, filterSql,
                    paramsList, orderBy);
        }
        String lang = RequestContext.get().getLang().toString();

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";

        String sourceNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fsourcename",
                        "sourcename", "sourcename");
        String entityNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fentityname",
                        "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FSTARTNAME",
                        "startname", "startname");
        String subjectSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FSUBJECT",
                        "SUBJECT", "subject");
        String nameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FNAME",
                        "NAME", "name");
        // The sendername result column is taken from the task's assignee column, so the list shows
        // who received the task.
        String senderNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fassignee",
                        "sendername", "assignee");
        String startNameFormatSQL =  WfMultiLangUtils
                .getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat",
                        "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
            multiLangTableAlias, "fpresentassignee", "presentassignee", "presentassignee");
        // Current subject comes from the handle log's language table through aliases c and e.
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c", "e", "fcurrentsubject",
                "currentsubject", "currentsubject");

        List<Object> params = new ArrayList<>();
        Long userId = Long.parseLong(uid);
        StringBuilder sql = new StringBuilder();
        // TOP start+limit with skipping in the conversion below gives the requested page; for
        // example start 0 and limit 50 fetch and keep 50 rows.
        sql.append("select top ").append(start + limit).append(" ");
        sql.append(
                "a.fid id, a.fbillno billno, a.fhandlestate handlestate, a.fendtime endtime, ");
        sql.append("c.ftype type, a.fcreatedate createdate, ");
        sql.append(sourceNameSQL).append(", ").append(entityNameSQL).append(", ").append(startNameSQL)
                .append(", ");
        sql.append(startNameFormatSQL).append(", ").append(subjectSQL).append(", ").append(nameSQL)
                .append(", ");
        sql.append(senderNameSQL).append(", ").append(presentAssigneeSQL).append(", ").append(currentSubjectSQL).append(" ");
        sql.append("from t_wf_taskhandlelog c ");
        // Placeholders are bound in this order: c.fownerid and e.flocaleid here, b.flocaleid in
        // the next join, c.fownerid in WHERE, and the excluded process type; the list below
        // follows it exactly.
        sql.append("inner join t_wf_taskhandlelog_l e on c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' and c.fid = e.fid and e.flocaleid = ? ");
        sql.append("inner join t_wf_hitaskinst a on c.ftaskid = a.fid ");
        sql.append("inner join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("where c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' ");
        sql.append("and a.fendtime is not null and a.fexecutiontype = 'byHand' and a.fendtype != 'mobile' and a.fprocesstype != ? ");
        // filterSql parameters are appended only when filterSql is non-empty, and always after the
        // five fixed values.
        params.addAll(Arrays.asList(userId, lang, lang, userId, ModelType.NoCodeFlow.name()));
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        sql.append(" order by ");
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(orderBy).append(", ");
        }
        // The task id sort comes last, after any caller order, so rows with equal caller keys
        // still have a fixed order.
        sql.append("a.fid desc;");

        DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData",WfUtils.WFS, sql.toString(), params.toArray());
        try {
            // Rows are cut to the page before deduplication, so a task appearing twice inside the
            // page reduces the number of rows returned.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds,start,limit);
            // A null or empty page is returned as it is, without building a new collection.
            if(ret == null||ret.size()==0){
                return ret;
            }
            // New collection that receives only the kept rows, one per task id.
            DynamicObjectCollection col = new DynamicObjectCollection();
            Map<Long,Object> indexByTaskId = new HashMap<>();
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            // Deduplication runs on rows already cut to the requested page. If a task repeats
            // inside the page, the returned collection holds fewer than limit rows. indexByTaskId maps each
            // task id to its current position in col.
            for(int i = 0; i<ret.size(); i++){
                DynamicObject dyObject = ret.get(i);
                Long taskId = dyObject.getLong("id");
                Object indexTemp = indexByTaskId.get(taskId);
                String startNameFormat = dyObject.getString("startnameformat");
                // Formatted starter name replaces the plain one when the display setting is on,
                // before the row is compared or kept.
                if (isDisplaySetting && WfUtils.isNotEmpty(startNameFormat)) {
                    dyObject.set("startname", startNameFormat);
                }

                // 同一任务出现多次时，只保留创建时间较新的记录
                if(indexTemp != null){
                    Date dateOfCurrent = dyObject.getDate("createdate");
                    // Map values are stored as Object, so the index is turned back into an Integer
                    // through its string form.
                    Integer index = Integer.valueOf(String.valueOf(indexByTaskId.get(taskId)));
                    Date dateInMap = col.get(index).getDate("createdate");

                    // Only a strictly later createdate replaces the kept row; with equal dates the
                    // row seen first stays. A null createdate on the current row would throw here.
                    if(dateOfCurrent.after(dateInMap)){
                        // Removing by int index, not by object, is why the explicit intValue call
                        // is used on the Integer.
                        col.remove(index.intValue());
                        col.add(dyObject);
                        // Removing an element from col shifts every later element left by one, so
                        // each stored index greater than the removed one is decremented. The moved
                        // task's entry is then overwritten with its new last position. Example:
                        // col is [t1,t2,t3] and indexByTaskId is {t1:0,t2:1,t3:2}. A newer t1 row turns col
                        // into [t2,t3,t1] and indexByTaskId into {t1:2,t2:0,t3:1}.
                        indexByTaskId.replaceAll((key, value) -> (Integer) value > index ? (Integer) value - 1 : value);
                        indexByTaskId.put(taskId, col.size() - 1);
                    }
                }
                else{
                    col.add(dyObject);
                    indexByTaskId.put(taskId,col.size()-1);
                }
                // Current subject is set on every row, kept or not, but only rows kept in col are
                // returned.
                if (WfUtils.isNotEmpty(dyObject.getString("currentsubject"))) {
                    dyObject.set("subject", dyObject.getString("currentsubject"));
                }
            }
            // Rows of the deduplicated page are in insertion order, with replaced tasks moved to
            // the end of the collection.
            return col;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 获取转交数量
     * @param uid 当前登录用户id
     * @param filterSql filterSql
     * @param paramsList filterSql对应的参数
     * @return count
     */
    @Override
    public int getTransferHandledTaskCount(String uid, String filterSql, List<Object> paramsList) {
        //两个开关同时开启时走合并查询
        if (WfConfigurationUtil.isHiTaskSingleTableQuery()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            // With both switches on, the count comes from the handle log joined to the comment
            // table instead.
            return getTransferHandledTasksCountBySingleRelationQuery(uid, filterSql, paramsList);
        }
        StringBuilder sql = new StringBuilder();
        // Counting distinct task ids makes a task transferred several times count once, which
        // matches the one-row-per-task list above.
        sql.append("select count( distinct a.fid) count ");

        sql.append("from t_wf_taskhandlelog c ");
        sql.append("inner join t_wf_hitaskinst a on c.ftaskid = a.fid ");
        // Left join to the language table so filterSql may refer to alias b without changing the
        // count. Placeholders are b.flocaleid, c.fownerid, then the excluded process type.
        sql.append("left join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("where c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' ");
        sql.append("and a.fendtime is not null and a.fexecutiontype = 'byHand' and a.fendtype != 'mobile' and a.fprocesstype != ? ");

        // Order of values matches the placeholders: language, user id, then the NoCodeFlow model
        // name.
        List<Object> params = new ArrayList<>();
        params.add(RequestContext.get().getLang().toString());
        params.add(Long.valueOf(uid));
        params.add(ModelType.NoCodeFlow.name());
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        int count = 0;
        DataSet ds = DB.queryDataSet("wf_toHandle_transfer_count", WfUtils.WFS, sql.toString(), params.toArray());
        try {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                // Count is read as an int from the first row; with no row it stays 0.
                count = row.getInteger("count");
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    /**
     * 查询委托我处理的已办任务数据
     *
     * @param uid 登录的用户id
     * @param start start
     * @param limit limit
     * @param filterSql filterSql
     * @param paramsList filterSql对应的参数
     * @param orderBy 排序规则
     * @return 列表数据
     */
    @Override public DynamicObjectCollection getDelegateHandledTask(String uid, int start, int limit,
            String filterSql, List<Object> paramsList, String orderBy) {
        //两个开关同时开启时走合并查询
        if (WfConfigurationUtil.isHiTaskSingleTableQuery()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getDelegateHandledTasksBySingleRelationQuery(uid, start, limit, filterSql,
                    paramsList, orderBy);
        }
        // filterSql must be non-null here. Date conditions on the task's createdate are moved to
        // the participant's createdate, because the rows come from participant records; for
        // example "and a.fcreatedate >= ?" becomes "and c.fcreatedate >= ?".
        if (filterSql.contains("a.fcreatedate")) {
            filterSql = filterSql.replace("a.fcreatedate", "c.fcreatedate");
        }
        // Parameters are added next to the SQL piece that uses them, so their order always follows
        // the placeholders.
        List<Object> params = new ArrayList<>();
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String sourceNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fsourcename",
                        "sourcename", "sourcename");
        String entityNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fentityname",
                        "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fstartname",
                        "startname", "startname");
        String subjectSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fsubject",
                        "subject", "subject");
        String nameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fname",
                        "name", "name");
        String senderNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fsendername",
                        "sendername", "sendername");
        String userNameFormatSql = WfMultiLangUtils
                .getGeneralLangSQL("wf_participant", "c", "d", "fusernameformatter", "usernameformatter",
                        "usernameformatter");
        String startNameFormatSQL =  WfMultiLangUtils
                .getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat",
                        "startnameformat", "startnameformat");
        String senderNameFormatSQL =  WfMultiLangUtils
                .getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat",
                        "sendernameformat", "sendernameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
            multiLangTableAlias, "fpresentassignee", "presentassignee", "presentassignee");
        StringBuilder sql = new StringBuilder();
        // assigneeid and userid are selected so the loop below can drop rows where someone other
        // than the participant handled the task.
        sql.append("select top ").append(start + limit).append(
                " a.fid id,a.fbillno billno,a.fhandlestate handlestate,a.fassigneeid assigneeid ,c.fuserid userid,");
        sql.append(sourceNameSQL).append(", ").append(entityNameSQL).append(",").append(startNameSQL)
                .append(",").append(subjectSQL).append(",").append(nameSQL).append(",");
        sql.append(senderNameSQL).append(",").append(userNameFormatSql).append(",").append(startNameFormatSQL).append(",").append(senderNameFormatSQL).append(",");
        sql.append(presentAssigneeSQL).append(",");
        // trustee comes from the participant language table alias d, and createdate from the
        // participant record rather than from the task.
        sql.append("a.fendtime endtime,d.fusername trustee,c.fcreatedate createdate ");
        sql.append("from t_wf_hiparticipant c ");
        // Placeholders here are d.flocaleid and c.fownerid, bound by the two adds that follow.
        sql.append(
                "inner join t_wf_hiparticipant_l d on d.fid = c.fid and d.flocaleid = ? and c.fownerid = ? ");
        params.add(lang);
        params.add(Long.parseLong(uid));
        sql.append("inner join t_wf_hitaskinst a on a.fid = c.ftaskid ");
        sql.append("inner join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ");
        params.add(lang);
        sql.append(
                "where c.fownerid = ? and c.ftype = 'participant' and c.fendtime is not null and c.fdelegateid > 0 ");
        params.add(Long.parseLong(uid));
        sql.append(
                "and a.fendtype != 'mobile' and a.fendtime is not null and a.fexecutiontype = 'byHand' and a.fprocesstype != ? ");
        params.add(ModelType.NoCodeFlow.name());
        if (!WfUtils.isEmpty(filterSql)) {
            // filterSql is appended with no separator before the ORDER BY, so it needs its own
            // leading and trailing spaces.
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        // Caller order replaces the default; without one the newest end time comes first.
        if (!WfUtils.isEmpty(orderBy)) {
            sql.append("order by ").append(orderBy);
        } else {
            sql.append("order by a.fendtime desc");
        }

        DataSet ds = DB
                .queryDataSet(this.createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray());
        try {
            DynamicObjectCollection resultDynamicObjectCollection = ORM.create()
                    .toPlainDynamicObjectCollection(ds,start,limit);
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            DynamicObjectCollection refinedResults = new DynamicObjectCollection();

            // Rows are checked after paging, so dropped rows are not made up from later pages and
            // the result can hold fewer than limit rows.
            for (DynamicObject resultDynamicObject : resultDynamicObjectCollection) {
                Long assigneeId = resultDynamicObject.getLong("assigneeid");
                Long userId = resultDynamicObject.getLong("userid");

                // 被委托人不为当前代办人
                if (WfUtils.isNotEmpty(assigneeId) && (!(assigneeId.equals(userId)))) {
                    continue;
                } else {
                    if (resultDynamicObject != null && isDisplaySetting
                            && WfUtils.isNotEmpty(resultDynamicObject.getString("startnameformat"))) {
                        resultDynamicObject.set("startname", resultDynamicObject.getString("startnameformat"));
                    }
                    // 使用格式化后的人员名称
                    if ((resultDynamicObject != null) && (isDisplaySetting) && (WfUtils
                            .isNotEmpty(resultDynamicObject.getString("usernameformatter"))) && (!"false"
                            .equals(resultDynamicObject.getString("usernameformatter")))) {
                        resultDynamicObject.set("trustee", resultDynamicObject.getString("usernameformatter"));
                    }
                    if ((resultDynamicObject != null) && (isDisplaySetting) && (WfUtils
                            .isNotEmpty(resultDynamicObject.getString("sendernameformat"))) && (!"false"
                        .equals(resultDynamicObject.getString("sendernameformat")))) {
                        resultDynamicObject.set("sendername", resultDynamicObject.getString("sendernameformat"));
                    }
                    refinedResults.add(resultDynamicObject);
                }
            }

            // An empty result becomes a collection with a fresh empty type instead of the type
            // produced from the query.
            if (refinedResults == null || refinedResults.isEmpty()) {
                DynamicObjectType dt = new DynamicObjectType();
                refinedResults = new DynamicObjectCollection(dt, new Object());
            }
            return refinedResults;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 获取委托我办理的任务的数量
     * @param userId 当前登录用户的id
     * @param filterSql filterSql
     * @param paramsList filterSql包含的参数
     * @return 委托我办理的任务的数量
     */
    @Override
    public int getDelegateHandledTaskCount(String userId, String filterSql,
            List<Object> paramsList) {
        //两个开关同时开启时走合并查询
        if (WfConfigurationUtil.isHiTaskSingleTableQuery()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            // With both switches on, the count comes from comment rows; otherwise from participant
            // rows joined to tasks.
            return getDelegateHandledTasksDataCountBySingleRelationQuery(userId, filterSql, paramsList);
        }
        // Same date rewrite as in the list method, so list and count filter on the participant's
        // createdate.
        if (filterSql.contains("a.fcreatedate")) {
            filterSql = filterSql.replace("a.fcreatedate", "c.fcreatedate");
        }
        String lang = RequestContext.get().getLang().toString();
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append(" select count(1) count from t_wf_hiparticipant c");
        // The user id is parsed as a long and written into the SQL text; a non-numeric value
        // throws before any query runs.
        sql.append(" inner join t_wf_hitaskinst a on c.ftaskid = a.fid and c.fownerid = ")
                .append(Long.parseLong(userId));

        // 过滤条件涉及多语言表时才关联
        if (filterSql.contains("b.")) {
            // The language parameter is added first because this join's placeholder precedes every
            // placeholder in the WHERE clause.
            sql.append(" inner join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ");
            params.add(lang);
        }

        // Requires an assignee above zero on the task, then the same participant conditions as the
        // list query: owner, participant type, ended and delegated.
        sql.append(
                " where a.fassigneeid > 0 and a.fendtime is not null and a.fexecutiontype = 'byHand' and a.fendtype != 'mobile' and a.fprocesstype != ? ");
        sql.append(" and c.fownerid = ? and c.ftype = 'participant' and c.fendtime is not null and c.fdelegateid > 0 ");

        // Order is process type then user id, matching the two placeholders in the WHERE text
        // above.
        params.add(ModelType.NoCodeFlow.name());
        params.add(Long.parseLong(userId));

        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        int count = 0;
        DataSet ds = DB.queryDataSet(this.createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray());

        try {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getInteger("count");
            }
        }finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    /**
     * Distinct entity name, entity number, business key and bill type of the ended, displayed
     * tasks assigned to a user, excluding tasks whose end type is pc.
     */
    @Override
    public List<Map<String, Object>> getEntityByUser(Long userId) {

        String sql =
                "SELECT distinct a.fentityName entityname,a.FENTITYNUMBER entitynumber, a.fbusinesskey businesskey, a.fbilltype billtype from "
                        + getTableName() + " a  where a.FASSIGNEEID=? AND a.FENDTIME is not null "
                        + "and a.FISDISPLAY = ? AND a.fendtype != 'pc' ";

        // Binds the user id and the display flag "1" to the two placeholders in order.
        Object[] params = {userId, "1"};
        return WfUtils.getEntityProperties(sql, params);
    }

    /**
     * Returns the most recently created history task of a process instance, or null when it has
     * none. All its tasks are loaded and the first after sorting by createDate descending is
     * taken.
     */
    @Override
    public HistoricTaskInstanceEntity findEntityForMyInitiation(Long processInstanceId) {
        EntityQueryBuilder queryBuilder = createQueryBuilder()
                .addFilter("processInstanceId",processInstanceId).orderBy("createDate desc");
        List<HistoricTaskInstanceEntity> entities = this.findByQueryBuilder(queryBuilder);
        if( null == entities || 0 == entities.size()){
            return null;
        }else{
            return entities.get(0);
        }
    }

    /**
     * 根据组合任务id查找对应的历史任务
     * @param taskId taskId
     * @param processInstanceId processInstanceId
     * @return List<HistoricTaskInstanceEntity>
     */
    @Override
    public List<HistoricTaskInstanceEntity> findCompositeTasksByTaskId(Long taskId, Long processInstanceId) {
        // Requires an active command context, since the identity link manager is taken from it.
        CommandContext commandContext = Context.getCommandContext();
        QFilter procinstFilter = new QFilter("processinstanceid", "=", processInstanceId);
        // Only identity links bound to a real task, with task id above zero, are used to find the
        // tasks of the composite.
        QFilter taskFilter = new QFilter("taskid", ">", 0);
        QFilter comFilter = new QFilter("compositetaskid", "=", taskId);
        List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager()
                .findByQueryFilters(new QFilter[] {procinstFilter, taskFilter, comFilter});
        // Task ids collected from the links may repeat; the IN filter below returns each history
        // task once regardless.
        if (CollectionUtils.isNotEmpty(identityLinkEntities)) {
            List<Long> taskIds = new ArrayList<>(identityLinkEntities.size());
            for (IdentityLinkEntity dentityLinkEntity : identityLinkEntities) {
                taskIds.add(dentityLinkEntity.getTaskId());
            }
            return findByQueryFilters(new QFilter[] {new QFilter("id", "in", taskIds)});
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Ended subtasks of one parent within a process instance; tasks still open, with a null end
     * time, are excluded.
     */
    @Override
    public List<HistoricTaskInstanceEntity> findApprovedTaskByParentTaskId(Long procInstId,
            Long parentTaskId) {
        QFilter proInst = new QFilter("processInstanceId", "=", procInstId);
        QFilter parent = new QFilter("parentTaskId", "=", parentTaskId);
        QFilter endtime = new QFilter("endTime", "is not null", null);
        QFilter[] fs = {proInst, parent, endtime};
        return findByQueryFilters(fs);
    }

    /**
     * 获取委托任务，此处查询代理人不等于当前用户的数据，并通过表t_wf_hitaskinst对任务数据进行状态校验。
     *
     * @param start 起始偏移量
     * @param limit 数据量
     * @param filterSql 过滤sql
     * @return 委托任务数据
     */
    @Override
    public DynamicObjectCollection getDelegateTasks(int start, int limit, String filterSql,
            List<Object> paramsList, String orderBy, boolean includeAllDelegateData) {
        //两个开关同时开启时走合并查询
        if (WfConfigurationUtil.isHiTaskSingleTableQuery()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete() && !includeAllDelegateData) {
            // The comment-table variant is used only when both switches are on and the caller did
            // not ask for all delegate data.
            return getDelegateTasksBySingleRelationQuery(start, limit, filterSql, paramsList,
                    orderBy);
        }
        String lang = RequestContext.get().getLang().toString();

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";


        String sourceNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fsourcename",
                        "sourcename", "sourcename");
        String entityNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fentityname",
                        "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fstartname",
                        "startname", "startname");
        String subjectSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fsubject",
                        "subject", "subject");
        String nameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fname",
                        "name", "name");
        String senderNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fsendername",
                        "sendername", "sendername");

        StringBuilder sql = new StringBuilder();
        // DISTINCT with TOP start+limit removes repeated participant rows of the same task before
        // paging is completed in the conversion below.
        sql.append("select DISTINCT top ").append(start + limit).append(" ");
        sql.append("a.fid id,a.fbillno billno,").append(sourceNameSQL).append(", ").append(entityNameSQL)
                .append(",");
        sql.append(startNameSQL).append(",").append(subjectSQL).append(",")
                .append("a.fhandlestate handlestate,");
        sql.append(nameSQL).append(",").append(senderNameSQL).append(",").append("a.fcreatedate createdate ")
                .append(", ").append("a.fassigneeid assigneeid ");
        sql.append("from t_wf_hiparticipant c ");
        // Only participant rows with a delegate id above zero, meaning delegated participation,
        // are joined to their tasks.
        sql.append(
                "inner join t_wf_hitaskinst a on c.ftaskid = a.fid and c.fdelegateid > 0 ");
        // Left join so tasks without a row in the current language are still returned.
        sql.append("left join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append(
                "where a.fisdisplay = '1' and a.fendtype != 'mobile' and a.fexecutiontype not in ('skip', 'byAuto') ");
        // Keeps a task when it is not approved or handled, when it has no assignee, or when the
        // assignee is this participant; for example a handled task with assignee 5 is dropped for
        // participant 7 but kept for participant 5.
        sql.append("AND (a.fhandlestate NOT IN ('approve', 'handled') OR (a.fassigneeid IS NULL OR a.fassigneeid = 0) OR a.fassigneeid = c.fuserid) ");

        List<Object> params = new ArrayList<>();
        // Language is the only fixed parameter; any user condition must come from filterSql and
        // paramsList.
        params.add(lang);

        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql).append(" ");
            params.addAll(paramsList);
        }

        // Without a caller order, the newest created tasks come first.
        if (WfUtils.isEmpty(orderBy)) {
            sql.append(" order by a.fcreatedate desc");
        } else {
            sql.append(" order by ").append(orderBy);
        }

        DataSet ds = DB
                .queryDataSet(this.createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray());
        try {
            // Skips start rows and keeps at most limit, which finishes the paging started by TOP.
            DynamicObjectCollection preliminaryResults = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            // An empty page is replaced with a collection of a fresh empty type and returned
            // before the delete reason lookup.
            if (preliminaryResults == null || preliminaryResults.isEmpty()) {
                DynamicObjectType dt = new DynamicObjectType();
                preliminaryResults = new DynamicObjectCollection(dt, new Object());
                return preliminaryResults;
            }

            // Ids of the page are collected to fetch delete reasons in one query instead of one
            // query per row.
            List<Long> ids = new ArrayList<>(preliminaryResults.size());
            preliminaryResults.forEach(data -> {
                Long id =  data.getLong("id");
                ids.add(id);
            });


            Map<String, Object> map = new HashMap<>(preliminaryResults.size());
            QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", ids)};
            DynamicObjectCollection tasks = QueryServiceHelper
                    .query("wf_hitaskinst", "id, deletereason", qFilters);
            // Keys are ids as strings, so the lookup below uses the row id string as well.
            tasks.forEach(data -> map.put(data.getString("id"), data.getString("deletereason")));

            DynamicObjectType dynamicObjectType = preliminaryResults.getDynamicObjectType();
            // The deletereason property is registered on the shared row type before any set call,
            // because rows only accept properties their type defines; its default is an empty
            // string.
            DynamicSimpleProperty simpleProperty = new DynamicSimpleProperty("deletereason", String.class, "");
            dynamicObjectType.registerSimpleProperty(simpleProperty);

            // 会签跳转或任务跳过产生的记录显示为“已自动处理”
            preliminaryResults.forEach(data -> {
                // Only the two listed reasons are replaced by the localized text for automatic
                // handling; every other row keeps the empty default.
                Object deletereason = map.getOrDefault(data.getString("id"), "");
                if ("fork_jumpOrReject".equals(deletereason) || "task skip".equals(deletereason)) {
                    data.set("deletereason", ResManager.loadKDString("已自动处理", "HistoricTaskInstanceEntityManagerImpl_1", "bos-wf-engine", new Object[0]));
                }
            });

            return preliminaryResults;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * Overload that never includes all delegate data, so the comment-table variant may be used
     * when both switches are on.
     */
    @Override
    public DynamicObjectCollection getDelegateTasks(int start, int limit, String filterSql,
            List<Object> paramsList, String orderBy) {
        return getDelegateTasks(start, limit, filterSql, paramsList, orderBy, false);
    }

    /**
     * 获取委托任务数量
     *
     * @param filterSql 过滤sql
     * @return 委托任务数量
     */
    @Override
    public long getDelegateTasksDataCount(String filterSql, List<Object> paramsList) {
        // Same default as the list overload, keeping list and count on the same query path.
        return getDelegateTasksDataCount(filterSql, paramsList, false);
    }

    @Override
    public long getDelegateTasksDataCount(String filterSql, List<Object> paramsList,
            boolean includeAllDelegateData) {

        //两个开关同时开启时走合并查询
        if (WfConfigurationUtil.isHiTaskSingleTableQuery()
                && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete() && !includeAllDelegateData) {
            return getDelegateTasksDataCountBySingleRelationQuery(filterSql, paramsList);
        }
        StringBuilder sql = new StringBuilder();
        // Counts distinct task ids, so several delegated participants on one task count once, as
        // with DISTINCT in the list.
        sql.append("select count(distinct a.fid) count ");

        sql.append("from t_wf_hiparticipant c ");
        sql.append(
                "inner join t_wf_hitaskinst a on c.ftaskid = a.fid and c.fdelegateid > 0 ");
        // Same left join and filter conditions as the list query, with the language bound to the
        // only fixed placeholder.
        sql.append("left join t_wf_hitaskinst_l b on b.fid = a.fid and b.flocaleid = ? ");
        sql.append(
                "where a.fisdisplay = '1' and a.fexecutiontype not in ('skip', 'byAuto') and a.fendtype != 'mobile' ");
        sql.append("AND (a.fhandlestate NOT IN ('approve', 'handled') OR (a.fassigneeid IS NULL OR a.fassigneeid = 0) OR a.fassigneeid = c.fuserid) ");

        List<Object> params = new ArrayList<>();
        params.add(RequestContext.get().getLang().toString());


        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql).append(" ");
            params.addAll(paramsList);
        }

        long count = 0;
        DataSet ds = DB.queryDataSet(this.createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray());
        try {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                count = iter.next().getLong("count");
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    @Override
    public List<HistoricTaskInstanceEntity> getHiTasksByEntitynumber(String entityNumber,
            Date createDate, String orderby, int limit) {
        EntityQueryBuilder<HistoricTaskInstanceEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("entitynumber", "=", entityNumber);
        queryBuilder.addFilter("createdate", "<=", createDate);
        // Limit and order come from the caller; createDate acts as an upper bound, so tasks
        // created exactly at that time are included.
        queryBuilder.setLimit(limit).orderBy(orderby);
        return findByQueryBuilder(queryBuilder);
    }

    /**
     * 合并查询已办任务信息
     * @param uid 登录用户id
     * @param billType 单据类型
     * @param entityNumber 单据标识
     * @param start start
     * @param limit limit
     * @param filterSql filterSql
     * @param showType 展示端pc/mobile
     * @param paramsList filterSql包含的参数
     * @param orderBy 排序字段
     * @return 已办任务信息
     */
    private DynamicObjectCollection getHandledTasksByAssigneeidAndSingleRelationQuery(String uid, String billType,
        String entityNumber, int start, int limit, String filterSql, String showType,
        List<Object> paramsList, String orderBy) {

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        // Same fallback as the task-table path: entityNumber when not blank, otherwise billType.
        String billEntityNumber = StringUtils.isNotBlank(entityNumber) ? entityNumber : billType;
        // The collector reads the comment table here; conversion and enrichment below mirror the
        // task-table path.
        DataSet ds = historicTaskInstanceCollector
            .getHandledTasksByAssigneeidAndSingleRelationQuery(uid, billType, entityNumber, start, limit, filterSql,
                showType, paramsList, orderBy);
        try {
            if (ds == null) {
                return new DynamicObjectCollection(new DynamicObjectType("PlainObject"), null);
            }

            // Rows are read fully into memory before the DataSet is closed in the finally block.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds);
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            FormatObject formatObject = null;
            Map<String, JSONObject> extendFieldJsonMap = new HashMap<>();
            boolean isNeedQueryBusinessField = TaskExtendFieldUtil.isNeedQueryBusinessField(billEntityNumber);
            Map<Long, Object> procDefNameMap = buildProcDefNameMap(ret);
            for (DynamicObject d : ret) {
                Object procDefName = procDefNameMap.get(d.getLong("id"));
                d.set("procdefname", procDefName == null ? "" : procDefName);
                String separateStorageKey = d.getString("separateStorageKey");
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("startnameformat"))) {
                    d.set("startname", d.get("startnameformat"));
                }
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("sendernameformat"))) {
                    d.set("sendername", d.get("sendernameformat"));
                }
                String category = d.getString("category");
                String pCaption =
                    MessageServiceUtil.getPCCaption(d.getString("startname"), d.getString("entityname"));
                String mCaption = MessageServiceUtil.getMBCaption(d.getString("entityname"));
                // 仅原始存储的数据生成url，其他分表数据url置空
                if (SeparateStorageType.ORIGINAL.getKey().equals(separateStorageKey)) {
                    String url = MessageServiceUtil.buildWebPageForTaskUrl(d.getString("processingpage"),
                        d.getString("processingmobilepage"), d.getLong("id"), "handled", d.getString("businesskey"),
                        WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofUserTaskOnly(category),
                        pCaption, mCaption);
                    d.set("url", url);
                } else {
                    d.set("url", null);
                }
                // coordinate rows show as handled and forceReject rows show their own type; no
                // createdate rewrite follows on this path.
                String type = d.getString("d_type");
                if ("coordinate".equals(type)) {
                    d.set("HANDLESTATE", "handled");
                }
                // 标识为强制驳回
                else if ("forceReject".equals(type)) {
                    d.set("HANDLESTATE", type);
                }

                //处理自定义业务字段单据列表的展示
                if (isNeedQueryBusinessField && (WfUtils.isNotEmpty(entityNumber) || WfUtils.isNotEmpty(billType))) {
                    JSONObject json = extendFieldJsonMap.get(separateStorageKey);
                    if(json == null){
                        // Field configuration is built from the comment entity of the row's
                        // storage, with the aliases passed from the local variables.
                        json = TaskExtendFieldUtil.getTaskBusinessSelectFields(
                                EntityNumberConstant.getHiCommentEntityNumber(separateStorageKey),
                                billEntityNumber, masterTableAlias, multiLangTableAlias, "f");
                        extendFieldJsonMap.put(separateStorageKey, json);
                    }
                    //封装格式化字段显示值
                    if (!json.getJSONObject("fieldRelateFormatField").isEmpty()) {
                        for (Map.Entry<String, Object> property : json.getJSONObject("fieldRelateFormatField").entrySet()) {
                            if (d.containsProperty(property.getKey())) {
                                d.set((String) property.getValue(), d.get(property.getKey()));
                            }
                        }
                    }
                    //按用户格式化业务字段
                    if (d.containsProperty("bizformat") && StringUtils.isNotBlank(d.getString("bizformat"))) {
                        if (formatObject == null) {
                            formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                        }
                        TaskExtendFieldUtil.formatTaskBusinessFieldVlue(d, json.getJSONObject("fieldRelateFormatField"), formatObject);
                    }
                }
            }
            return ret;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 合并查询，获取已办数量
     * @param uid 用户id
     * @param billType 业务单据
     * @param entityNumber 单据标识
     * @param filterSql 过滤条件
     * @param paramsList 过滤条件参数
     * @return 已办数量
     */
    private long getHandledTasksCountByAssigneeidAndSingleRelationQuery(String uid,
        String billType, String entityNumber, String filterSql, List<Object> paramsList) {
        // Table names derive from the comment table name: the split table adds _A and the language
        // table adds _l.
        String hiCommentTableName = TableNameConstant.getHiCommentTableName();
        String hiCommentSplitTableName = String.format("%s_A", hiCommentTableName);
        String hiCommentMultiLTableName = String.format("%s_l", hiCommentTableName);
        String noCodeFlow = ThreadLocalVariables.get();
        StringBuilder sql = new StringBuilder();
        // Counts comment rows directly, so no join to the task table is needed; each matching
        // comment row counts once.
        sql.append("select count(1) count from ").append(hiCommentTableName).append(" a ");
        sql.append("LEFT JOIN ").append(hiCommentSplitTableName)
            .append(" f on a.fid = f.fid ");
        sql.append("INNER JOIN ").append(hiCommentMultiLTableName)
            .append(" b ON a.FID = b.FID and b.flocaleid = ? ");
        sql.append("where a.fuserid=? ");
        // Only these comment types count as handled; forceReject is included here, while
        // suggestions are not.
        sql.append("and a.ftype in ('message','comment','forceReject','coordinate', 'converted', 'event') ");
        // Execution types accepted as handled; the single-space member also admits rows whose
        // execution type is a blank space.
        sql.append("and a.fexecutiontype in ('byHand','byExpireAuto','skip','forceReject','jump','enterBoundary','frozen','abandon','cancel','addSignBefore','compensation','manualdraw','manualpush', ' ') ");
        sql.append("and a.fisdisplay = '1' and a.fendtype != 'mobile' ");
        List<Object> params = new ArrayList<>();
        //lang与userId
        params.add(RequestContext.get().getLang().toString());
        // Language and user id bind the join and WHERE placeholders; optional conditions follow in
        // the order they are appended.
        params.add(Long.valueOf(uid));

        if (WfUtils.isNotEmpty(entityNumber)) {
            sql.append("and a.fentitynumber=? ");
            params.add(entityNumber);
        }
        // On this path the thread-local value itself is bound as the process type.
        if(WfUtils.isNotEmpty(noCodeFlow)){
            sql.append("and a.fprocesstype=? ");
            params.add(noCodeFlow);
        }
        if(WfUtils.isNotEmpty(billType)) {
            sql.append("and a.fbilltype=? ");
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        // Count is read from the first row, and stays 0 when no row is returned.
        long count = 0;
        DataSet ds = DB.queryDataSet("WFTASK.hitasksCount",WfUtils.WFS ,sql.toString(), params.toArray());
        try {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                count = iter.next().getLong("count");
            }
        }finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    /**
     * 合并查询，统计已办列表的数量
     *
     * @param uid 用户id
     * @param billType 单据类型
     * @param entityNumber 单据标识
     * @param filterSql 过滤条件
     * @param paramsList 过滤条件参数
     * @return 已办任务的数量
     */
    private long getHandledTasksUnionCountByAssigneeidAndSingleRelationQuery(String uid,
        String billType, String entityNumber, String filterSql, List<Object> paramsList) {

        long count = 0;
        DataSet ds = historicTaskInstanceCollector
            .getHandledTasksUnionCountByAssigneeidAndSingleRelationQuery(uid, billType, entityNumber, filterSql,
                paramsList);
        try {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                // Sums every row's count, as in the task-table union count.
                count = count + iter.next().getLong("count");
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    /**
     * 合并查询，获取转交任务数据
     *
     * @param uid 用户id
     * @param start start
     * @param limit limit
     * @param filterSql 过滤条件
     * @param paramsList 过滤条件参数
     * @param orderBy 排序
     * @return 转交任务数据
     */
    private DynamicObjectCollection getTransferHandledTasksBySingleRelationQuery(String uid,
        int start, int limit,
        String filterSql, List<Object> paramsList, String orderBy) {
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";

        // Every language column reads the comment tables through aliases a and b; subject reads
        // the comment's current subject directly.
        String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment",
            masterTableAlias, multiLangTableAlias, "fsourcename", "sourcename", "sourcename");
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment",
            masterTableAlias, multiLangTableAlias, "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment",
            masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment",
            masterTableAlias, multiLangTableAlias, "fcurrentsubject", "SUBJECT", "currentsubject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment",
            masterTableAlias, multiLangTableAlias, "FACTIVITYNAME", "NAME", "activityname");
        // sendername is taken from the comment's assignee column, so the list shows who received
        // the task.
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment",
            masterTableAlias, multiLangTableAlias, "fassignee", "sendername", "assignee");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment",
            masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat",
            "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment",
            masterTableAlias, multiLangTableAlias, "fpresentassignee", "presentassignee",
            "presentassignee");
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c",
            "e", "fcurrentsubject", "currentsubject", "currentsubject");

        List<Object> params = new ArrayList<>();
        Long userId = Long.parseLong(uid);
        StringBuilder sql = new StringBuilder();
        sql.append("select top ").append(start + limit).append(" ");
        // id is the comment's task id, so rows stay keyed by task as in the task-table variant,
        // while endtime is the comment time.
        sql.append(
            "a.ftaskid id, a.fbillno billno, a.fhandlestate handlestate, a.ftime endtime, ");
        sql.append("c.ftype type, c.fcreatedate createdate, ");
        sql.append(sourceNameSQL).append(", ").append(entityNameSQL).append(", ")
            .append(startNameSQL).append(", ");
        sql.append(startNameFormatSQL).append(", ").append(subjectSQL).append(", ")
            .append(nameSQL).append(", ");
        sql.append(senderNameSQL).append(", ").append(presentAssigneeSQL).append(", ")
            .append(currentSubjectSQL).append(" ");
        sql.append("from t_wf_taskhandlelog c ");
        sql.append(
            "inner join t_wf_taskhandlelog_l e on c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' and c.fid = e.fid and e.flocaleid = ? ");
        // One handle-log row can join several comment rows of the same task, which can repeat a
        // task in the page; the loop below keeps one row per task.
        sql.append("inner join t_wf_hicomment a on c.ftaskid = a.ftaskid ");
        sql.append("inner join t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append(
            "where c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' ");
        // Comment rows of type cancel are excluded in addition to the same execution, end type and
        // process type rules as the task-table query.
        sql.append(
            "and a.fexecutiontype = 'byHand' and a.fendtype != 'mobile' and a.fprocesstype != ? and a.ftype != 'cancel' ");
        // Same parameter order as the task-table transfer query: owner, language, language, owner,
        // excluded process type.
        params.addAll(Arrays.asList(userId, lang, lang, userId, ModelType.NoCodeFlow.name()));
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        sql.append(" order by ");
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(orderBy).append(", ");
        }
        sql.append("a.fid desc;");

        DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", WfUtils.WFS,
            sql.toString(), params.toArray());
        try {
            // Paging happens here, before the deduplication below.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            if (ret == null || ret.size() == 0) {
                return ret;
            }
            DynamicObjectCollection col = new DynamicObjectCollection();
            Map<Long, Object> indexByTaskId = new HashMap<>();
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            // indexByTaskId maps each task id to its position in col. Only the row with the newest createdate
            // per task survives, and deduplication happens after paging.
            for (int i = 0; i < ret.size(); i++) {
                DynamicObject dyObject = ret.get(i);
                Long taskId = dyObject.getLong("id");
                Object indexTemp = indexByTaskId.get(taskId);
                String startNameFormat = dyObject.getString("startnameformat");
                if (isDisplaySetting && WfUtils.isNotEmpty(startNameFormat)) {
                    dyObject.set("startname", startNameFormat);
                }

                // 同一任务被多次转交时，只保留转交时间最新的记录
                if (indexTemp != null) {
                    // Dates compared are the handle-log createdate, so the newest transfer of a
                    // task wins; a null createdate on the current row would throw.
                    Date dateOfCurrent = dyObject.getDate("createdate");
                    Integer index = Integer.valueOf(String.valueOf(indexByTaskId.get(taskId)));
                    Date dateInMap = col.get(index).getDate("createdate");

                    // Strictly later dates replace the kept row and move it to the end; on equal
                    // dates the first row stays.
                    if (dateOfCurrent.after(dateInMap)) {
                        col.remove(index.intValue());
                        col.add(dyObject);
                        indexByTaskId.replaceAll((key, value) -> (Integer) value > index ? (Integer) value - 1 : value);
                        indexByTaskId.put(taskId, col.size() - 1);
                    }
                } else {
                    col.add(dyObject);
                    indexByTaskId.put(taskId, col.size() - 1);
                }
            }
            // Unlike the task-table variant, no current-subject rewrite happens, since subject is
            // already read from the current subject column.
            return col;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

    }

    /**
     * 获取转交任务的数量
     * @param uid 用户id
     * @param filterSql filterSql
     * @param paramsList filterSql对应的参数
     * @return count
     */
    private int getTransferHandledTasksCountBySingleRelationQuery(String uid, String filterSql,
        List<Object> paramsList) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // count(1) counts each joined pair of handle-log and comment rows rather than distinct
        // tasks; one transfer joined to two comment rows of its task adds 2.
        sql.append("select count(1) count ");

        sql.append("from t_wf_taskhandlelog c ");
        //inner join 查询
        sql.append(
            "inner join t_wf_hicomment a on c.ftaskid = a.ftaskid and c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' ");
        //t_wf_hicomment_l,查询数量，left join
        sql.append("left join t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ? ");
        // Placeholders are c.fownerid in the inner join, b.flocaleid in the left join, then the
        // excluded process type.
        sql.append(
            "where a.fexecutiontype = 'byHand' AND a.fendtype != 'mobile' and a.fprocesstype != ? and a.ftype != 'cancel' ");
        // Values are added in placeholder order: user id, language, process type.
        params.add(Long.valueOf(uid));

        params.add(RequestContext.get().getLang().toString());

        params.add(ModelType.NoCodeFlow.name());
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        int count = 0;
        DataSet ds = DB
            .queryDataSet("wf_toHandle_transfer_count", WfUtils.WFS, sql.toString(), params.toArray());

        try {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getInteger("count");
            }
        }finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    /**
     * 合并查询，按文件夹获取已办任务
     * @param folderId 文件夹id
     * @param start start
     * @param limit limit
     * @param filterSql filterSql
     * @param paramsList filterSql对应的参数
     * @param orderBy 排序
     * @return 已办任务数据，出错时返回null
     */
    private DynamicObjectCollection getHandledTaskByFolderIdAndSingleRelationQuery(Long folderId, int start, int limit,
        String filterSql, List<Object> paramsList,String orderBy){
        try {
            DataSet ds = historicTaskInstanceCollector
                .getHandledTaskByFolderIdAndSingleRelationQuery(folderId, start, limit, filterSql, paramsList, orderBy);
            try {
                // Rows are read fully before the finally block closes the DataSet.
                DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds);
                boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
                for (DynamicObject dynamicObject : ret) {
                    if(dynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(dynamicObject.getString("startnameformat"))){
                        dynamicObject.set("startname",dynamicObject.getString("startnameformat"));
                    }
                    if(dynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(dynamicObject.getString("sendernameformat"))){
                        dynamicObject.set("sendername",dynamicObject.getString("sendernameformat"));
                    }
                }
                return ret;
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        catch (Exception e){
            // Logged at info with the stack trace and null returned, as in the task-table folder
            // method.
            logger.info(String.format("getHandledTaskByFolderId has error: %s", WfUtils.getExceptionStacktrace(e)));
            return null;
        }
    }

    /**
     * 合并查询，按文件夹获取已办任务数量
     * @param folderId 文件夹id
     * @param filterSql filterSql
     * @param paramsList filterSql对应的参数
     * @return count
     */
    private long getHandledTaskCountByFolderIdAndSingleRelationQuery(long folderId,
        String filterSql, List<Object> paramsList) {
        // Sum of the count column over every returned row; stays at the partial sum when an
        // exception occurs mid-iteration.
        long count = 0;
        try {
            DataSet ds = historicTaskInstanceCollector
                .getHandledTaskCountByFolderIdAndSingleRelationQuery(folderId, filterSql, paramsList);
            try {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    count = count + iter.next().getLong("count");
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        catch (Exception e){
            // Exceptions are swallowed after logging, so a failed count returns whatever was
            // summed before it.
            logger.info(String.format("getHandledTaskCountByFolderId has error: %s", WfUtils.getExceptionStacktrace(e)));
        }
        return count;
    }

    /**
     * 通过意见表查询委托给我办理的已办任务数据
     * @param uid 登录的用户id
     * @param start start
     * @param limit limit
     * @param filterSql filterSql
     * @param paramsList filterSql对应的参数
     * @param orderBy 排序规则
     * @return 列表数据
     */
    private DynamicObjectCollection getDelegateHandledTasksBySingleRelationQuery(String uid,
        int start, int limit,
        String filterSql, List<Object> paramsList, String orderBy) {
        List<Object> params = new ArrayList<>();
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";

        String sourceNameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fsourcename",
                "sourcename", "sourcename");
        String entityNameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fentityname",
                "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fstartname",
                "startname", "startname");
        String subjectSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fcurrentsubject",
                "subject", "currentsubject");
        String nameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "factivityname",
                "name", "activityname");
        String senderNameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fsendername",
                "sendername", "sendername");
        String userNameFormatSql = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fusernameformatter",
                "usernameformatter", "usernameformatter");
        String startNameFormatSQL =  WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fstartnameformat",
                "startnameformat", "startnameformat");
        String senderNameFormatSQL =  WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fsendernameformat",
                "sendernameformat", "sendernameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
            multiLangTableAlias, "fpresentassignee", "presentassignee", "presentassignee");
        StringBuilder sql = new StringBuilder();
        sql.append("select top ").append(start + limit).append(
            " a.ftaskid id,a.fbillno billno,a.fhandlestate handlestate,");
        sql.append(sourceNameSQL).append(", ").append(entityNameSQL).append(",").append(startNameSQL)
            .append(",").append(subjectSQL).append(",").append(nameSQL).append(",");
        sql.append(senderNameSQL).append(",").append(userNameFormatSql).append(",").append(startNameFormatSQL).append(",").append(senderNameFormatSQL).append(",");
        sql.append(presentAssigneeSQL).append(",");
        // endtime is the comment time and trustee the comment's assignee column, instead of
        // participant fields.
        sql.append("a.ftime endtime,a.fassignee trustee,a.fcreatedate createdate ");
        // Rows come from the comment table only, so no participant-versus-assignee check follows
        // on this path.
        sql.append("from t_wf_hicomment a ");
        sql.append(
            "inner join t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ? ");

        sql.append(
            "where a.fownerid = ? ");
        // Types accepted as delegated handling, spelled exactly as they are stored; only matching
        // comment rows appear.
        sql.append("and a.ftype in ('message','comment','coordinate','converted','event','sugesstion') ");
        //已办任务的执行动作为byHand
        sql.append("and a.fexecutiontype = 'byHand' ");
        // Delegation is recognized by a delegate id above zero on the comment row itself.
        sql.append(
            "and a.fdelegateid > 0 AND a.fendtype != 'mobile' and a.fprocesstype != ? ");


        // Order of values: language, owner id, excluded process type, then filterSql parameters.
        params.add(lang);
        params.add(Long.parseLong(uid));
        params.add(ModelType.NoCodeFlow.name());
        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }

        // As in the task-table variant, filterSql runs straight into the ORDER BY text, so it
        // needs its own trailing space.
        if (!WfUtils.isEmpty(orderBy)) {
            sql.append("order by ").append(orderBy);
        } else {
            sql.append("order by a.ftime desc");
        }

        DataSet ds = DB
            .queryDataSet(this.createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray());

        try {
            // Every row of the page is kept; the loop only rewrites display names.
            DynamicObjectCollection resultDynamicObjectCollection = ORM.create()
                .toPlainDynamicObjectCollection(ds, start, limit);
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();

            // Formatted names replace plain ones only with the display setting on, a non-empty
            // value, and a value other than the text "false".
            for (DynamicObject resultDynamicObject : resultDynamicObjectCollection) {

                if (resultDynamicObject != null && isDisplaySetting
                    && WfUtils.isNotEmpty(resultDynamicObject.getString("startnameformat"))) {
                    resultDynamicObject.set("startname", resultDynamicObject.getString("startnameformat"));
                }
                // 使用格式化后的人员名称
                if ((resultDynamicObject != null) && (isDisplaySetting) && (WfUtils
                    .isNotEmpty(resultDynamicObject.getString("usernameformatter"))) && (!"false"
                    .equals(resultDynamicObject.getString("usernameformatter")))) {
                    resultDynamicObject.set("trustee", resultDynamicObject.getString("usernameformatter"));
                }
                if ((resultDynamicObject != null) && (isDisplaySetting) && (WfUtils
                        .isNotEmpty(resultDynamicObject.getString("sendernameformat"))) && (!"false"
                        .equals(resultDynamicObject.getString("sendernameformat")))) {
                    resultDynamicObject.set("sendername", resultDynamicObject.getString("sendernameformat"));
                }
            }

            return resultDynamicObjectCollection;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 获取委托我办理的任务的数量
     * @param userId 用户id
     * @param filterSql filterSql
     * @param paramsList filterSql对应的参数
     * @return count
     */
    private int getDelegateHandledTasksDataCountBySingleRelationQuery(String userId,
        String filterSql,
        List<Object> paramsList) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // Counts comment rows directly; the language table is joined only when filterSql refers to
        // alias b.
        sql.append(" select count(1) count from t_wf_hicomment a");
        // 过滤条件涉及多语言表时才关联
        if (filterSql.contains("b.")) {
            // The language placeholder precedes every WHERE placeholder, so its value is added
            // first.
            sql.append(" inner join t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ? ");
            params.add(RequestContext.get().getLang().toString());
        }
        // Same types as the list query, and the user id is bound to the fownerid placeholder.
        sql.append(
            " where a.fownerid = ? and a.ftype in ('message','comment','coordinate','converted',"
                + "'event','sugesstion') ");
        sql.append(
            "and a.fexecutiontype = 'byHand' and a.fuserid > 0 and a.fdelegateid > 0 AND a.fendtype != 'mobile'  and a.fprocesstype != ? ");

        // Owner id and process type follow the optional language, matching the order of their
        // placeholders.
        params.add(Long.parseLong(userId));
        params.add(ModelType.NoCodeFlow.name());
        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        int count = 0;
        DataSet ds = DB.queryDataSet(this.createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray());

        try {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getInteger("count");
            }
        }finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    /**
     * 获取委托任务，此处查询代理人不等于当前用户的数据，并通过表t_wf_hicomment对任务数据进行状态校验。
     *
     * @param start 起始偏移量
     * @param limit 数据量
     * @param filterSql 过滤sql
     * @param paramsList filterSql包含的参数
     * @param orderBy 排序规则
     * @return 委托任务数据
     */
    private DynamicObjectCollection getDelegateTasksBySingleRelationQuery(int start, int limit,
        String filterSql, List<Object> paramsList, String orderBy) {
        String lang = RequestContext.get().getLang().toString();

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";

        String sourceNameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fsourcename",
                "sourcename", "sourcename");
        String entityNameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fentityname",
                "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fstartname",
                "startname", "startname");
        String subjectSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fcurrentsubject",
                "subject", "currentsubject");
        String nameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "factivityname",
                "name", "activityname");
        String senderNameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fsendername",
                "sendername", "sendername");

        StringBuilder sql = new StringBuilder();
        // DISTINCT with TOP start+limit, and the conversion below skips start rows for the page.
        sql.append("select distinct top ").append(start + limit).append(" ");
        sql.append("a.ftaskid id,a.fbillno billno,").append(sourceNameSQL).append(", ")
            .append(entityNameSQL).append(",");
        sql.append(startNameSQL).append(",").append(subjectSQL).append(",")
            .append("a.fhandlestate handlestate,");
        // delegateid is selected as well, so callers can see which delegation produced each row.
        sql.append(nameSQL).append(",").append(senderNameSQL).append(",")
            .append("a.fcreatedate createdate ")
            .append(", ").append("a.fdelegateid delegateid ");
        sql.append("from t_wf_hicomment a ");
        sql.append(
            "inner join t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ? ");
        // No owner condition is fixed here; which user's delegations are shown depends on
        // filterSql.
        sql.append(
            "where a.fdelegateid > 0 ");
        sql.append("and a.ftype in ('message','comment','coordinate','converted','event','sugesstion') ");
        // Execution types accepted on this path; forceReject is not among them, and the single
        // space admits blank execution types.
        sql.append("and a.fexecutiontype in ('byHand','byExpireAuto','skip','jump',"
            + "'enterBoundary','frozen','abandon','cancel','addSignBefore','compensation', ' ') ");
        sql.append("and a.fisdisplay = '1' and a.fendtype != 'mobile' ");

        List<Object> params = new ArrayList<>();
        // Language is the only fixed parameter, followed by filterSql's parameters.
        params.add(lang);
        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql).append(" ");
            params.addAll(paramsList);
        }
        if (WfUtils.isEmpty(orderBy)) {
            sql.append(" order by a.fcreatedate desc");
        } else {
            sql.append(" order by ").append(orderBy);
        }
        DataSet ds = DB
            .queryDataSet(this.createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray());
        try {
            // Rows are returned as paged, without the delete reason enrichment of the task-table
            // variant.
            DynamicObjectCollection preliminaryResults = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            return preliminaryResults;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 获取委托任务数量，查询T_WF_HICOMMENT数据。
     *
     * @param filterSql 过滤sql
     * @param paramsList filterSql包含的参数
     * @return 委托任务数量
     */
    private long getDelegateTasksDataCountBySingleRelationQuery(String filterSql,
        List<Object> paramsList) {
        StringBuilder sql = new StringBuilder();
        // Counts distinct comment ids, so every matching comment row counts once.
        sql.append("select count(distinct a.fid) count ");

        sql.append("from t_wf_hicomment a ");

        // Left join keeps comment rows without a row in the current language in the count.
        sql.append("left join t_wf_hicomment_l b on b.fid = a.fid and b.flocaleid = ? ");
        sql.append(
            "where a.fdelegateid > 0 ");
        sql.append("and a.ftype in ('message','comment','coordinate','converted','event','sugesstion') ");
        sql.append("and a.fexecutiontype in ('byHand','byExpireAuto','skip','jump',"
            + "'enterBoundary','frozen','abandon','cancel','addSignBefore','compensation', ' ') ");
        sql.append("and a.fisdisplay = '1' and a.fendtype != 'mobile' ");
        List<Object> params = new ArrayList<>();
        // The language binds the join's placeholder; filterSql's values follow it.
        params.add(RequestContext.get().getLang().toString());

        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql).append(" ");
            params.addAll(paramsList);
        }
        long count = 0;
        DataSet ds = DB.queryDataSet(this.createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray());
        try {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                count = iter.next().getLong("count");
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    /**
     * 获取无代码流程的已办列表数据
     * 
     * @param uid 用户id
     * @param billType 单据类型
     * @param entityNumber entityNumber
     * @param start 起始行
     * @param limit 获取的行数
     * @param filterSql filterSql
     * @param paramsList filterSql对应的参数
     * @param orderBy 排序
     * @param showType 在哪个端展示pc/mobile
     * @return 已办列表数据
     */
    @Override
    public DynamicObjectCollection getNoCodeFlowHandledTasksByAssigneeid(String uid, String billType,
        String entityNumber, int start, int limit, String filterSql, String showType,
        List<Object> paramsList, String orderBy) {
        String lang = RequestContext.get().getLang().toString();
        String endType = "";
        // Same inversion of showType into an excluded end type as in the API variant.
        if("mobile".equals(showType)){
            endType = "pc";
        }else if("pc".equals(showType)){
            endType = "mobile";
        }

        // flag true means no entity number condition and no entity number parameter.
        boolean flag = WfUtils.isEmpty(entityNumber);

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String masterTableHicommentAlias = "d";
        String multiLangTableHicommentAlias = "e";


        // All language columns read the no-code storage tables of history tasks through aliases a
        // and b.
        String noCodeHiTaskInstEntityNumber =
                EntityNumberConstant.getHiTaskInstEntityNumber(SeparateStorageType.NOCODE.getKey());
        String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL(noCodeHiTaskInstEntityNumber,
            masterTableAlias, multiLangTableAlias, "fsourcename", "sourcename", "sourcename");
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL(noCodeHiTaskInstEntityNumber,
            masterTableAlias, multiLangTableAlias, "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(noCodeHiTaskInstEntityNumber,
            masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(noCodeHiTaskInstEntityNumber,
            masterTableAlias, multiLangTableAlias, "FSUBJECT", "subject", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL(noCodeHiTaskInstEntityNumber,
                masterTableAlias, multiLangTableAlias, "FNAME", "activityName", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL(noCodeHiTaskInstEntityNumber,
            masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");
        String senderNameFormatSQL =  WfMultiLangUtils
            .getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat",
                "sendernameformat", "sendernameformat");
        String startNameFormatSQL =  WfMultiLangUtils
            .getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat",
                "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL(noCodeHiTaskInstEntityNumber, masterTableAlias,
            multiLangTableAlias, "fpresentassignee", "presentassignee", "presentassignee");

        //意见结果名称，取无代码分表对应的意见实体
        String resultNameSQL = WfMultiLangUtils
                .getGeneralLangSQL(EntityNumberConstant.getHiCommentEntityNumber(SeparateStorageType.NOCODE.getKey()), masterTableHicommentAlias,
                        multiLangTableHicommentAlias, "fresultname", "resultName", "resultname");

        // Reads the no-code storage tables for comments, tasks, split and language data. The loop
        // below overwrites procDefName, startUserImgUrl, nodeBusinessKey and nodeEntityNumber.
        // Placeholders follow the same order as the API variant, with the process type condition
        // always present.
        String sql = "SELECT top "+(start+limit)+" a.fid id,a.fbusinesskey businesskey,a.fstarterid startUserId," + startNameSQL
            + ",a.fbusinesskey startUserImgUrl,a.fhandlestate handlestate"
            + "," + sourceNameSQL + "," + entityNameSQL
            + ",a.fentitynumber entityNumber,a.fprocinstid procInstId,a.fprocdefid procDefId,a.fbusinesskey procDefName"
            + ",a.fcreatedate createDate," + senderNameSQL + "," + senderNameFormatSQL + "," + startNameFormatSQL + ",a.fbillno billno,a.fcategory category,d.fresultnumber resultNumber" + "," + resultNameSQL + "," + nameSQL +
            "," + subjectSQL + ",d.ftype d_type,d.FTIME ENDTIME, " + presentAssigneeSQL + ","
            + "a.ftaskdefkey activityId,a.fexecutionid executionId,'' nodeBusinessKey,'' nodeEntityNumber,a.fendtime "
            + " FROM " + TableNameConstant.getHiCommentTableName(SeparateStorageType.NOCODE.getKey()) + " d LEFT JOIN "
            + TableNameConstant.getHiCommentTableName(SeparateStorageType.NOCODE.getKey()) +"_l e on d.fid = e.fid and e.flocaleid = ? and d.FUSERID = ? and d.ftype != 'suggestion'"
            + " INNER JOIN " + TableNameConstant.getHiTaskInstTableName(SeparateStorageType.NOCODE.getKey()) + " a ON a.fid = d.FTASKID LEFT JOIN "
            + TableNameConstant.getHiTaskInstTableName(SeparateStorageType.NOCODE.getKey()) + "_A f ON a.fid = f.fid INNER JOIN "
            + TableNameConstant.getHiTaskInstTableName(SeparateStorageType.NOCODE.getKey()) + "_l b ON a.FID = b.FID AND b.FLOCALEID = ?"
            + " where d.FUSERID = ? and d.ftype != 'suggestion' and a.FEXECUTIONTYPE != ? and a.FISDISPLAY = '1'"
            + (WfUtils.isEmpty(endType) ? "" : " AND a.fendtype != ? ") + (WfUtils.isEmpty(billType) ? "" : " AND a.fbilltype = ? ") +
            (flag ? "" : "and a.fentitynumber=? ") +
            " and a.fprocesstype = ? " +
            (WfUtils.isNotEmpty(filterSql) ? " " + filterSql : " ") + " order by " +
            (WfUtils.isEmpty(orderBy) ? "" : orderBy + ",") + " d.FTIME desc";

        List<Object> params = new ArrayList<>();
        // Fixed values in placeholder order: language, user id, language, user id, and the
        // excluded execution type "byAuto".
        params.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid), "byAuto"));
        if (WfUtils.isNotEmpty(endType)) {
            params.add(endType);
        }
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        if (!flag) {
            params.add(entityNumber);
        }
        //流程类型为无代码
        params.add(ModelType.NoCodeFlow.name());
        // The process type has already been added, so filterSql's parameters come last, matching
        // the SQL text.
        params.addAll(paramsList);
        DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData", WfUtils.WFS, sql, params.toArray());
        try {
            // Skips start rows of the start+limit fetched and keeps at most limit.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds,start,limit);

            // Sets of process definition ids and starter ids allow one bulk lookup each instead of
            // one per row.
            Set<Long> procDefIds = new HashSet<>(ret.size());
            Set<Long> startUserIds = new HashSet<>(ret.size());
            List<Long> coordinateTaskIds = new ArrayList<>();

            for (DynamicObject dyObject : ret) {
                procDefIds.add(dyObject.getLong("procDefId"));
                startUserIds.add(dyObject.getLong("startUserId"));

                if ("coordinate".equals(dyObject.getString("d_type"))) {
                    coordinateTaskIds.add(dyObject.getLong("id"));
                }
            }

            // Names are looked up by process definition id and users by starter id as a string
            // key.
            Map<Long, String> procdefMap =
                ProcessAssistantUtil.getProcdefNameByProcdefId(procDefIds);
            Map<String, UserInfo> userInfoMap =
                ProcessAssistantUtil.queryUserInfos(startUserIds);

            // Stays empty when the page has no coordinate rows, so the loop below changes no
            // createdate.
            Map<String, DynamicObject> coordinateTaskInfos = new HashMap<>(coordinateTaskIds.size());
            if(CollectionUtils.isNotEmpty(coordinateTaskIds)){
                QFilter q1 = new QFilter("type","=","coordinate");
                QFilter q2 = new QFilter("taskid","in",coordinateTaskIds);
                QFilter q3 = new QFilter("userid","=",Long.valueOf(uid));
                // Coordinate participant records are read from the no-code storage's identity link
                // entity, for this user and the page's coordinate task ids.
                DynamicObjectCollection hiparticipants =
                    QueryServiceHelper.query(EntityNumberConstant.getHiIdentityLinkEntityNumber(SeparateStorageType.NOCODE.getKey()),
                            "id,taskid,createdate", new QFilter[] {q1, q2, q3});
                if(hiparticipants != null && hiparticipants.size() > 0){
                    for (DynamicObject hiparticipant : hiparticipants) {
                        coordinateTaskInfos.put(hiparticipant.getString("taskid"),hiparticipant);
                    }
                }
            }

            // Each row gets the coordinate join time, its display handle state, process definition
            // name and starter image, in that order.
            for (DynamicObject d : ret) {
                if(coordinateTaskInfos.get(d.getString("id")) != null){
                    d.set("createdate", coordinateTaskInfos.get(d.getString("id")).get("createdate"));
                }
                String d_type = d.getString("d_type");

                if ("coordinate".equals(d_type)) {
                    d.set("HANDLESTATE", "handled");
                }
                // 标识为强制驳回
                else if ("forceReject".equals(d_type)) {
                    d.set("HANDLESTATE", d_type);
                }

                // With a non-empty name map, a row whose definition id is missing from it gets
                // null as its process definition name.
                if (WfUtils.isNotEmptyForMap(procdefMap)) {
                    d.set("procDefName", procdefMap.get(d.getLong("procDefId")));
                }

                // The starter image is set only when users were found and the row has a starter
                // id; an unknown starter gets an empty string.
                Long startUserId = d.getLong("startUserId");
                if (WfUtils.isNotEmptyForMap(userInfoMap) && WfUtils.isNotEmpty(startUserId)) {
                    UserInfo userInfo = userInfoMap.get(startUserId.toString());
                    d.set("startUserImgUrl", (userInfo != null) ? userInfo.getImgUrl() : "");
                }
                // 任务节点保留节点信息，业务信息还原为流程实例的业务信息
                if("UserTask".equalsIgnoreCase(d.getString("category"))){
                    // For user task rows the node's own business key and entity number are kept in
                    // the node fields, then replaced by the process instance's values.
                    d.set("nodeBusinessKey", d.get("businessKey"));
                    d.set("nodeEntityNumber", d.get("entityNumber"));
                    // One process instance lookup per user task row; when the instance is not
                    // found, the row keeps the node's business key and entity number.
                    HistoricProcessInstanceEntity hisProcInstEntity = getHistoricProcessInstanceEntityManager()
                            .findById(d.getLong("procInstId"));
                    if (hisProcInstEntity != null){
                        d.set("businessKey", hisProcInstEntity.getBusinessKey());
                        d.set("entityNumber", hisProcInstEntity.getEntitynumber());
                    }
                }
            }
            return ret;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 根据查询参数获取已办列表数据
     * @param entityQueryParams 查询参数
     * @return dycol
     */
    @Override
    public DynamicObjectCollection getHandledTasks(EntityQueryParams entityQueryParams) {
        // The collector builds the whole query from the parameters; a null DataSet gives an empty
        // plain collection.
        DataSet ds = historicTaskInstanceCollector.getHandledTasks(entityQueryParams);
        try {
            if (ds == null) {
                return new DynamicObjectCollection(new DynamicObjectType("PlainObject"), null);
            }
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds);

            // Names are set only when the map is non-empty, so with process names switched off the
            // rows get no procdefname value from here.
            Map<Long, Object> procDefNameMap = buildProcDefNameMap(ret);

            if (WfUtils.isNotEmptyForMap(procDefNameMap)) {
                for (DynamicObject d : ret) {
                    Object procDefName = procDefNameMap.get(d.getLong("id"));
                    d.set("procdefname", procDefName == null ? "" : procDefName);
                }
            }

            return ret;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    @Override
    public Long getHandledTaskCount(EntityQueryParams entityQueryParams) {
        // The collector's count is widened to long before boxing.
        return (long) historicTaskInstanceCollector.getHandledTaskCount(entityQueryParams);
    }

    /**
     * 为一批任务查询流程定义名称
     * @param ret 待丰富数据的集合
     * @return 任务ID到流程定义名称的映射
     */
    private Map<Long, Object> buildProcDefNameMap(DynamicObjectCollection ret) {
        // 配置项校验
        if (ret == null || ret.isEmpty() || !WfConfigurationUtil.isMsgCenterShowProcName()) {
            // Empty map when there are no rows or the configuration hides process names, so
            // callers skip or blank the name.
            return new HashMap<>();
        }
        // 数据模型校验
        DynamicObjectType dynamicObjectType = ret.getDynamicObjectType();
        // Rows without an id property cannot be mapped to tasks, so an empty map is returned.
        if (dynamicObjectType == null || dynamicObjectType.getProperty("id") == null) {
            return new HashMap<>();
        }
        // 查询并构建结果
        List<Long> taskInstIds = new ArrayList<>(ret.size());
        for (DynamicObject d : ret) {
            taskInstIds.add(d.getLong("id"));
        }
        Map<Long, Long> taskInstProcDefMap = new HashMap<>();
        // Task to process definition ids are read from the wf_hitaskinst entity only; ids not
        // found there get no name.
        DynamicObjectCollection hitaskInsts = QueryServiceHelper.query("wf_hitaskinst", "id,processdefinitionid",
                new QFilter[] {new QFilter("id", "in", taskInstIds)});
        if (hitaskInsts != null) {
            for (DynamicObject hi : hitaskInsts) {
                taskInstProcDefMap.put(hi.getLong("id"), hi.getLong("processdefinitionid"));
            }
        }
        // Duplicate definition ids collapse in the set, so each name is loaded once; for example
        // tasks 1 and 2 on definition 50 trigger a single lookup.
        Set<Long> procDefIds = new HashSet<>(taskInstProcDefMap.values());
        Map<Long, Object> procDefNameMap = queryProcDefNameMap(procDefIds);
        Map<Long, Object> result = new HashMap<>();
        // Only tasks whose definition has a name are put in the result; for example tasks {1 to
        // 50, 3 to 60} with names only for 50 give {1 to that name}.
        for (Map.Entry<Long, Long> entry : taskInstProcDefMap.entrySet()) {
            Object name = procDefNameMap.get(entry.getValue());
            if (name != null) {
                result.put(entry.getKey(), name);
            }
        }
        return result;
    }

    private Map<Long, Object> queryProcDefNameMap(Collection<Long> procDefIds) {
        Map<Long, Object> procDefNameMap = new HashMap<>();
        if (procDefIds == null || procDefIds.isEmpty()) {
            return procDefNameMap;
        }
        ORM orm = ORM.create();
        // Multi-language loading makes the locale-string name available, from which the value for
        // the current language is taken.
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection procDefs = orm.query("wf_processdefinition", "id,name",
                new QFilter[] {new QFilter("id", "in", procDefIds)});
        if (procDefs != null) {
            for (DynamicObject procDef : procDefs) {
                procDefNameMap.put(procDef.getLong("id"), WfMultiLangUtils
                        .getValueFromLocalString(procDef.getLocaleString("name"), Lang.get().toString()));
            }
        }
        return procDefNameMap;
    }

    /**
     * 获取TA办理列表
     * @param entityQueryParams  动态查询参数
     * @return 查询列表
     */
    @Override
    public DynamicObjectCollection getTransferTasks(EntityQueryParams entityQueryParams) {
        // 查询字段
        String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();

        // 过滤条件
        QFilter[] qFilters = buildTransferQfilter(entityQueryParams);
        // 排序字段
        StringBuilder order = new StringBuilder();
        // Caller order is used when given, otherwise newest task ids first.
        String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
        if (WfUtils.isNotEmpty(orderby)) {
            order.append(orderby);
        } else {
            order.append("taskid desc");
        }

        // 重复数据过滤集合
        Set<Long> filterTaskIds = new HashSet<Long>();
        // 过滤id集合
        List<Long> filterIds = new ArrayList<>();

        // First pass reads every matching handle-log row by id descending and keeps the first row
        // per task, which is the highest log id of that task. Deduplication happens before paging,
        // so each page is filled when enough tasks exist.
        DataSet ds = ORM.create().queryDataSet("getTransferTasks_hist_dedup", "wf_taskhandlelog",
                "id,taskid", qFilters, "id desc");
        try {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Long taskId = row.getLong("taskid");
                // A task id already seen is skipped; for log rows 9, 7 and 4 where 9 and 4 share a
                // task, rows 9 and 7 are kept.
                if (!filterTaskIds.contains(taskId)) {
                    Long id = row.getLong("id");
                    filterIds.add(id);
                    filterTaskIds.add(taskId);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // A single value is put into an empty list so the IN filter below is never built from an
        // empty list.
        if(filterIds.isEmpty()){
            filterIds.add(0L);
        }
        QFilter idFilter = new QFilter("id", "in", filterIds);

        // Second pass reads only the kept log ids, with the caller's fields, order and paging.
        DataSet ds1 = ORM.create().queryDataSet("getTransferTasks_hist_page",
                "wf_taskhandlelog", queryFields, new QFilter[]{idFilter}, order.toString(),
                entityQueryParams.getStart(), entityQueryParams.getLimit());
        try {
            return ORM.create().toPlainDynamicObjectCollection(ds1);
        } finally {
            if (ds1 != null) {
                ds1.close();
            }
        }
    }

    /**
     * 获取TA办理列表Count
     * @param entityQueryParams  动态查询参数
     * @return count
     */
    @Override
    public Long getTransferTaskCount(EntityQueryParams entityQueryParams) {
        // 过滤条件
        QFilter[]  qFilters = buildTransferQfilter(entityQueryParams);

        // 重复数据过滤集合
        Set<Long>  filterTaskIds = new HashSet<Long>();

        // Counts distinct task ids in memory over all matching handle-log rows, the same rows the
        // list deduplicates.
        DataSet ds = ORM.create().queryDataSet("getTransferTaskCount_hist", "wf_taskhandlelog",
                "taskid", qFilters);
        try {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Long taskId = row.getLong("taskid");
                filterTaskIds.add(taskId);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return (long) filterTaskIds.size();
    }

    /**
     * 构建TA办理查询参数
     * @param entityQueryParams 查询参数
     * @return qFilters
     */
    private QFilter[] buildTransferQfilter(EntityQueryParams entityQueryParams) {
        // Fixed conditions, combined with and: owner is the user, type transfer, handled by hand,
        // not admin-forwarded, ended, not a no-code flow and not mobile-only. The caller's filters
        // are added after it.
        List<QFilter> qFilterList = new ArrayList<>();

        QFilter qFilter = (new QFilter("ownerid", "=", entityQueryParams.getUserId()))
                .and(new QFilter("type ", "=", "transfer"))
                .and(new QFilter("executiontype", "=", "byHand"))
                .and(new QFilter("isadminforward ", "=", "0"))
                .and(new QFilter("endtime", "is not null", null))
                .and(new QFilter("processtype ", "!=", ModelType.NoCodeFlow.name()))
                .and(new QFilter("endtype", "!=", "mobile"));
        qFilterList.add(qFilter);
        // 业务查询参数
        List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
        // Caller filters are optional; a null or empty list leaves only the fixed filter.
        if(params != null && params.size() > 0) {
            qFilterList.addAll(params);
        }
        return qFilterList.stream().toArray(QFilter[]::new);
    }

    /**
     * 获取委托我办理列表
     * @param entityQueryParams  动态查询参数
     * @return 查询列表
     */
    @Override
    public DynamicObjectCollection getDelegateTasks(EntityQueryParams entityQueryParams) {
        // 查询字段
        String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();

        // 过滤条件
        QFilter[] qFilters = null;
        // Filters are built when a user id is given, or when no user id is given but the caller's
        // filters mention delegateid; otherwise null is returned to the caller.
        if (WfUtils.isNotEmpty(entityQueryParams.getUserId()) || (WfUtils.isEmpty(entityQueryParams.getUserId()) &&
                isQueryDelegate(entityQueryParams.getMainEntityQueryParams().getQFilter()))) {
            qFilters = buildDelegateQfilter(entityQueryParams);
        }
        if (qFilters == null) {
            return null;
        }
        // 排序字段
        String mainOrderBy = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
        StringBuilder order = new StringBuilder();
        if (WfUtils.isNotEmpty(mainOrderBy)) {
            order.append(mainOrderBy);
        } else {
            // Without a caller order, the newest created comments come first.
            order.append("createdate desc");
        }

        // Reads the wf_hicomment entity with the caller's fields and paging applied by the query
        // itself.
        DataSet ds = ORM.create().queryDataSet("algoKey", "wf_hicomment", queryFields, qFilters,
                order.toString(),entityQueryParams.getStart(),entityQueryParams.getLimit());

        try {
            return ORM.create()
                    .toPlainDynamicObjectCollection(ds);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }
    /**
     * 获取委托我办理列表Count
     * @param entityQueryParams  动态查询参数
     * @return 数量
     */
    @Override
    public Long getDelegateTaskCount(EntityQueryParams entityQueryParams) {
        // 过滤条件
        QFilter[] qFilters = null;
        if (WfUtils.isNotEmpty(entityQueryParams.getUserId()) || (WfUtils.isEmpty(entityQueryParams.getUserId()) &&
                isQueryDelegate(entityQueryParams.getMainEntityQueryParams().getQFilter()))) {
            qFilters = buildDelegateQfilter(entityQueryParams);
        }
        // No user id and no delegateid filter means no count is run and 0 is returned.
        if (qFilters == null) {
            return 0L;
        }
        // Counts matching comment rows directly with the same filters the list uses.
        long count = ORM.create().count("algoKey-getdelegatehandled", "wf_hicomment",
                qFilters);
        return count;
    }

    /**
     * 构建委托我办理查询参数
     * @param entityQueryParams 查询参数
     * @return qFilters
     */
    private QFilter[] buildDelegateQfilter(EntityQueryParams entityQueryParams) {
        List<QFilter> qFilterList = new ArrayList<>();
        Long userId = entityQueryParams.getUserId();
        // Comment types treated as delegated handling, written exactly as stored, including
        // forceReject.
        List<Object> type = new ArrayList<>();
        type.add("message");
        type.add("comment");
        type.add("sugesstion");
        type.add("coordinate");
        type.add("converted");
        type.add("event");
        type.add("forceReject");

        List<QFilter> mainFilter = entityQueryParams.getMainEntityQueryParams().getQFilter();
        // With a user id, the rows are the user's own delegated comments handled by hand,
        // displayed and not mobile-only, plus the caller's filters.
        if (WfUtils.isNotEmpty(entityQueryParams.getUserId())) {
            QFilter qFilter = (new QFilter("ownerid", "=", userId))
                    .and(new QFilter("type", "in", type))
                    .and(new QFilter("executiontype", "=", "byHand"))
                    .and(new QFilter("delegateid", ">", 0))
                    .and(new QFilter("processtype ", "!=", ModelType.NoCodeFlow.name()))
                    .and(new QFilter("display", "=", "1"))
                    .and(new QFilter("endtype", "!=", "mobile"));
            qFilterList.add(qFilter);
            if (mainFilter != null && mainFilter.size() > 0){
                qFilterList.addAll(mainFilter);
            }
        } else {
            // Without a user id the accepted execution types are wider, and no owner condition is
            // set; the delegateid filter comes from the caller.
            List<Object> executionType = new ArrayList<>();
            executionType.add("byHand");
            executionType.add("byExpireAuto");
            executionType.add("skip");
            executionType.add("forceReject");
            executionType.add("jump");
            executionType.add("enterBoundary");
            executionType.add("frozen");
            executionType.add("abandon");
            executionType.add("cancel");
            executionType.add("addSignBefore");
            executionType.add("compensation");

            // Default filter for the case without a user id; placed right after the caller's first
            // filter.
            QFilter qFilter = new QFilter("type","in" ,type)
                    .and(new QFilter("executiontype","in",executionType) )
                    .and(new QFilter("display", "=", "1"))
                    .and(new QFilter("endtype", "!=", "mobile"));

            // 默认过滤条件插在第一个业务过滤条件之后
            for (int i=0;i < mainFilter.size();i++){
                // Caller filters keep their order, with the default inserted after the first; for
                // example [f1, f2] becomes [f1, default, f2], and an empty caller list yields no
                // filter at all.
                qFilterList.add(mainFilter.get(i));
                if (i==0){
                    qFilterList.add(qFilter);
                }
            }
        }
        return qFilterList.stream().toArray(QFilter[]::new);
    }

    /**
     * 判断是否查询委托界面数据
     * @param qFilters 过滤条件
     * @return 是否包含委托人id过滤条件
     */
    private boolean isQueryDelegate(List<QFilter> qFilters){
        // Each filter is split into its combined parts; a part counts when its own property or any
        // nested filter's property is exactly "delegateid".
        for (QFilter qFilter : qFilters) {
            QFilter[] q = qFilter.recombine();
            for (int i = 0; i < q.length; i++){
                // 校验外层
                if ((q[i].getProperty()).equals("delegateid")) {
                    return true;
                }
                // 校验内层嵌套条件
                List<QFilter.QFilterNest> nests = q[i].getNests(false);
                // Nested conditions are checked one level deep; the first match returns true at
                // once.
                if(nests!=null && nests.size() > 0){
                    for (QFilter.QFilterNest filter : nests) {
                        if (filter.getFilter().getProperty().equals("delegateid")) {
                            return true;
                        }
                    }
                }
            }
        }
        // No part of any filter refers to delegateid.
        return false;
    }

    /**
     * 查找最近一个父任务
     * @param procInstId   流程实例id
     * @param actId     节点标识
     * @return HistoricTaskInstanceEntity 历史实例
     */
    @Override
    public HistoricTaskInstanceEntity findRecentlyParentTaskByActId(Long procInstId, String actId) {
        // A null or empty process instance id or activity id returns null without querying.
        if (WfUtils.isEmpty(procInstId) || WfUtils.isEmpty(actId)) {
            return null;
        }
        EntityQueryBuilder<HistoricTaskInstanceEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("processInstanceId", "=", procInstId);
        queryBuilder.addFilter("taskDefinitionKey", "=", actId);
        // Only tasks of this fixed category count as candidate parents.
        queryBuilder.addFilter("category", "=", "YunzhijiaTask");
        // Parent task id 0 marks a top-level task, so subtasks are excluded.
        queryBuilder.addFilter("parentTaskId", "=", 0L);
        queryBuilder.addFilter("endTime", "is not null", null);
        // Limit 1 with end time descending picks the most recently ended matching task.
        queryBuilder.setLimit(1).orderBy(String.format("%s desc", "endTime"));
        // An empty result returns null; otherwise the first, latest-ended task is returned.
        List<HistoricTaskInstanceEntity> list = this.findByQueryBuilder(queryBuilder);
        if(WfUtils.isEmptyForCollection(list)){
            return null;
        }
        return this.findByQueryBuilder(queryBuilder).get(0);
    }


}
