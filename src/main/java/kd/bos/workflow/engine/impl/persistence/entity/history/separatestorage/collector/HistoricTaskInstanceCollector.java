/*
 * Builds a user's handled-task list and its counts from every separate storage of the task
 * history, one selector per storage key. The legacy methods write SQL that joins a storage's task,
 * text and comment tables. getHandledTasks and getHandledTaskCount instead query each storage's
 * comment entity through the task centre's query parameters. Each storage returns its first start
 * + limit rows tagged with its key. serialCollect joins them, and with more than one storage they
 * are sorted again before the requested page is cut. Counts use the same filters as the lists, so
 * a filter change must be made in both paths.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.collector;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.MainEntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.AbstractCollector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.ISelector;

/**
 * Gathers a user's handled tasks from every storage of the task history: the tasks the user left
 * a comment on, newest handling first.
 */
public class HistoricTaskInstanceCollector extends AbstractCollector {

    /**
     * Column list of the legacy query: a is the task row, d the user's comment row and b the
     * task's text row in the request language, aliased to the names the task centre reads; endtime
     * comes from the comment's time, not from the task.
     */
    private static final String FIELDS = "a.fid id, a.fbusinesskey businesskey, a.fentitynumber entitynumber,"
        + " a.fbilltype billtype, a.fbillno billno, a.fcategory category, a.fprocessingpage processingpage,"
        + " a.fprocessingmobilepage processingmobilepage, a.fprocinstid processinstanceid,"
        + " a.fprocdefid processdefinitionid, a.fstarterid starterid, a.fcreatedate createdate,"
        + " d.ftime endtime, a.fhandlestate handlestate, d.ftype d_type, b.fname name, b.fsubject subject,"
        + " b.fsubject currentsubject, b.fentityname entityname, b.fstartname startname, b.fsendername sendername,"
        + " b.fstartnameformat startnameformat, b.fsendernameformat sendernameformat,"
        // procdefname and url are filled in per row by the task centre; the business key holds their place
        + " a.fbusinesskey procdefname, a.fbusinesskey url";

    @Override
    protected String getOriginalEntityNumber() {
        return EntityNumberConstant.HITASKINST;
    }

