/*
 * Stores and reads workflow operation-log records in t_wf_operationlog, with per-language text in
 * t_wf_operationlog_l, on top of the generic entity manager base. Most finders query the live
 * table through an entity query builder and, only when that returns nothing, ask the historic
 * compact entity manager instead. The two business-key finders merge both sources and sort the
 * combined list in memory. New step numbers are the maximum stored step of a process instance plus
 * one, and addProcessRelationPerson queues batch inserts rather than executing them. The list
 * methods return DynamicObjectCollections whose properties are named by the shared field lists.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 操作记录的持久化管理器实现类
 */
public class OperationLogEntityManagerImpl extends AbstractEntityManager<OperationLogEntity> implements OperationLogEntityManager {

    /**
     * Oldest record first; used by the circulation and business-key-and-type finders, including
     * the historic fallback of the circulation finder.
     */
    private static final String DEFAULT_ORDERBY = "createdate asc";
    /**
     * 查询字段
     */
    public static final String SELECT_FIELDS = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
            "id", "commentid", "bizidentifykey", "taskid", "activityid", "step", "ownerid", "assigneeid", "type",
            "procdefid", "procinstid", "businesskey", "billno", "terminalway", "owner", "assignee", "activityname",
            "opinion", "note", "biznote", "resultnumber", "resultname", "decisiontype", "ispublic", "createDate", "modifydate", "nopinion", "notesummary");

    /**
     * Parallel to OPERATIONLOGLISTPROPERTYTYPES by index: both hold twelve entries, and
     * getDynamicObjectTyte pairs them position by position, so any change here must be mirrored
     * there.
     */
    private static final String[] OPERATIONLOGLISTPROPERTYS = {"id", "assignee", "owner", "activityname", "opinion", "nopinion", "notesummary", "createdate", "terminalway", "type", "activityid", "resultname"};
    /**
     * Type for each name in OPERATIONLOGLISTPROPERTYS at the same index: id is Long, createdate is
     * Date, every other entry is String.
     */
    private static final Class[] OPERATIONLOGLISTPROPERTYTYPES = {Long.class, String.class, String.class, String.class,
            String.class, String.class, String.class, Date.class,
            String.class, String.class, String.class,
            String.class};

    /**
     * All shared state, such as the event dispatcher and the historic compact entity manager, is
     * reached through the configuration held by the base class.
     */
    public OperationLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        // Entity key the base class queries through; the raw SQL in this class names the physical
        // table t_wf_operationlog directly.
        return "wf_operationlog";
    }

    @Override
    public Class<? extends OperationLogEntity> getManagedEntityClass() {
        // Concrete class the base class uses for the entities it builds from query rows.
        return OperationLogEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Default column list for query builders that are not given their own select fields.
        return SELECT_FIELDS;
    }

    /**
     * 获取步骤
     */
    @Override
    public int calculateLogStep(Long processInstanceId) {
        // An id of 0 gets step 0 without touching the database; the list overload below gives 0
        // the same value.
        if (processInstanceId == 0L) {
            return 0;
        }
        Integer step = 0;
        // max(fstep) over no matching rows yields a single row whose STEP is null, so step becomes
        // null and the method returns 1.
        String sql = "SELECT max(fstep) as STEP FROM t_wf_operationlog WHERE fprocinstid = ? ";
        Object[] params = {processInstanceId};
        try (DataSet ds = DB.queryDataSet("wf.calculateLogStep", WfUtils.WFS, sql, params);) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                if (row != null) {
                    step = row.getInteger("STEP");
                }
            }
        }
        if (null == step) {
            return 1;
        }
        // Next step is the current maximum plus one, e.g. stored steps 1, 2 and 3 give 4.
        return ++step;
    }

    @Override
    public Map<Long, Integer> calculateLogStep(List<Long> processInstanceIds) {
        // Result maps each distinct requested instance id to its next step number; an empty or
        // null list returns an empty map.
        Map<Long, Integer> res = new HashMap<>(8);
        if (WfUtils.isEmptyForCollection(processInstanceIds)) {
            return res;
        }
        // Duplicates are dropped before building the IN list, so the number of placeholders
        // matches the bound values.
        Set<Long> processInstanceIdsSet = new HashSet<>(processInstanceIds);
        // Id 0 is answered as 0 without querying, like the single-id overload, and is excluded
        // from the SQL.
        if (processInstanceIdsSet.remove(0L)) {
            res.put(0L, 0);
        }
        if (processInstanceIdsSet.size() <= 0) {
            return res;
        }

        String sql = "SELECT fprocinstid procinstid,max(fstep) step FROM t_wf_operationlog WHERE fprocinstid in (?) group by fprocinstid;";
        // The lone ? becomes the text WfUtils.getQuestionMarkList builds for the set size, and the
        // set's elements are bound in its iteration order.
        sql = sql.replaceAll("\\?", WfUtils.getQuestionMarkList(processInstanceIdsSet.size()));
        try (DataSet ds = DB.queryDataSet("wf.calculateLogStep", WfUtils.WFS, sql, processInstanceIdsSet.toArray());) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                if (row != null) {
                    Integer step = row.getInteger("step");
                    // A null maximum is treated as no previous step (1); otherwise the next step
                    // is max + 1.
                    if (step == null) {
                        step = 1;
                    } else {
                        step++;
                    }
                    res.put(row.getLong("procinstid"), step);
                }
            }
        }
        // GROUP BY returns rows only for instances that already have logs, so the rest start at 1.
        // Example: ids [5, 0, 7, 5] with instance 5 at max step 2 give {0=0, 5=3, 7=1}.
        for (Long procInstId : processInstanceIdsSet) {
            if (!res.containsKey(procInstId)) {
                res.put(procInstId, 1);
            }
        }
        return res;
    }

    @Override
    public void batchInsert(List<OperationLogEntity> operationLogEntities) {
        // Each entity goes through the base insert with false as its second argument. Afterwards a
        // single ENTITY_CREATED event carrying the whole array is dispatched with an empty
        // property map.
        operationLogEntities.forEach(e -> super.insert(e, false));
        ActivitiEventDispatcher eventDispatcher = this.getEventDispatcher();
        eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, operationLogEntities.toArray(new OperationLogEntity[operationLogEntities.size()]), new HashMap<String, Object>()));
    }

    /**
     * 获取前端记录列表项
     */
    @Override
    public DynamicObjectCollection getOperationLogList(int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {

        // The request language is bound as the first SQL parameter, so only locale rows in the
        // caller's language are joined.
        String lang = RequestContext.get().getLang().toString();

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        // Each multilingual column gets its select expression from WfMultiLangUtils, built from
        // master alias a and locale alias b and exposed under the property name the caller reads.
        String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias, multiLangTableAlias, "fassignee", "assignee", "assignee");
        String ownerSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias, multiLangTableAlias, "fowner", "owner", "owner");
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias, multiLangTableAlias, "factivityname", "activityname", "activityname");
        String opinionSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias, multiLangTableAlias, "fopinion", "opinion", "opinion");
        String nOpinionSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias, multiLangTableAlias, "fnopinion", "nopinion", "nopinion");
        String noteSummarySQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias, multiLangTableAlias, "fnote_summary", "notesummary", "notesummary");
        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias, multiLangTableAlias, "fresultname", "resultname", "resultname");
        // 查询当前语言的日志记录
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid id, ");
        sql.append(assigneeSQL).append(", ");
        sql.append(ownerSQL).append(", ");
        sql.append(activityNameSQL).append(", ");
        sql.append(opinionSQL).append(", ");
        sql.append(nOpinionSQL).append(", ");
        sql.append(noteSummarySQL).append(", ");
        sql.append("a.fcreatedate createdate, a.fterminalway terminalway, a.ftype type, a.factivityid activityid ");
        sql.append(",  ").append(resultNameSQL).append("  ");
        sql.append("from t_wf_operationlog a left join t_wf_operationlog_l b on a.fid = b.fid ");
        // filterSql is appended right after this condition, so it must begin with its own
        // connector (such as "and"). Its ? placeholders are bound after the language, in
        // paramsList order.
        sql.append("where b.flocaleid = ? ");
        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql).append(" ");
        }
        if (WfUtils.isNotEmpty(orderBy)) {
            // orderBy is copied verbatim into the SQL after "order by".
            sql.append("order by ").append(orderBy);
        }

        List<Object> params = new ArrayList<>();
        params.add(lang);
        // Parameter order must follow placeholder order: language first, then the caller's filter
        // values.
        params.addAll(paramsList);

        try (DataSet ds = DB.queryDataSet("OperationLogEntityManagerImpl.getOperationLogList", WfUtils.WFS, sql.toString(), params.toArray())) {
            // Paging happens here: start and limit select the slice of the dataset that becomes
            // the collection.
            DynamicObjectCollection results = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            // No rows (or no type) yields an empty collection with a blank type rather than null.
            if (null == results || results.getDynamicObjectType() == null || 0 == results.size()) {
                DynamicObjectType dt = new DynamicObjectType();
                return new DynamicObjectCollection(dt, new Object());
            }
            // When the note-style opinion is present it replaces opinion, so callers read a single
            // field for display.
            for (DynamicObject dynObj : results) {
                if (null != dynObj && WfUtils.isNotEmptyString(dynObj.get("nopinion"))) {
                    dynObj.set("opinion", dynObj.get("nopinion"));
                }
            }
            return results;
        }
    }

    @Override
    public DynamicObjectCollection getHiOperationLogList(int start, int limit, String orderBy, List<QFilter> qFilters) {

        // Empty filters return this empty collection typed as wf_operationlog.
        DynamicObjectType dt = new DynamicObjectType("wf_operationlog");
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(dt, null);
        if (WfUtils.isEmptyForCollection(qFilters)) {
            return dynamicObjectCollection;
        }
        String selectFeilds = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", "id", "assignee", "owner", "activityname", "opinion", "nopinion",
                "notesummary", "createdate", "terminalway", "type", "activityid", "resultname");

        // Live records are queried first with the same twelve fields as OPERATIONLOGLISTPROPERTYS;
        // the compact historic store is asked only if this finds nothing.
        List<DynamicObject> dynObjects = QueryServiceHelper.query("wf_operationlog", selectFeilds,
                qFilters.toArray(new QFilter[qFilters.size()]), orderBy);
        if (WfUtils.isEmptyForCollection(dynObjects)) {
            dynObjects = getHiOperationLogsFromWide(qFilters, orderBy);
        }

        if (WfUtils.isEmptyForCollection(dynObjects)) {
            return dynamicObjectCollection;
        }
        // Rows from either source are copied into the PlainObject type so both sources produce the
        // same shape. Multilingual fields are turned into plain Strings with toString.
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObjectType dynamicObjectType = getDynamicObjectTyte();
        for (DynamicObject dynamicObject : dynObjects) {
            DynamicObject dyn = new DynamicObject(dynamicObjectType);
            dyn.set("id", dynamicObject.get("id"));
            dyn.set("assignee", dynamicObject.get("assignee").toString());
            dyn.set("owner", dynamicObject.get("owner").toString());
            dyn.set("activityname", dynamicObject.get("activityname").toString());
            dyn.set("opinion", dynamicObject.get("opinion").toString());
            dyn.set("nopinion", dynamicObject.get("nopinion").toString());
            dyn.set("notesummary", dynamicObject.get("notesummary").toString());
            dyn.set("createdate", dynamicObject.getDate("createdate"));
            dyn.set("terminalway", dynamicObject.getString("terminalway"));
            dyn.set("type", dynamicObject.getString("type"));
            dyn.set("activityid", dynamicObject.getString("activityid"));
            dyn.set("resultname", dynamicObject.get("resultname").toString());
            String opinion = dyn.getString("opinion");
            String nopinion = dyn.getString("nopinion");
            // The reverse of getOperationLogList: an empty nopinion is filled from opinion, so
            // nopinion is the field that is always populated when either one is.
            if (WfUtils.isEmpty(nopinion)) {
                dyn.set("nopinion", opinion);
            }
            result.add(dyn);
        }
        return result;

    }

    /**
     * Builds a type named PlainObject with one simple property per entry of the two parallel
     * arrays, each with a null default.
     */
    private DynamicObjectType getDynamicObjectTyte() {
        DynamicObjectType dynamicObjectType = new DynamicObjectType("PlainObject");
        String[] propertys = OPERATIONLOGLISTPROPERTYS;
        Class[] propertyTypes = OPERATIONLOGLISTPROPERTYTYPES;
        for (int p = 0; p < propertys.length; p++) {
            DynamicSimpleProperty dynamicSimpleProperty = new DynamicSimpleProperty(propertys[p], propertyTypes[p], null);
            dynamicObjectType.addProperty(dynamicSimpleProperty);
        }
        return dynamicObjectType;
    }

    /**
     * Finds the process instance in the filters and passes the remaining conditions to the compact
     * historic store, which is queried per instance.
     */
    private List<DynamicObject> getHiOperationLogsFromWide(List<QFilter> qFilters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>(10);
        if (WfUtils.isEmptyForCollection(qFilters)) {
            return result;
        }
        // Flattening is needed because the procinstid condition may sit inside a nested filter.
        // getAllFilters also empties the list that was passed in.
        qFilters = getAllFilters(qFilters);
        Long procInstId = null;
        int procInstIdIndex = 0;
        for (int i = 0; i < qFilters.size(); i++) {
            QFilter qFilter = qFilters.get(i);
            if (qFilter != null) {
                String property = qFilter.getProperty();
                // Only the first procinstid filter whose value is a Long is used; if there is
                // none, the empty list is returned.
                if ("procinstid".equals(property)) {
                    Object value = qFilter.getValue();
                    if (value instanceof Long) {
                        procInstId = (Long) value;
                        procInstIdIndex = i;
                        break;
                    }
                }
            }
        }
        if (WfUtils.isEmpty(procInstId)) {
            return result;
        }
        // The index refers to the flattened list, so removing by it drops exactly the procinstid
        // condition; the instance id is passed separately.
        qFilters.remove(procInstIdIndex);
        return getHistoricProcCompactEntityManager().getOperationLogList(procInstId, qFilters, orderBy);
    }

    /**
     * 获取流转记录
     */
    @Override
    public List<OperationLogEntity> findCirculationOperationLog(Long taskId, String selectFeilds) {

        List<OperationLogEntity> result = null;
        // A missing task id returns null rather than an empty list.
        if (WfUtils.isEmpty(taskId)) {
            return result;
        }

        QFilter f1 = new QFilter("taskid", "=", taskId);
        // Matches circulation logs owned by the current user or by no one (owner id 0).
        QFilter f2 = new QFilter("ownerid", "=", RequestContext.get().getCurrUserId())
                .or(new QFilter("ownerid", "=", 0L));
        QFilter f3 = new QFilter("type", "=", "circulation");

        EntityQueryBuilder<OperationLogEntity> eb = this.createQueryBuilder()
                .addFilters(f1, f2, f3);
        if (WfUtils.isNotEmpty(selectFeilds)) {
            eb.setSelectFields(selectFeilds);
        }
        eb.orderBy(DEFAULT_ORDERBY);
        // Historic records are consulted only when the live table returns no rows.
        result = this.findByQueryBuilder(eb);
        if (WfUtils.isNotEmptyForCollection(result)) {
            return result;
        }
        return this.getHistoricProcCompactEntityManager().getOperationLogsByTaskIdAndType(taskId, "circulation", DEFAULT_ORDERBY);
    }

    /**
     * 根据业务标识和所有者，和类型查询
     */
    @Override
    public List<OperationLogEntity> findOperationLogByBusinessKeyAndType(String selectFeilds, String businessKey, Long userId, String type) {
        List<OperationLogEntity> result = null;
        // Any missing argument returns null.
        if (WfUtils.isEmpty(businessKey) || WfUtils.isEmpty(userId) || WfUtils.isEmpty(type)) {
            return result;
        }

        QFilter f1 = new QFilter("businesskey", "=", businessKey);
        QFilter f2 = new QFilter("ownerid", "=", userId);
        QFilter f3 = new QFilter("type", "=", type);

        EntityQueryBuilder<OperationLogEntity> eb = this.createQueryBuilder()
                .addFilters(f1, f2, f3);
        // createdate is appended to a custom field list because the sort below reads getCreateDate
        // on every entity, e.g. "id,opinion" becomes "id,opinion,createdate". The default field
        // list already holds createDate.
        if (WfUtils.isNotEmpty(selectFeilds) && !selectFeilds.toLowerCase().contains("createdate")) {
            selectFeilds += "," + "createdate";
            eb.setSelectFields(selectFeilds);
        }
        eb.orderBy(DEFAULT_ORDERBY);
        result = this.findByQueryBuilder(eb);
        // Unlike the fallback finders, live and historic records are always combined here.
        result.addAll(this.getHistoricProcCompactEntityManager().findOperationLogByBusinessKeyAndType(businessKey, userId, type));
        // Re-sorts the merged list by create date ascending, because the historic records are
        // appended after the live ones.
        result.sort((OperationLogEntity opera1, OperationLogEntity opera2) -> opera1.getCreateDate().compareTo(opera2.getCreateDate()));
        return result;
    }

    @Override
    public List<OperationLogEntity> findOperationLogByProcInstId(Long procInstId, String selectFeilds, String orderBy) {
        List<OperationLogEntity> result = null;
        // A missing instance id returns null; an instance with no live rows falls back to the
        // compact historic store with the same orderBy.
        if (WfUtils.isEmpty(procInstId)) {
            return result;
        }
        EntityQueryBuilder<OperationLogEntity> eb = this.createQueryBuilder()
                .addFilters(new QFilter("procinstid", "=", procInstId));
        if (WfUtils.isNotEmpty(selectFeilds)) {
            eb.setSelectFields(selectFeilds);
        }
        if (WfUtils.isNotEmpty(orderBy)) {
            eb.orderBy(orderBy);
        }
        result = this.findByQueryBuilder(eb);
        if (WfUtils.isEmptyForCollection(result)) {
            return getHistoricProcCompactEntityManager().getOperationLogsFromWide(procInstId, orderBy);
        }
        return result;
    }

    @Override
    public List<OperationLogEntity> findOperationLogByType(Long procInstId, String type, String selectFeilds, String orderBy) {
        List<OperationLogEntity> result = null;
        // Both instance id and type are required; otherwise null.
        if (WfUtils.isEmpty(procInstId) || WfUtils.isEmpty(type)) {
            return result;
        }

        EntityQueryBuilder<OperationLogEntity> eb = this.createQueryBuilder()
                .addFilters(new QFilter("procinstid", "=", procInstId),
                        new QFilter("type", "=", type));
        if (WfUtils.isNotEmpty(selectFeilds)) {
            eb.setSelectFields(selectFeilds);
        }
        if (WfUtils.isNotEmpty(orderBy)) {
            eb.orderBy(orderBy);
        }
        result = this.findByQueryBuilder(eb);
        // Falls back to the historic store only when the live query yields no rows; the caller's
        // select fields do not reach the fallback.
        if (WfUtils.isEmptyForCollection(result)) {
            return getHistoricProcCompactEntityManager().getOperationLogsFromWideByType(procInstId, type, orderBy);
        }
        return result;
    }

    @Override
    public List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey, String selectFeilds, String orderBy) {
        List<OperationLogEntity> result = null;
        // A missing business key returns null.
        if (WfUtils.isEmpty(businessKey)) {
            return result;
        }

        EntityQueryBuilder<OperationLogEntity> eb = this.createQueryBuilder()
                .addFilters(new QFilter("businesskey", "=", businessKey));
        if (WfUtils.isNotEmpty(selectFeilds)) {
            // Order-by fields are added to the select list so sortOperationLogs can read them
            // after the historic records are merged in.
            Set<String> queryFeilds = this.getSelectField(selectFeilds, orderBy);
            StringJoiner queryFeildStr = new StringJoiner(",");
            for (String queryFeild : queryFeilds) {
                queryFeildStr.add(queryFeild);
            }
            eb.setSelectFields(queryFeildStr.toString());
        }
        if (WfUtils.isNotEmpty(orderBy)) {
            eb.orderBy(orderBy);
        }
        result = this.findByQueryBuilder(eb);
        // The merged list is re-sorted in memory, because the database ordering covers only the
        // live part.
        result.addAll(this.getHistoricProcCompactEntityManager().findOperationLogByBusinessKey(businessKey));
        sortOperationLogs(result, orderBy);
        return result;
    }

    @Override
    public List<OperationLogEntity> findOperationLogByTaskId(Long procInstId, Long taskId, String selectFeilds,
                                                             String orderBy) {
        List<OperationLogEntity> result = null;
        // Only taskId filters the live query; procInstId is used only by the historic fallback.
        if (WfUtils.isEmpty(taskId)) {
            return result;
        }
        EntityQueryBuilder<OperationLogEntity> eb = this.createQueryBuilder()
                .addFilters(new QFilter("taskid", "=", taskId));
        if (WfUtils.isNotEmpty(selectFeilds)) {
            eb.setSelectFields(selectFeilds);
        }
        if (WfUtils.isNotEmpty(orderBy)) {
            eb.orderBy(orderBy);
        }
        result = this.findByQueryBuilder(eb);
        if (WfUtils.isEmptyForCollection(result)) {
            return getHistoricProcCompactEntityManager().findOperationLogByTaskId(procInstId, taskId, orderBy);
        }
        return result;
    }

    /**
     * Does nothing without an order or without records; otherwise the text is lower-cased and
     * split on commas into sort keys.
     */
    private void sortOperationLogs(List<OperationLogEntity> operationLogs, String orderByStr) {
        if (WfUtils.isEmpty(orderByStr) || WfUtils.isEmptyForCollection(operationLogs)) {
            return;
        }
        orderByStr = orderByStr.trim().toLowerCase(Locale.ENGLISH);
        if (WfUtils.isNotEmpty(orderByStr)) {
            String[] orderBys = orderByStr.split(",");
            operationLogs.sort((OperationLogEntity op1, OperationLogEntity op2) -> getOrderResult(op1, op2, orderBys));
        }
    }

    /**
     * Walks the sort keys in order, and the first key giving a non-zero result decides. A trailing
     * desc flips the sign. Only id, step and createdate are compared; any other key yields 0 and
     * the next key is tried. Example: "step desc, createdate" with steps 3 and 5 gives 3 - 5 = -2,
     * flipped to 2, so the step-5 record sorts first.
     */
    private int getOrderResult(OperationLogEntity op1, OperationLogEntity op2, String[] orderBys) {
        int result = 0;
        for (String orderBy : orderBys) {
            orderBy = orderBy.trim();
            String field = "";
            boolean reverseOrder = false;
            if (orderBy.endsWith("desc")) {
                reverseOrder = true;
                field = orderBy.substring(0, orderBy.indexOf("desc")).trim();
            } else if (orderBy.endsWith("asc")) {
                field = orderBy.substring(0, orderBy.indexOf("asc")).trim();
            } else {
                field = orderBy;
            }
            switch (field) {
                case "id":
                    result = op1.getId() < op2.getId() ? -1 : 1;
                    break;
                case "step":
                    result = op1.getStep() - op2.getStep();
                    break;
                case "createdate":
                    result = op1.getCreateDate().equals(op2.getCreateDate()) ? 0 : op1.getCreateDate().after(op2.getCreateDate()) ? 1 : -1;
                    break;
                default:
                    break;
            }
            if (result == 0) {
                continue;
            }
            if (reverseOrder) {
                result = -result;
            }
            break;
        }
        return result;
    }

    /**
     * Returns the requested fields plus the bare field names from orderBy, deduplicated. Example:
     * fields "id,step" and orderBy "createdate desc, id" give {id, step, createdate}. Requested
     * fields are not trimmed; order-by names are trimmed and lower-cased.
     */
    private Set<String> getSelectField(String fields, String orderBy) {
        Set<String> result = new HashSet<>(16);
        result.addAll(Arrays.asList(fields.split(",")));
        if (WfUtils.isEmpty(orderBy)) {
            return result;
        }
        orderBy = orderBy.trim().toLowerCase(Locale.ENGLISH);
        String[] orderByFeilds = orderBy.split(",");
        for (String orderByFeild : orderByFeilds) {
            String feild = orderByFeild.trim();
            if (feild.endsWith("desc")) {
                result.add(feild.substring(0, feild.indexOf("desc")).trim());
            } else if (feild.endsWith("asc")) {
                result.add(feild.substring(0, feild.indexOf("asc")).trim());
            } else {
                result.add(feild);
            }
        }
        return result;

    }

    // 展开嵌套的过滤条件，or 分支中的条件不纳入结果
    private List<QFilter> getAllFilters(List<QFilter> qfs) {
        // Breadth-first: each level's filters are copied as plain property/operator/value
        // conditions without their nests, and the nests form the next level. QEmptyValue becomes
        // "is null". A nest joined by or is remembered and skipped when its level is reached, but
        // its own nests are still expanded. Example: A.and(B).or(C) gives [A, B]. The input list
        // is cleared and refilled at every level, so it ends empty.
        List<QFilter> nextFilters = new ArrayList<>(10);
        List<QFilter> allQFilters = new ArrayList<>(10);
        List<QFilter> orQFilters = new ArrayList<>(10);
        while (WfUtils.isNotEmptyForCollection(qfs)) {
            nextFilters.clear();
            for (QFilter qf : qfs) {
                if (!orQFilters.contains(qf)) {
                    if (qf.getValue() instanceof QEmptyValue) {
                        allQFilters.add(new QFilter(qf.getProperty(), "is null", null));
                    } else {
                        allQFilters.add(new QFilter(qf.getProperty(), qf.getCP(), qf.getValue()));
                    }
                }
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest nest : nests) {
                    nextFilters.add(nest.getFilter());
                    if (!nest.isAnd()) {
                        orQFilters.add(nest.getFilter());
                    }
                }
            }
            qfs.clear();
            qfs.addAll(nextFilters);
        }
        return allQFilters;
    }

    @Override
    public void addProcessRelationPerson(Long processInstanceId, List<Long> assigneeIds,
                                         int batchCount) {

        // Reads the record with the highest step for the instance to copy its bill number,
        // definition id, business key and step. With no records these stay null and step stays 0.
        EntityQueryBuilder<OperationLogEntity> queryBuilder = createQueryBuilder();
        String fields = "billno,procdefid,businesskey,step";
        queryBuilder.setSelectFields(fields)
                .addFilters(new QFilter("procinstid", "=", processInstanceId))
                .orderBy("step desc")
                .setLimit(1);
        String billNo = null;
        Long procDefId = null;
        int step = 0;
        String businessKey = null;
        List<OperationLogEntity> entities = this.findByQueryBuilder(queryBuilder);
        if (null != entities && !entities.isEmpty()) {
            OperationLogEntity entityLog = entities.get(0);
            billNo = entityLog.getBillNo();
            procDefId = entityLog.getProcDefId();
            step = entityLog.getStep();
            businessKey = entityLog.getBusinessKey();
        }
        Date date = new Date();
        String batchSql = "insert into t_wf_operationlog(fid, fassigneeid ,fassignee ,fbusinesskey ,fcreatedate ," +
                "fmodifydate ,fnopinion ,fprocinstid ,fterminalway ,ftype ,fbillno ,fprocdefid ,fstep ) " +
                "values(?,?,?,?,?,?,?,?,?,?,?,?,?); ";
        int paramSize = assigneeIds.size();
        List<Object[]> paramsList = new ArrayList<>(paramSize);
        // One main id per assignee, and one locale-row id per assignee and supported language.
        long[] ids = DBServiceHelper.genLongIds("t_wf_operationlog", paramSize);
        String batchSql_l = "insert into t_wf_operationlog_l(fpkid ,fid ,flocaleid ,fassignee ,fnopinion) " +
                "values(?,?,?,?,?) ";
        Lang[] langs = WfMultiLangUtils.getSupportLangs();
        int paramSize_l = paramSize * langs.length;
        List<Object[]> paramsList_l = new ArrayList<>(paramSize_l);
        String[] pkIds = DBServiceHelper.genStringIds("t_wf_operationlog", paramSize_l);

        ILocaleString nOpinion = new LocaleString(ResManager.loadKDString("添加流程关联人", "OperationLogEntityManagerImpl_0", "bos-wf-engine"));
        for (int i = 0; i < paramSize; i++) {
            Long assigneeId = assigneeIds.get(i);
            // The user's localized name fills fassignee in the main row and in each locale row;
            // empty values are stored as "".
            ILocaleString assignee = WfUtils.findUserName(assigneeId);
            Object[] param = new Object[]{
                    ids[i],
                    assigneeId.toString(),
                    (WfUtils.isEmpty(assignee.getLocaleValue()) ? "" : assignee.getLocaleValue()),
                    businessKey,
                    date,
                    date,
                    (WfUtils.isEmpty(nOpinion.getLocaleValue()) ? "" : nOpinion.getLocaleValue()),
                    processInstanceId,
                    "api",
                    "addProcessRelationPerson",
                    billNo,
                    procDefId,
                    step + i + 1
            };
            paramsList.add(param);
            int j = 0;
            for (Lang lang : langs) {
                String langStr = lang.toString();
                Object[] param_l = new Object[]{
                        pkIds[i * langs.length + j],
                        ids[i],
                        langStr,
                        (WfUtils.isEmpty(assignee.getItem(langStr)) ? "" : assignee.getItem(langStr)),
                        (WfUtils.isEmpty(nOpinion.getItem(langStr)) ? "" : nOpinion.getItem(langStr))
                };
                paramsList_l.add(param_l);
                j++;
            }
        }

        // Nothing is executed here; both inserts are queued with batchCount, the main table before
        // the locale table, for whoever flushes the batch SQL.
        BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql, paramsList, batchCount);
        addBatchSQLInfo(batchSQLInfo);
        BatchSQLInfo batchSQLInfo_l = new BatchSQLInfo(batchSql_l, paramsList_l, batchCount);
        addBatchSQLInfo(batchSQLInfo_l);
    }

    /**
     * 根据处理人或者是审批人获取操作记录
     */
    @Override
    public List<OperationLogEntity> findOperationLogByOwnIdOrAssigneeId(
            Long procInstId, Long ownId, String assigneeId) {
        // procInstId and ownId are required, and null is returned without them; assigneeId may be
        // blank, in which case only the owner match applies.
        if (WfUtils.isEmpty(procInstId) || WfUtils.isEmpty(ownId)) {
            return null;
        }
        EntityQueryBuilder<OperationLogEntity> eb = this.createQueryBuilder()
                .addFilters(new QFilter("procinstid", "=", procInstId));
        List<OperationLogEntity> operationLogList = this.findByQueryBuilder(eb);
        if (CollectionUtils.isEmpty(operationLogList)) {
            // Historic records are filtered by the compact manager itself; in-memory filtering
            // below applies only to live records.
            return getHistoricProcCompactEntityManager().findOperationLogByOwnIdOrAssigneeId(procInstId, ownId, assigneeId);
        }
        List<OperationLogEntity> result = new ArrayList<>();
        operationLogList.forEach(operationLog -> {
            if (StringUtils.isNotBlank(operationLog.getAssigneeId()) && StringUtils.isNotBlank(assigneeId)) {
                // fassigneeid may hold several comma-separated ids, and matching is exact per
                // element, e.g. "101,102" matches "102" but not "10".
                String[] assigneeIdArr = operationLog.getAssigneeId().split(",");
                List<String> assigneeIdList = Arrays.asList(assigneeIdArr);
                if (assigneeIdList.contains(assigneeId)) {
                    result.add(operationLog);
                    // Returning from the lambda skips the owner check, so a record matching both
                    // conditions is added only once.
                    return;
                }
            }
            if (null != ownId && null != operationLog.getOwnerId() && ownId.equals(operationLog.getOwnerId())) {
                result.add(operationLog);
            }

        });
        return result;
    }

}
