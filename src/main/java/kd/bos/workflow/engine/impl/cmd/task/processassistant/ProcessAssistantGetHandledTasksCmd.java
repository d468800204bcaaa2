/*
 * Builds one page of the tasks the current user has already handled, as a list of display maps.
 * execute picks one of two SQL queries from two configuration switches: a join of history comments
 * with history task instances, or a query on the comment table and its localized table alone. Both
 * queries cap the result with TOP, add entity and time filters and an optional subject filter,
 * sort newest first, then slice out the page. Each row becomes a map, and initiator ids are
 * gathered along the way. After the loop, getUserImgUrl adds avatar and openId data, and
 * ProcessAssistantUtil.wrapBillName post-processes the bill names.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 工作待办区的“已处理”信息查询命令
 *
 */
public class ProcessAssistantGetHandledTasksCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = 7689957569521600593L;
    /**
     * 当前人id
     */
    private Long userId;
    /**
     * start起始位置
     */
    private Integer start;
    /**
     * limit每页条数
     */
    private Integer limit;

    /**
     * 时间筛选条件
     */
    private String timeFilter;
    /**
     * 主题筛选条件
     */
    private String starterOrSubjectFilter;
    /**
     * 单据类型筛选条件
     */
    private String entityFilter;
    /**
     * 开始日期
     */
    private String beginDate;
    /**
     * 截止日期
     */
    private String endDate;

    /**
     * These constants are used both as SQL column aliases passed to getGeneralLangSQL and as keys
     * read from the result rows and written into the returned maps, so changing one affects both.
     */
    private static final String BILLNAME = "billName";
    private static final String INITIATOR = "initiator";
    private static final String SUBJECT = "subject";
    private static final String PRESENTASSIGNEE = "presentassignee";
    private static final String CURRENTSUBJECT = "currentsubject";

    /**
     * Values are stored unchecked; start and limit are unboxed in arithmetic later, so a null for
     * either throws, and start is a 1-based row position (start 1 means the first row).
     */
    public ProcessAssistantGetHandledTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate) {
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.starterOrSubjectFilter = starterOrSubjectFilter;
        this.timeFilter = timeFilter;
        this.entityFilter = entityFilter;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        // The single-table query runs only when both switches are on; if either is off, the join
        // query below is used.
        if(WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getHandledTasksBySingleRelationQuery(commandContext);
        }
        // The language code fills every FLOCALEID placeholder, selecting the localized rows for
        // the current user's locale.
        String lang = RequestContext.get().getLang().toString();
        
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_hitaskinst";
        // Select fragments for localized columns: task columns come from master alias a and
        // localized alias b, while the current subject comes from comment tables d and e; each
        // fragment carries the alias later read from the row.
        String billNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fentityname", BILLNAME, "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FSTARTNAME", INITIATOR, "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FSUBJECT", SUBJECT, "subject");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fpresentassignee", PRESENTASSIGNEE, PRESENTASSIGNEE);
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", "d", "e", "fcurrentsubject", CURRENTSUBJECT, CURRENTSUBJECT);

        List<Map<String, Object>> handledTaskList = new ArrayList<>();
        // TOP keeps only as many rows as the requested page needs; with start 21 and limit 20, TOP
        // 40 is fetched and rows 21 to 40 are kept. Placeholders in text order are the e locale,
        // the e join user, the b locale, the where user, the excluded execution type and the
        // display flag, which is the order of params below.
        String sql = "SELECT top " + (start + limit - 1) + " a.FID taskId, a.fbilltype billtype," + billNameSQL + ",a.FBUSINESSKEY billId," + startNameSQL + ",a.FSTARTERID initiatorId,a.fhandlestate handlestate," + subjectSQL + "," + presentAssigneeSQL + "," + currentSubjectSQL + ",a.FPROCESSINGMOBILEPAGE processingMobilePage,a.fcategory category,a.fsource source,d.ftype type, d.FTIME endTime "
                + "FROM t_wf_hicomment d "
                + "LEFT JOIN t_wf_hicomment_l e on d.fid = e.fid and e.FLOCALEID = ? and d.FUSERID =? and d.ftype != 'suggestion' "
                + "INNER JOIN t_wf_hitaskinst a ON a.fid = d.FTASKID "
                + "INNER JOIN t_wf_hitaskinst_l b ON a.FID = b.FID AND b.FLOCALEID = ? "
                + "where d.FUSERID =? and d.ftype != 'suggestion' and a.FEXECUTIONTYPE != ? and a.FISDISPLAY = ? AND a.fendtype != 'pc'";
        // Both filters are appended before the subject clause and ORDER BY, so their text stays in
        // the WHERE part.
        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, entityFilter);

        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, timeFilter, beginDate, endDate);

        Object[] params;
        // The text is wrapped in % for a contains match on either the task subject or the
        // comment's current subject; "abc" becomes "%abc%", and both LIKE values are appended
        // after the six base parameters.
        if (WfUtils.isNotEmpty(this.starterOrSubjectFilter)) {
            sql += " and ( b.fsubject like ?" + " or e.fcurrentsubject like ?)";
            params = new Object[]{lang, userId, lang, userId, "byAuto", "1", "%" + this.starterOrSubjectFilter + "%", "%" + this.starterOrSubjectFilter + "%"};
        } else {
            params = new Object[]{lang, userId, lang, userId, "byAuto", "1"};
        }

        // Sorting by comment time descending lists the newest actions first, and the TOP bound and
        // page offset depend on this order.
        sql += " order by d.FTIME desc ";

        try (DataSet ds = DB.queryDataSet("ProcessAssistant.wf_hitask.queryGridData", DBRoute.workflow, sql, params)) {
            // Skips start-1 rows and keeps at most limit; with start 21 and limit 20, rows at
            // offsets 20 to 39 are kept.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
            Iterator<DynamicObject> iter = ret.iterator();
            Set<Long> user = new HashSet<>();
            while (iter.hasNext()) {
                DynamicObject row = iter.next();
                Map<String, Object> handledTask = new HashMap<>(ret.size());
                handledTask.put("taskId", row.get("taskId"));
                handledTask.put(BILLNAME, row.get(BILLNAME));
                handledTask.put("billId", row.get("billId"));
                handledTask.put(INITIATOR, row.get(INITIATOR));
                // The cast requires the initiatorId column to come back as a Long.
                Long initiatorId = (Long) row.get(INITIATOR + "Id");
                handledTask.put(INITIATOR + "Id", initiatorId);
                // Only non-empty initiator ids are collected, so the user lookup gets one entry
                // per distinct initiator.
                if(WfUtils.isNotEmpty(initiatorId)) {
                    user.add(initiatorId);
                }
                handledTask.put("endTime", row.get("endTime"));
                // A non-blank current subject from the comment replaces the task's own subject.
                if(StringUtils.isNotBlank(row.get(CURRENTSUBJECT))) {
                	handledTask.put(SUBJECT, row.get(CURRENTSUBJECT));
                }else {
                	handledTask.put(SUBJECT, row.get(SUBJECT));
                }
                handledTask.put("formId", row.get("processingMobilePage"));
                // The default status text comes from the handle state; the comment types below
                // replace it for coordinate, forceReject and cancel.
                handledTask.put("text", TaskHelper.getHandledStatusDesc(row.getString("handlestate")));
                handledTask.put("activityname", row.get(PRESENTASSIGNEE));
                String type = row.getString("type");
                if ("coordinate".equals(type)) {
                    handledTask.put("text", ResManager.loadKDString("已处理", "ProcessAssistantGetHandledTasksCmd_1", "bos-wf-engine", new Object[0]));
                } else if("forceReject".equals(type)) {
                    handledTask.put("text", ResManager.loadKDString("已强制驳回", "ProcessAssistantGetHandledTasksCmd_2", "bos-wf-engine", new Object[0]));
                } else if("cancel".equals(type)) {
                    handledTask.put("text", ResManager.loadKDString("已取消", "ProcessAssistantGetHandledTasksCmd_3", "bos-wf-engine", new Object[0]));
                }
                handledTask.put("category", row.getString("category"));
                // The task's source decides whether the row is flagged as a business task.
                handledTask.put("isBizTask",TaskUtils.isBizTask(row.getString("source")));
                handledTask.put("billType", row.getString("billtype"));
                handledTaskList.add(handledTask);
            }
            // A single batch lookup after the loop covers every initiator on the page, rather than
            // one lookup per row.
            getUserImgUrl(handledTaskList, user);
            // Post-processes bill names in the handled mode once all rows are built.
            ProcessAssistantUtil.wrapBillName(handledTaskList, "handled");
        }
        return handledTaskList;
    }
    
    /**
	 * 单表查询已处理
	 */
    private List<Map<String, Object>> getHandledTasksBySingleRelationQuery(CommandContext commandContext) {
        // Same paging, filters and mapping as the join path, but every column comes from
        // t_wf_hicomment and its localized table.
        String lang = RequestContext.get().getLang().toString();
        
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        // Every fragment is built from the wf_hicomment entity; subject and currentsubject both
        // read fcurrentsubject, so the SUBJECT key ends up holding the comment's current subject.
        String billNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fentityname", BILLNAME, "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "FSTARTNAME", INITIATOR, "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fcurrentsubject", SUBJECT, "currentsubject");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fpresentassignee", PRESENTASSIGNEE, PRESENTASSIGNEE);
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias, "fcurrentsubject", CURRENTSUBJECT, CURRENTSUBJECT);

        List<Map<String, Object>> handledTaskList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Comment types and execution types are restricted by inline lists, so only the locale,
        // the user and the display flag are placeholders, in that order, matching params below.
        String sql = sb.append("SELECT top ").append(start + limit - 1).append(" a.ftaskid taskId,a.FBUSINESSKEY billId,a.FSTARTERID initiatorId,a.fhandlestate handlestate,")
        		.append("a.FPROCESSINGMOBILEPAGE processingMobilePage,a.ftype type,a.FTIME endTime,a.fcategory category,a.fsource source,")
        		.append("a.fbilltype billtype").append(",").append(billNameSQL).append(",").append(startNameSQL).append(",").append(subjectSQL).append(",")
        		.append(presentAssigneeSQL).append(",").append(currentSubjectSQL).append(" FROM t_wf_hicomment a")
                .append(" LEFT JOIN t_wf_hicomment_l b on a.fid = b.fid and b.FLOCALEID = ?").append(" where a.FUSERID =? ")
                .append("and a.ftype in ('message','comment','coordinate', 'converted', 'event', 'cancel') ")
                .append("and a.fexecutiontype in ('byHand','byExpireAuto','skip','jump','enterBoundary','frozen','abandon','cancel','addSignBefore','compensation', ' ') ")
                .append("and a.FISDISPLAY = ? AND a.fendtype != 'pc'").toString();
        
        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, entityFilter);
        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, timeFilter, beginDate, endDate);
        Object[] params;
        if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
            // Only the current subject is matched here, so one LIKE value follows the three base
            // parameters.
            sql += " and (b.fcurrentsubject like ?" + ")";
            params = new Object[]{lang, userId, "1", "%" + this.starterOrSubjectFilter + "%"};
        } else {
            params = new Object[]{lang, userId,  "1"};
        }
        sql += " order by a.FTIME desc ";
        
        try (DataSet ds = DB.queryDataSet("ProcessAssistant.wf_hitask.queryGridData", DBRoute.workflow, sql, params)) {
            // Same paging as the join path: TOP start+limit-1 rows, then skip start-1 and keep
            // limit.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
            Iterator<DynamicObject> iter = ret.iterator();
            Set<Long> user = new HashSet<>();
            while (iter.hasNext()) {
                DynamicObject row = iter.next();
                Map<String, Object> handledTask = new HashMap<>();
                handledTask.put("taskId", row.get("taskId"));
                handledTask.put(BILLNAME, row.get(BILLNAME));
                handledTask.put("billId", row.get("billId"));
                handledTask.put(INITIATOR, row.get(INITIATOR));
                Long initiatorId = (Long) row.get(INITIATOR + "Id");
                if(WfUtils.isNotEmpty(initiatorId)) {
                    user.add(initiatorId);
                }
                handledTask.put(INITIATOR + "Id", initiatorId);
                handledTask.put("endTime", row.get("endTime"));
                handledTask.put(SUBJECT, row.get(SUBJECT));
                handledTask.put("formId", row.get("processingMobilePage"));
                handledTask.put("text", TaskHelper.getHandledStatusDesc(row.getString("handlestate")));
                handledTask.put("activityname", row.get(PRESENTASSIGNEE));
                String type = row.getString("type");
                // Only coordinate overrides the status text in this path; other comment types keep
                // the handle-state text.
                if ("coordinate".equals(type)) {
                    handledTask.put("text", ResManager.loadKDString("已处理", "ProcessAssistantGetHandledTasksCmd_1", "bos-wf-engine", new Object[0]));
                }
                handledTask.put("category", row.getString("category"));
                handledTask.put("isBizTask",TaskUtils.isBizTask(row.getString("source")));
                handledTask.put("billType", row.getString("billtype"));
                handledTaskList.add(handledTask);
            }
            getUserImgUrl(handledTaskList, user);
            ProcessAssistantUtil.wrapBillName(handledTaskList, "handled");
        }
        return handledTaskList;
    }

    /**
     * Adds userImgUrl and openId to each map, using "" when the lookup returned nothing, the task
     * has no initiator, or the initiator is missing from the result.
     */
    private void getUserImgUrl(List<Map<String, Object>> handledTaskList, Set<Long> user) {
        // The returned map is keyed by the user id as a string, which is why the Long id is
        // converted with toString before each lookup.
        Map<String, Map<String, Object>> userInfoMap = ProcessAssistantUtil.queryUserInfo(user, null);
        for (Map<String, Object> objectMap : handledTaskList) {
            Long initiatorId = (Long) objectMap.get(INITIATOR + "Id");
            if(WfUtils.isNotEmptyForMap(userInfoMap) && WfUtils.isNotEmpty(initiatorId)) {
                Map<String, Object> userInfo = userInfoMap.get(initiatorId.toString());
                objectMap.put("userImgUrl", userInfo != null ? userInfo.get("imgUrl") : "");
                objectMap.put("openId", userInfo != null ? userInfo.get("openId") : "");
            } else {
                objectMap.put("userImgUrl", "");
                objectMap.put("openId", "");
            }
        }
    }
}