    public DataSet getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit,
        String filterSql, String showType, List<Object> paramsList, String orderBy) {
        // No folder here: folderId stays null, so appendFromWhere adds no relation join.
        return handled(uid, null, billType, entityNumber, start, limit, filterSql, paramsList, orderBy);
    }

    public DataSet getHandledTasksByAssigneeidAndSingleRelationQuery(String uid, String billType, String entityNumber,
        int start, int limit, String filterSql, String showType, List<Object> paramsList, String orderBy) {
        return handled(uid, null, billType, entityNumber, start, limit, filterSql, paramsList, orderBy);
    }

    public DataSet getHandledTasksUnionCountByAssigneeid(String uid, String billType, String entityNumber,
        String filterSql, List<Object> paramsList) {
        // Counts with the same joins and conditions as the list call, without paging.
        return handledCount(uid, null, billType, entityNumber, filterSql, paramsList);
    }

    public DataSet getHandledTasksUnionCountByAssigneeidAndSingleRelationQuery(String uid, String billType,
        String entityNumber, String filterSql, List<Object> paramsList) {
        return handledCount(uid, null, billType, entityNumber, filterSql, paramsList);
    }

    public DataSet getHandledTaskByFolderId(long folderId, int start, int limit, String filterSql,
        List<Object> paramsList, String orderBy) {
        // Folder lists always run for the signed-in user and join the folder's relation rows; bill
        // type and entity number take no part.
        return handled(currentUser(), folderId, null, null, start, limit, filterSql, paramsList, orderBy);
    }

    public DataSet getHandledTaskByFolderIdAndSingleRelationQuery(Long folderId, int start, int limit,
        String filterSql, List<Object> paramsList, String orderBy) {
        return handled(currentUser(), folderId, null, null, start, limit, filterSql, paramsList, orderBy);
    }

    public DataSet getHandledTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList) {
        return handledCount(currentUser(), folderId, null, null, filterSql, paramsList);
    }

    public DataSet getHandledTaskCountByFolderIdAndSingleRelationQuery(long folderId, String filterSql,
        List<Object> paramsList) {
        return handledCount(currentUser(), folderId, null, null, filterSql, paramsList);
    }

    /**
     * The fields of a handled row when the query names none (the task centre's handled list names only the ones it
     * adds): the comment's columns under the list's names.
     */
    private static final String COMMENT_FIELDS = "taskid id, billno, entityname, startname, startnameformat,"
        + " currentsubject subject, currentsubject, activityname name, sendername, sendernameformat, handlestate,"
        + " createdate, time endtime, presentassignee, type d_type, entitynumber, processinstanceid, businesskey,"
        + " processingpage, processingmobilepage, category";

    /**
     * The handled tasks asked for by the task center's query parameters: the user's comments on them (the query's
     * fields and filters name the comment's), newest first, each with the key of its storage.
     */
    public DataSet getHandledTasks(EntityQueryParams params) {
        MainEntityQueryParams main = params.getMainEntityQueryParams();
        // The query's full field list replaces COMMENT_FIELDS when it names any; the part fields
        // are then appended to whichever list was chosen.
        String fields = WfUtils.isEmpty(main.getQueryALLFields()) ? COMMENT_FIELDS : main.getQueryALLFields();
        if (WfUtils.isNotEmpty(main.getQueryPartFields())) {
            fields += "," + main.getQueryPartFields();
        }
        // Without an order from the query, the newest comment time comes first.
        String orderBy = WfUtils.isEmpty(main.getOrderBySql()) ? "time desc" : main.getOrderBySql();
        List<ISelector> selectors = new ArrayList<>();
        for (String key : getSeparateStorageKeys(params.getSource())) {
            // Each storage is asked for its first start + limit rows in the given order, tagged
            // with its key; start 20 and limit 10 take 30 rows from each, since the 30th row
            // overall can be no deeper than 30th in its own storage.
            selectors.add(createEntitySelector("WfTaskCenter.getHandledTasks",
                EntityNumberConstant.getHiCommentEntityNumber(key), fields + ", '" + key + "' separateStorageKey",
                handledFilters(params), orderBy, 0, params.getStart() + params.getLimit(), key));
        }
        // serialCollect joins the rows of all selectors; a null from it is passed on.
        DataSet result = serialCollect(selectors);
        if (result == null) {
            return null;
        }
        // A single storage already returns its rows in order; with more, the joined rows are
        // sorted again under the names they carry.
        if (selectors.size() > 1) {
            result = result.orderBy(mergeOrder(fields, orderBy));
        }
        // The page is cut only after the merge: limit(20, 10) skips 20 joined rows and keeps the
        // next 10.
        return result.limit(params.getStart(), params.getLimit());
    }

    /**
     * The order of the joined rows: each field of the order-by under the name the rows carry it by, its alias
     * when the fields select it only under one (e.g. "time desc" with the field "time endtime" gives "endtime desc").
     */
    private static String[] mergeOrder(String fields, String orderBy) {
        List<String> selected = new ArrayList<>();
        // Each field entry is kept whole and lower-cased, e.g. "taskid id", so a bare name matches
        // only a field selected under that single name.
        for (String field : fields.split(",")) {
            selected.add(field.trim().toLowerCase());
        }
        // Order terms are split on commas, with any spaces around them dropped.
        String[] order = orderBy.trim().split("\\s*,\\s*");
        for (int i = 0; i < order.length; i++) {
            // Splits each term into its column and the rest, such as "desc", which is kept as
            // written.
            String[] words = order[i].split("\\s+", 2);
            // A term naming a field selected plainly, such as "createdate asc", stays as it is.
            if (selected.contains(words[0].toLowerCase())) {
                continue;
            }
            for (String field : selected) {
                String[] named = field.split("\\s+");
                // A term whose column is the first word of an aliased field takes the alias, so
                // "taskid desc" becomes "id desc"; a term matching no field is left unchanged.
                if (named.length > 1 && named[0].equalsIgnoreCase(words[0])) {
                    order[i] = named[named.length - 1] + (words.length > 1 ? " " + words[1] : "");
                    break;
                }
            }
        }
        return order;
    }

    /**
     * Uses the same per-storage comment entities and filters as getHandledTasks, without fields,
     * order or paging; serialCollectDataCount turns the selectors into one int.
     */
    public int getHandledTaskCount(EntityQueryParams params) {
        List<ISelector> selectors = new ArrayList<>();
        for (String key : getSeparateStorageKeys(params.getSource())) {
            selectors.add(createEntitySelector("WfTaskCenter.getHandledTaskCount",
                EntityNumberConstant.getHiCommentEntityNumber(key), handledFilters(params), key));
        }
        return serialCollectDataCount(selectors);
    }

    private static QFilter[] handledFilters(EntityQueryParams params) {
        List<QFilter> filters = new ArrayList<>();
        // Without a user id no user condition is added, so only the query's own filters apply.
        if (params.getUserId() != null) {
            filters.add(new QFilter("userid", "=", params.getUserId()));
        }
        // The query's filters follow the user condition; with neither, an empty array is returned.
        List<QFilter> more = params.getMainEntityQueryParams().getQFilter();
        if (more != null) {
            filters.addAll(more);
        }
        return filters.toArray(new QFilter[0]);
    }

    private static String currentUser() {
        // The signed-in user's id as text; appendFromWhere parses it back with Long.valueOf.
        return String.valueOf(RequestContext.get().getCurrUserId());
    }

    private DataSet handled(String uid, Long folderId, String billType, String entityNumber, int start, int limit,
        String filterSql, List<Object> paramsList, String orderBy) {
        List<ISelector> selectors = new ArrayList<>();
        for (String key : getSeparateStorageKeys()) {
            List<Object> params = new ArrayList<>();
            // Each storage's query takes its first start + limit rows, so start 0 and limit 50
            // give TOP 50 per storage, since paging happens only after the merge; the storage key
            // is added as a literal column.
            StringBuilder sql = new StringBuilder("SELECT TOP ").append(start + limit).append(' ').append(FIELDS)
                .append(", '").append(key).append("' separateStorageKey");
            // Fills FROM and WHERE and adds the parameters in the order of their ? marks.
            appendFromWhere(sql, params, key, uid, folderId, billType, entityNumber, filterSql, paramsList);
            // The caller's order comes first and d.ftime DESC always last; with no caller order,
            // only d.ftime DESC applies.
            sql.append(" ORDER BY ").append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",").append(" d.ftime DESC");
            selectors.add(createDefaultSelector("WfTaskCenter.t_wf_hitaskinst.handled", sql.toString(), params, key));
        }
        DataSet result = serialCollect(selectors);
        if (result == null) {
            return null;
        }
        if (selectors.size() > 1) {
            // With several storages the joined rows are sorted by endtime alone, the alias of
            // d.ftime, whatever order the caller gave.
            result = result.orderBy(new String[] {"endtime desc"});
        }
        return result.limit(start, limit);
    }

    private DataSet handledCount(String uid, Long folderId, String billType, String entityNumber, String filterSql,
        List<Object> paramsList) {
        List<ISelector> selectors = new ArrayList<>();
        for (String key : getSeparateStorageKeys()) {
            List<Object> params = new ArrayList<>();
            // Each storage's query yields one row holding its count; those rows go through
            // serialCollect, and this method sums nothing.
            StringBuilder sql = new StringBuilder("SELECT COUNT(a.fid) count");
            appendFromWhere(sql, params, key, uid, folderId, billType, entityNumber, filterSql, paramsList);
            selectors.add(createDefaultSelector("WfTaskCenter.t_wf_hitaskinst.handledCount", sql.toString(), params,
                key));
        }
        return serialCollect(selectors);
    }

    /** The handled-task tables of the storage: the task, its texts, and the user's comments on it. */
    private static void appendFromWhere(StringBuilder sql, List<Object> params, String key, String uid, Long folderId,
        String billType, String entityNumber, String filterSql, List<Object> paramsList) {
        // Both table names are derived from the storage key, so each storage is read from its own
        // tables.
        String taskTable = TableNameConstant.getHiTaskInstTableName(key);
        String commentTable = TableNameConstant.getHiCommentTableName(key);
        // The comment join is inner, so a task appears once per matching comment of the user and
        // not at all without one; the text join is outer, so tasks lacking a row in the request
        // language still appear, with null text columns.
        sql.append(" FROM ").append(taskTable).append(" a INNER JOIN ").append(commentTable)
            .append(" d ON d.ftaskid = a.fid LEFT JOIN ").append(taskTable)
            .append("_l b ON b.fid = a.fid AND b.flocaleid = ?");
        // The locale value goes in first because its ? is the first in the statement; each later
        // add must follow the order of the marks.
        params.add(RequestContext.get().getLang().toString());
        if (folderId != null) {
            // The task must be linked to the folder's rule for this same user.
            sql.append(" INNER JOIN t_wf_rtrelation r ON r.ftaskid = a.fid AND r.fruleid = ? AND r.fuserid = ?");
            params.add(folderId);
            // uid must be numeric; Long.valueOf throws NumberFormatException otherwise.
            params.add(Long.valueOf(uid));
        }
        // The user's comments of type suggestion are excluded from handling.
        sql.append(" WHERE d.fuserid = ? AND d.ftype <> 'suggestion'");
        params.add(Long.valueOf(uid));
        if (WfUtils.isNotEmpty(billType)) {
            sql.append(" AND a.fbilltype = ?");
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            sql.append(" AND a.fentitynumber = ?");
            params.add(entityNumber);
        }
        // filterSql is appended raw after a space, so it must carry its own connective such as
        // AND; paramsList is added only with it, after all other parameters, so its values must
        // match the ? marks in filterSql in order.
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(' ').append(filterSql);
            if (paramsList != null) {
                params.addAll(paramsList);
            }
        }
    }
}
