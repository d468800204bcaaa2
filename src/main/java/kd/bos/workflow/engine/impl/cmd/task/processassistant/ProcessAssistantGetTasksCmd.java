/*
 * Builds the paged list of open tasks that one user has to act on, as maps for a process-assistant
 * view. `execute` composes one SQL query over `t_wf_task` and `t_wf_participant` and their
 * localized tables. It adds entity, time, priority and keyword conditions through
 * `ProcessAssistantUtil`, sorts by priority and creation date, and cuts out one page. A second
 * query loads the user's task marks, which are merged into each task's priority field. Each row
 * then gets a localized state label from `stateMap` and a composed bill title, initiator details
 * are filled in from `queryUserInfo`, and `wrapBillName` makes a final pass over the list.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.task.TaskUtils;

//待处理
/**
 * 
 * 功能描述: 获取待处理任务
 * 
 *
 */
public class ProcessAssistantGetTasksCmd implements Command<List<Map<String, Object>>>, Serializable {
    private static final long serialVersionUID = 5073134357679291310L;

    private Long userId;
    /**
     * One-based position of the first task to return; `start` and `limit` are unboxed in
     * `execute`, so both must be non-null.
     */
    private Integer start;
    private Integer limit;
    private String timeFilter;
    private String starterOrSubjectFilter;
    private String entityFilter;
    /**
     * When true, tasks of category `UserTask` are also excluded from the query.
     */
    private boolean withoutUserTask;
    private String beginDate;
    private String endDate;
    /**
     * Set only by the ten-argument constructor; the nine-argument one leaves it null before it is
     * handed to `sqlAddPriorityFilter`.
     */
    private String priorityFilter;

    /**
     * Maps a handle-state code to its localized display label; it is filled in the constructors
     * and only read in `execute` to produce the `text` entry.
     */
    private Map<String, String> stateMap = new HashMap<String, String>();
    /**
     * These constants are both SQL column aliases and keys of the result maps, so a change must
     * keep the query and the `row.get` calls in step.
     */
    private static final String BILLNAME = "billName";
    private static final String INITIATOR = "initiator";
    private static final String SUBJECT = "subject";
    private static final String CURRENTSUBJECT = "currentsubject";
    private static final String TYPE = "type";
    protected Log logger = LogFactory.getLog(this.getClass());

    /**
     * Same as the ten-argument constructor except that no priority filter is set.
     */
    public ProcessAssistantGetTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter,
                                       String timeFilter, String entityFilter, boolean withoutUserTask, String beginDate, String endDate) {
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.starterOrSubjectFilter = starterOrSubjectFilter;
        this.timeFilter = timeFilter;
        this.entityFilter = entityFilter;
        this.withoutUserTask = withoutUserTask;
        this.beginDate = beginDate;
        this.endDate = endDate;
        stateMap.put("dismissed",
                ResManager.loadKDString("被驳回", "ProcessAssistantGetTasksCmd_1", "bos-wf-engine"));
        stateMap.put("willApproval",
                ResManager.loadKDString("待审批", "ProcessAssistantGetTasksCmd_2", "bos-wf-engine"));
        stateMap.put("freeze",
                ResManager.loadKDString("已冻结", "ProcessAssistantGetTasksCmd_3", "bos-wf-engine"));
        stateMap.put("willHandled",
                ResManager.loadKDString("待处理", "ProcessAssistantGetTasksCmd_4", "bos-wf-engine"));
        stateMap.put("manualSuspended",
                ResManager.loadKDString("已挂起", "ProcessAssistantGetTasksCmd_6", "bos-wf-engine"));
        stateMap.put("willCoordinate",
                ResManager.loadKDString("待协办", "ProcessAssistantGetTasksCmd_7", "bos-wf-engine"));
    }

    public ProcessAssistantGetTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter,
                                       String timeFilter, String entityFilter, boolean withoutUserTask, String beginDate, String endDate, String priorityFilter) {
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.starterOrSubjectFilter = starterOrSubjectFilter;
        this.timeFilter = timeFilter;
        this.entityFilter = entityFilter;
        this.withoutUserTask = withoutUserTask;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.priorityFilter = priorityFilter;
        stateMap.put("dismissed",
                ResManager.loadKDString("被驳回", "ProcessAssistantGetTasksCmd_1", "bos-wf-engine"));
        stateMap.put("willApproval",
                ResManager.loadKDString("待审批", "ProcessAssistantGetTasksCmd_2", "bos-wf-engine"));
        stateMap.put("freeze",
                ResManager.loadKDString("已冻结", "ProcessAssistantGetTasksCmd_3", "bos-wf-engine"));
        stateMap.put("willHandled",
                ResManager.loadKDString("待处理", "ProcessAssistantGetTasksCmd_4", "bos-wf-engine"));
        stateMap.put("manualSuspended",
                ResManager.loadKDString("已挂起", "ProcessAssistantGetTasksCmd_6", "bos-wf-engine"));
        stateMap.put("willCoordinate",
                ResManager.loadKDString("待协办", "ProcessAssistantGetTasksCmd_7", "bos-wf-engine"));
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        // The request language is bound to both localized-table joins and also decides whether the
        // bill title is built with spaces.
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_task";
        // The select fragments below are read back through the aliases `billName`, `initiator`,
        // `subject`, `name` and `currentsubject`, so those arguments must match the later
        // `row.get` calls.
        String billNameSQL =
                WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fentityName",
                        BILLNAME, "entityname");
        String startNameSQL =
                WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FSTARTNAME",
                        INITIATOR, "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                "fsubject", SUBJECT, SUBJECT);
        String nameSQL =
                WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fname", "name",
                        "name");
        // Participant text uses aliases `c` and `d`, which match the participant join and its
        // localized join in the query.
        String currentSubjectSQL =
                WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fcurrentsubject", CURRENTSUBJECT,
                        CURRENTSUBJECT);
        List<Map<String, Object>> taskList = new ArrayList<>();
        // `TOP` fetches every row up to the end of the requested page, and the page is cut out
        // later. For example, `start` 11 and `limit` 10 fetch 20 rows, skip 10 and keep rows 11 to
        // 20.
        String sql =
                "select DISTINCT top " + (start + limit - 1) + " "
                        + "a.fid taskId, a.fbilltype billtype," + billNameSQL + "," + startNameSQL
                        + ",a.FSTARTERID initiatorId," + subjectSQL + "," + currentSubjectSQL
                        + ",a.FBUSINESSKEY billId,a.FHANDLESTATE state,a.FSUSPENSIONSTATE suspensionstate,a.FPROCESSINGMOBILEPAGE processingMobilePage,"
                        + nameSQL
                        + ",c.ftype type,c.FPRIORITY priority,c.FCREATEDATE createDate,a.fcategory category, a.fsource "
                        + "source from t_wf_task a "
                        + "left JOIN t_wf_task_l b "
                        + "on a.fid=b.fid AND b.FLOCALEID = ? "
                        + "INNER JOIN t_wf_participant c "
                        + "on a.fid=c.ftaskid "
                        + "LEFT JOIN t_wf_participant_l d on c.fid = d.fid and d.FLOCALEID = ?"
                        + "where c.ftaskid>0 and c.fuserid = ? and c.fcompositetaskid = 0"
                        + " and a.FISDISPLAY = ? and c.FISDISPLAY = '1'" + " AND a.fendtype != 'pc' " + " AND a.FCATEGORY"
                        + " != 'NotifyTask'" + (withoutUserTask ? "AND a.FCATEGORY != 'UserTask' " : "");
        // Each helper returns the SQL with its condition appended, so the order of these calls
        // fixes the order of the conditions in the `WHERE` clause.
        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, entityFilter);
        logger.debug(
                "ProcessAssistantGetTasksCmd before " + "timeFilter: " + timeFilter + "beginDate: " + beginDate
                        + " endData:" + endDate);
        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, timeFilter, beginDate, endDate);
        logger.debug("ProcessAssistantGetTasksCmd after " + "beginDate: " + beginDate + " endData:" + endDate);
        sql = ProcessAssistantUtil.sqlAddPriorityFilter(sql, priorityFilter);
        Object[] params;
        // The keyword matches anywhere in either the task subject or the participant's current
        // subject. Its two placeholders come after all the filters, which is why their values sit
        // last in `params`.
        if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
            sql += " and ( b.fsubject like ? or d.fcurrentsubject like ?)";
            params = new Object[] {lang, lang, userId, "1", "%" + starterOrSubjectFilter + "%",
                    "%" + starterOrSubjectFilter + "%"};
        } else {
            // The values fill the two locale placeholders, the user id and `a.FISDISPLAY`, in the
            // order they appear in the SQL.
            params = new Object[] {lang, lang, userId, "1"};
        }
        // A fixed ordering of highest priority first, then newest, is what makes the `TOP` cut and
        // the later offset yield consistent pages.
        sql = sql + " order by c.FPRIORITY desc, c.FcreateDate desc ";
        try (DataSet ds = DB.queryDataSet(ProcessAssistantGetTasksCmd.class.getSimpleName(), DBRoute.workflow, sql,
                params)) {
            // Converts only the rows of the requested page, using a zero-based offset of `start -
            // 1` and at most `limit` rows.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
            StringBuilder markSql = new StringBuilder();
            // Loads every mark the user has attached to any task, except rules of type `folder`,
            // whether or not that task is on this page.
            markSql.append(
                    "select a.ftaskid taskid, b.fvalue value, b.fnumber name from t_wf_taskmark b inner join t_wf_rtrelation a on b.fid = a.fmarkid ")
                    .append("where a.fuserid = ? and a.fruletype != 'folder';");
            // `markMap` collects each task's distinct mark values and is the one used below to
            // build priority. `markMapNew` keeps mark numbers in the order they are read.
            Map<Long, Set<String>> markMap = new HashMap<>();
            Map<Long, Set<String>> markMapNew = new HashMap<>();
            try (DataSet markDs = DB.queryDataSet("ProcessAssistantGetTasksCmd.wf_taskmark.queryGridData",
                    DBRoute.workflow, markSql.toString(), new Object[] {userId})) {
                Iterator<Row> iter = markDs.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Long taskid = row.getLong("taskid");
                    String value = row.getString("value");
                    String name = row.getString("name");
                    if (WfUtils.isNotEmpty(value)) {
                        if (markMap.containsKey(taskid)) {
                            Set<String> values = markMap.get(taskid);
                            values.add(value);
                        } else {
                            Set<String> values = new HashSet<>();
                            values.add(value);
                            markMap.put(taskid, values);
                        }
                    }
                    if (WfUtils.isNotEmpty(name)) {
                        if (markMapNew.containsKey(taskid)) {
                            Set<String> values = markMapNew.get(taskid);
                            values.add(name);
                        } else {
                            Set<String> values = new LinkedHashSet<>();
                            values.add(name);
                            markMapNew.put(taskid, values);
                        }
                    }
                }
            } catch (Exception e1) {
                logger.error(e1.getMessage(), e1);
            }
            Iterator<DynamicObject> iter = ret.iterator();
            String initiatorName = null;
            Set<Long> user = new HashSet<>();
            Map<Long, String> userInfoMap = new HashMap<>();
            while (iter.hasNext()) {
                DynamicObject row = iter.next();
                Map<String, Object> task = new HashMap<>(14);
                // Initiator ids are gathered for one batch user lookup after the loop; for a
                // repeated id, the name from the last row wins.
                Long initiatorId = (Long)row.get("initiatorId");
                initiatorName = row.getString(INITIATOR);
                if (WfUtils.isNotEmpty(initiatorId)) {
                    user.add(initiatorId);
                    userInfoMap.put(initiatorId, initiatorName);
                }
                Long taskId = row.getLong("taskId");
                task.put("taskId", taskId);
                // The mark values lose `100` and `60` and gain the row priority, then they are
                // joined with commas; marks {`100`, `x`} with priority 50 give `x,50` or `50,x`,
                // since a `HashSet` has no fixed order. The set is changed in place, so a task id
                // met again still holds the priority added earlier unless it was `100` or `60`.
                if (markMap.get(taskId) != null) {
                    Set<String> set = markMap.get(taskId);
                    set.remove("100");
                    set.remove("60");
                    set.add(String.valueOf(row.get("priority")));
                    Iterator it = set.iterator();
                    StringBuilder str = new StringBuilder();
                    while (it.hasNext()) {
                        str.append(String.valueOf(it.next())).append(",");
                    }
                    String value = str.toString();
                    value = value.length() != 0 ? value.substring(0, value.length() - 1) : "";
                    task.put("priority", value);
                } else {
                    // Without marks the raw priority value is stored, so the type of the
                    // `priority` entry depends on which branch ran.
                    task.put("priority", row.get("priority"));
                }
                String starter = ResManager.loadKDString("发起的", "ProcessAssistantGetTasksCmd_5", "bos-wf-engine");
                // The title is initiator name, the localized "started" phrase and the entity name,
                // with spaces between the parts only for English.
                String billName = row.get(INITIATOR) + starter + row.getString(BILLNAME);
                if (lang.equals(Lang.en_US.toString())) {
                    billName = row.get(INITIATOR) + " " + starter + " " + row.getString(BILLNAME);
                }
                task.put(BILLNAME, billName);
                task.put("billId", row.get("billId"));
                task.put(INITIATOR, initiatorName);
                task.put("initiatorId", initiatorId);
                // The participant's current subject takes precedence over the task subject
                // whenever it is not blank.
                if (StringUtils.isNotBlank(row.get(CURRENTSUBJECT))) {
                    task.put(SUBJECT, row.get(CURRENTSUBJECT));
                } else {
                    task.put(SUBJECT, row.get(SUBJECT));
                }
                task.put("formId", row.get("processingMobilePage"));
                task.put(TYPE, row.get(TYPE));
                task.put("createDate", row.get("createDate"));
                String state = row.getString("state");
                String suspensionstate = row.getString("suspensionstate");
                // A suspended task is labelled as manually suspended whatever its handle state. A
                // pending approval whose participant type is `coordinate` becomes
                // `willCoordinate`, and any state missing from `stateMap` gets empty text.
                if (ManagementConstants.SUSPENDED.getStateCode().equals(suspensionstate)) {
                    state = "manualSuspended";
                }
                boolean isWillApproval = Objects.equals("willApproval", state);
                if (isWillApproval && "coordinate".equals(row.getString(TYPE))) {
                    state = "willCoordinate";
                }
                if (WfUtils.isNotEmpty(state) && WfUtils.isNotEmpty(stateMap.get(state))) {
                    task.put("text", stateMap.get(state));
                } else {
                    task.put("text", "");
                }
                task.put("name", row.get("name"));
                task.put("category", row.get("category"));
                // Whether the task is a business task is decided from the `source` column alone.
                task.put("isBizTask", TaskUtils.isBizTask(row.getString("source")));
                task.put("billType", row.getString("billtype"));
                task.put("entityName", row.getString(BILLNAME));
                taskList.add(task);
            }
            // The result is keyed by the initiator id as a string, which is why the lookup below
            // calls `toString` on the id.
            Map<String, Map<String, Object>> userInfoMaps = ProcessAssistantUtil.queryUserInfo(user, userInfoMap);
            for (Map<String, Object> objectMap : taskList) {
                Long initiatorId = (Long)objectMap.get("initiatorId");
                // Found user details replace the initiator name read from the row. With no lookup
                // result at all, or no initiator id, only the image URL and `openId` are blanked,
                // and the row's initiator name stays.
                if (WfUtils.isNotEmptyForMap(userInfoMaps) && WfUtils.isNotEmpty(initiatorId)) {
                    Map<String, Object> userInfo = userInfoMaps.get(initiatorId.toString());
                    objectMap.put("userImgUrl", userInfo != null ? userInfo.get("imgUrl") : "");
                    objectMap.put("openId", userInfo != null ? userInfo.get("openId") : "");
                    objectMap.put(INITIATOR, userInfo != null ? userInfo.get("name").toString() : "");
                } else {
                    objectMap.put("userImgUrl", "");
                    objectMap.put("openId", "");
                }
            }
            ProcessAssistantUtil.wrapBillName(taskList, "toHandle");
        }
        // The page's `DataSet` has been closed by the try block by this point, and the list is
        // empty when no task matches.
        return taskList;
    }

}
