/*
 * Reads, counts and deletes finished workflow process instance history stored in t_wf_hiprocinst
 * and its locale table t_wf_hiprocinst_l. The "latest instance" lookups use the inherited query
 * builder: they drop end type "20", sort by createDate descending and take the first row. The
 * task-center grid methods build raw SQL and join the locale table for multi-language columns.
 * They page with "top start+limit", accept a caller's order by only through sanitizeOrderBy, and
 * turn millisecond durations into hour strings. The sharded list and union-count calls go to the
 * shared HistoricProcessInstanceCollector. delete cascades to related history records and then
 * recurses into child instances.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDateUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.collector.HistoricProcessInstanceCollector;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

/**
 * 历史流程实例单据列表持久层接口实现类
 *
 */
public class HistoricProcessInstanceEntityManagerImpl extends AbstractEntityManager<HistoricProcessInstanceEntity>
        implements HistoricProcessInstanceEntityManager {

    /**
     * Logger used by sanitizeOrderBy when parsing the order-by string throws.
     */
    private static Log log = LogFactory.getLog(HistoricProcessInstanceEntityManagerImpl.class);
    //分库分表场景批量查询任务中心列表
    private HistoricProcessInstanceCollector historicProcessInstanceCollector =
            new HistoricProcessInstanceCollector();

    /**
     * Column alias of the entry bill name in the multi-language SQL, and the map key for the
     * execution bill name in getViewBillsData.
     */
    private static final String ENTRABILLNAME = "entrabillname";

    /** Column names allowed in the order by clause of getHiProinstances */
    private static final Set<String> HI_PROINSTANCES_ORDER_COLUMNS = new HashSet<String>(
            Arrays.asList("a.fid", "id", "a.fprocesstype", "processtype",
                    "a.fcreatedate", "createdate", "a.fendtime", "endtime",
                    "a.fbusinessid", "businessid", "a.frealduration", "realduration",
                    "a.fduration", "duration", "handletimemillis", "handletime",
                    "entrabillnameshow", "startname", "starusernameformat",
                    "subjectshow", "proandversion"));

    /** Column names allowed in the order by clause of getViewBillsData */
    private static final Set<String> VIEW_BILLS_ORDER_COLUMNS = new HashSet<String>(
            Arrays.asList("a.fid", "id", "a.fbusinesskey", "businesskey",
                    "a.fentitynumber", "entitynumber",
                    "a.fcreatedate", "createdate", "a.fmodifydate", "modifydate",
                    "entrabillnameshow", "startname", "subjectshow"));

    /**
     * Validates and sanitizes a user-supplied order-by string against an allowed column
     * whitelist. Returns the sanitized clause on success, or an empty string if the input
     * is empty or any column name is not in the whitelist.
     */
    private static String sanitizeOrderBy(String orderBy, Set<String> allowedColumns) {
    	// Holds the accepted items, joined by commas, which become the returned clause.
    	StringBuilder safeSb = new StringBuilder();
        try {
			// A null or blank input gives "", and callers then use their default ordering.
			if (orderBy == null || orderBy.trim().isEmpty()) {
				return "";
			}
			// Split by comma, each part may be "column direction" 
			String[] items = orderBy.trim().split(",");
			for (String item : items) {
				String trimmed = item.trim();
				// Empty items from doubled or trailing commas are skipped, so "id
				// desc,,createdate" yields "id desc,createdate".
				if (trimmed.isEmpty()) {
					continue;
				}
				// Splits one item on whitespace, so "createdate desc" becomes ["createdate",
				// "desc"].
				String[] parts = trimmed.split("\\s+");
				// An item with more than two tokens, such as "id desc nulls", rejects the whole
				// clause rather than only that item.
				if (parts.length < 1 || parts.length > 2) {
					return "";
				}
				// Only the lookup is lower-cased, so "A.FID" matches "a.fid" while the text
				// appended below keeps its original case.
				String column = parts[0].toLowerCase();
				// A single column outside the whitelist rejects the whole clause; a partial
				// ordering is never returned.
				if (!allowedColumns.contains(column)) {
					return "";
				}
				// The optional direction must be asc or desc in any letter case. Anything else
				// rejects the clause.
				if (parts.length == 2 && !"asc".equalsIgnoreCase(parts[1]) && !"desc".equalsIgnoreCase(parts[1])) {
					return "";
				}
				// The comma goes only between accepted items, so no leading comma is written.
				if (safeSb.length() > 0) {
					safeSb.append(",");
				}
				// Preserve the original direction token (case-preserved)
				safeSb.append(trimmed);
			}
		} catch (Exception e) {
			log.error("order by字段过滤异常:", e);
		}
        // For example, "a.fendtime DESC, id" passes and returns "a.fendtime DESC,id".
        return safeSb.toString();
    }

    public HistoricProcessInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricProcessInstanceEntity> getManagedEntityClass() {
        // Implementation class the query builders instantiate for each row they read.
        return HistoricProcessInstanceEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Default projection used by createQueryBuilder-based lookups and by
        // findChildExecutionsByProcessInstanceId.
        return "id,processDefinitionId,processInstanceId,businessKey,endTime,durationInMillis,startUserId,deleteReason,billno,entitynumber,startActivityId,endActivityId,superProcessInstanceId,name,description,createDate,modifyDate,subject,activityname,entrabillname,mainOrgId,schemeId,testingPlanId,realDurationInMillis,endType,creatorid,modifierid,startName,biztraceno,billtype,businessId,processtype,biztraceno,orgviewid,starusernameformat,priorityshow,rootprocessinstanceid,orgunit,bizapp";
    }

    @Override
    public HistoricProcessInstanceEntity create(ExecutionEntity processInstanceExecutionEntity) {
        // Creates a history record from the runtime execution of the process instance.
        return new HistoricProcessInstanceEntityImpl(processInstanceExecutionEntity);
    }

    @Override
    public void deleteHistoricProcessInstanceByProcessDefinitionId(final Long processDefinitionId) {
        // When history is disabled, nothing is queried or deleted.
        if (getHistoryManager().isHistoryEnabled()) {
            List<Long> historicProcessInstanceIds = new ArrayList<Long>();
            QFilter filter = new QFilter("processDefinitionId", "=", processDefinitionId);
            QFilter[] filters = {filter};
            // Only ids are read. They are gathered into a list, and the dataset is closed before
            // any delete starts.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(createAlgoKey(), getEntityName(), "id", filters, null)) {
                if (dataSet != null) {
                    Iterator<Row> iter = dataSet.iterator();
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        historicProcessInstanceIds.add((Long) row.get("id"));
                    }
                }
            }
            for (Long historicProcessInstanceId : historicProcessInstanceIds) {
                // Each delete also removes the instance's related history and its child instances.
                delete(historicProcessInstanceId);
            }
        }
    }

    @Override
    public void delete(final Long historicProcessInstanceId) {
        if (getHistoryManager().isHistoryEnabled()) {
            // The instance is loaded before its dependent records are removed, and this same
            // object is passed to the final row delete.
            HistoricProcessInstanceEntity historicProcessInstance = findById(historicProcessInstanceId);
            // Dependent history keyed by the process instance id is removed before the instance
            // row itself.
            this.getHistoricVariableInstanceEntityManager()
            .deleteHistoricVariableInstanceByProcessInstanceId(historicProcessInstanceId);
            this.getHistoricActivityInstanceEntityManager()
            .deleteHistoricActivityInstancesByProcessInstanceId(historicProcessInstanceId);
            this.getHistoricTaskInstanceEntityManager()
            .deleteHistoricTaskInstancesByProcessInstanceId(historicProcessInstanceId);
            this.getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByProcInstance(historicProcessInstanceId);
            this.getCommentEntityManager().deleteCommentsByProcessInstanceId(historicProcessInstanceId);
            this.getHistoricProcCompactEntityManager().deleteHistoricActInstWideEntityByProcInstId(historicProcessInstanceId);
            this.getHistoricTrdDataSourceRecordEntityManager().deleteHistoricTrdDataSourceRecordByProcessInstanceId(historicProcessInstanceId);
            delete(historicProcessInstance, false);
            // Direct children point at this id through superProcessInstanceId. Deleting each one
            // recursively also reaches grandchildren.
            EntityQueryBuilder eb = createQueryBuilder().addFilter("superProcessInstanceId", historicProcessInstanceId);
            List<HistoricProcessInstanceEntity> selectList = findByQueryBuilder(eb);
            for (HistoricProcessInstanceEntity child : selectList) {
                delete(child.getId());
            }
        }
    }

    /**
     * 通过业务key来找最新一条历史工作流
     */
    @Override
    public HistoricProcessInstance findLatestHistoricProcessInstanceByBusinessKey(String businessKey) {
        // Keeps only top-level instances (superProcessInstanceId 0) whose end type is not "20".
        // Newest comes first, so list.get(0) is the latest.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey).addFilter("endType", "!=", "20")
                .addFilter("superProcessInstanceId", "=", 0).orderBy("createDate" + " desc ");
        List<HistoricProcessInstanceEntity> list = findByQueryBuilder(eb);
        // Returns null, not an empty result, when nothing matches.
        return list == null || list.isEmpty() ? null : list.get(0);
    }
    @Override
    public HistoricProcessInstance findLatestHiprocinstByBusinessKeyAndEntityNumber(String businessKey,String entityNumber){
        // Same rule as the business-key lookup, but also requires a matching entity number.
        EntityQueryBuilder eb=createQueryBuilder().addFilter("businessKey", businessKey).addFilter("entitynumber", entityNumber)
                .addFilter("endType", "!=", "20").addFilter("superProcessInstanceId", "=", 0).orderBy("createDate"+" desc ");
        List<HistoricProcessInstanceEntity> list=findByQueryBuilder(eb);
        return list==null||list.isEmpty()?null:list.get(0);
    }
    @Override
    public HistoricProcessInstance findLatestHiprocinstByEntityNumberAndPkAndProcDefId(String entityNumber,String businessKey,Long processDefinitionId){
        // Also restricts to one process definition, so only the newest top-level instance of that
        // definition is returned.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey).addFilter("processDefinitionId",processDefinitionId)
                .addFilter("superProcessInstanceId", "=", 0).addFilter("endType", "!=", "20")
                .addFilter("entitynumber", entityNumber).orderBy("createDate" + " desc ");
        List<HistoricProcessInstanceEntity> list=findByQueryBuilder(eb);
        return list == null || list.isEmpty() ? null : list.get(0);
    }
    /**
     * 通过单据标识和单据编号查找最新的审核流历史实例
     *
     * @param businessKey 单据标识
     * @param entityNumber 单据编号
     * @return 最新的审核流历史实例，没有时返回null
     */
    @Override
    public HistoricProcessInstance findLatestAuditHiprocinstByBusinessKeyAndEntityNumber(String businessKey,
                                                                                         String entityNumber) {
        // Only AuditFlow instances are considered; the ordering and top-level rules are as in the
        // other latest lookups.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey).addFilter("entitynumber", entityNumber)
                .addFilter("processType", ModelType.AuditFlow.name()).addFilter("endType", "!=", "20")
                .addFilter("superProcessInstanceId", "=", 0).orderBy("createDate" + " desc ");
        List<HistoricProcessInstanceEntity> list = findByQueryBuilder(eb);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * 使用单据识别按创建时间排序。取最新，包含子流程
     *
     * @param businessKey 单据标识
     * @param includeSubPro 是否包含子流程
     * @return 返回公共的历史流程实例
     */
    @Override
    public List<HistoricProcessInstanceEntity> findLatestHistoricProcessInstanceByBusinessKeyWithSubPro(String businessKey , Boolean includeSubPro) {
        List<HistoricProcessInstanceEntity> list = new ArrayList<>();
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey)
                .addFilter("endType", "!=", "20").orderBy("createDate" + " desc ");
        // Unlike the other latest lookups, there is no top-level filter, so subprocess instances
        // are read too.
        List<HistoricProcessInstanceEntity> res = findByQueryBuilder(eb);
        // With no match this returns null. The method can still return an empty list when every
        // row is skipped below.
        if(res.size() == 0){
            return null;
        }
        // Indexes the rows by process instance id, keeping createDate-descending order, so each
        // row's parent can be looked up.
        Map<Long,HistoricProcessInstanceEntity> hiProIns = new LinkedHashMap<>(res.size());
        for (HistoricProcessInstanceEntity historicProcessInstance : res) {
            hiProIns.put(historicProcessInstance.getProcessInstanceId(),historicProcessInstance);
        }
        for (HistoricProcessInstanceEntity historicProcessInstanceEntity : res) {
            String processType = historicProcessInstanceEntity.getProcessType();
            // BizFlow instances are never returned themselves; they only qualify their children
            // below.
            if("BizFlow".equals(processType)){
                continue;
            }
            Long superProcessInsId = historicProcessInstanceEntity.getSuperProcessInstanceId();
            // includeSubPro is unboxed here, so it must not be null. When true, every non-BizFlow
            // row is returned, newest first.
            if (includeSubPro) {
                list.add(historicProcessInstanceEntity);
                continue;
            }
            // The first top-level non-BizFlow row ends the scan. Example with includeSubPro false
            // and rows [C child of BizFlow B, B, A top-level]: B is skipped, C is added, A is
            // added and the loop stops, giving [C, A].
            if (superProcessInsId == 0) {
                list.add(historicProcessInstanceEntity);
                break;
            } else if(hiProIns.get(superProcessInsId) != null && "BizFlow".equals(hiProIns.get(superProcessInsId).getProcessType())){
                // superProcessInsId 对应的父级节点也是业务流,添加该子流程实例
                list.add(historicProcessInstanceEntity);
            }
        }
        return list ;
    }

    @Override
    public String getEntityName() {
        return "wf_hiprocinst";
    }

    @Override
    public String getTableName() {
        // Physical table names used in the raw SQL of the grid and count methods.
        return "t_wf_hiprocinst";
    }

    @Override
    public String getMultiLangTableName() {
        return "t_wf_hiprocinst_l";
    }

    @Override
    public DynamicObjectCollection getHiProinstanceByStartuserid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
        // The collector runs the sharded query and applies user, bill type, entity number, filter,
        // paging and ordering.
        DataSet ds = historicProcessInstanceCollector.getHiProinstanceByStartuserid(uid, billType, entityNumber, start, limit, filterSql, paramsList,  orderBy);
        // try-with-resources accepts a null resource and skips close, so a null dataset yields an
        // empty PlainObject collection.
        try (ds) {
            if (ds == null) {
                return new DynamicObjectCollection(new DynamicObjectType("PlainObject"), null);
            }
            // Localized hour suffix appended to every formatted duration.
            String hour = ResManager.loadKDString("小时", "HistoricProcessInstanceEntityManagerImpl_1", "bos-wf-engine");
            DynamicObjectCollection dynamicObjects = ORM.create().toPlainDynamicObjectCollection(ds);
            for (DynamicObject object : dynamicObjects) {
                // The handletime column is overwritten with hours derived from handletimemillis at
                // scale 2.
                if (object.containsProperty("handletime") && object.containsProperty("handletimemillis")) {
                    Long handleTime = object.getLong("handletimemillis");
                    if (!WfUtils.isEmpty(handleTime)) {
                        object.set("handletime", WfDateUtil.millisToHour(handleTime, 2) + hour);
                    } else {
                        // An empty millisecond value is shown as "0.00" followed by the suffix.
                        object.set("handletime", "0.00" + hour);
                    }
                }
                // Total handle duration is formatted the same way, but without the empty-value
                // fallback.
                if (object.containsProperty("totalhandledurationmillis") && object.containsProperty("totalhandleduration")) {
                    object.set("totalhandleduration", WfDateUtil.millisToHour(object.getLong("totalhandledurationmillis"), 2) + hour);
                }
            }
            return dynamicObjects;
        }
    }

    @Override
    public long getHiProinstanceCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList) {
        // Counts the instances the user started through the creator-id filter of innerGetCount,
        // without the audit-only restriction.
        return innerGetCount(billType, entityNumber, filterSql, paramsList, uid);
    }

    @Override
    public long getHiProinstanceUnionCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList) {
        // Sums the per-row counts returned by the collector's union query.
        return innerGetUnionCount(billType, entityNumber, filterSql, paramsList, uid, false);
    }

    @Override
    public DynamicObjectCollection getHiProinstances(String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy,
                                                     boolean isAuditFlow) {
        // The request language is bound as the first parameter, for the b.flocaleid placeholder of
        // the locale join.
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a", multiLangTableAlias = "b";
        // Each multi-language column is built from the master alias a and the locale alias b under
        // the grid alias given here, such as entrabillnameshow.
        String entraBillNameSQL = WfMultiLangUtils.getGeneralLangSQL(
                getEntityName(), masterTableAlias, multiLangTableAlias, "fentrabillname",
                "entrabillnameshow", ENTRABILLNAME);
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(
                getEntityName(), masterTableAlias, multiLangTableAlias, "fstartname",
                "startname", "startname");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL(
                getEntityName(), masterTableAlias, multiLangTableAlias, "fstarusernameformat",
                "starusernameformat", "starusernameformat");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(
                getEntityName(), masterTableAlias, multiLangTableAlias, "fsubject",
                "subjectshow", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL(
                getEntityName(), masterTableAlias, multiLangTableAlias, "fname",
                "proandversion", "name");
        // Selects start+limit rows, which toPlainDynamicObjectCollection then cuts to the page;
        // start 20 and limit 10 select top 30.
        StringBuilder sql = new StringBuilder("select top ").append(start + limit);
        sql.append(" a.FID id, a.fprocesstype processtype,");
        sql.append(entraBillNameSQL).append(',');
        // 开启显示设置时，申请人优先显示格式化后的用户名
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        if (isDisplaySetting) {
            // With display settings on, the applicant column takes the first non-null, non-blank
            // value among: localized formatted name, master formatted name, localized start name,
            // master start name.
            startNameSQL = "(case when b.fstarusernameformat is not null and b.fstarusernameformat != ' ' then b.fstarusernameformat when a.fstarusernameformat is not null and a.fstarusernameformat != ' ' then a.fstarusernameformat when b.fstartname is not null and b.fstartname != ' ' then b.fstartname else a.fstartname end) as startname";
        }
        sql.append(startNameSQL).append(',');
        sql.append(startNameFormatSQL).append(',');
        sql.append(subjectSQL).append(",");
        sql.append("a.fcreatedate createdate,a.FEndTime endtime, a.fbusinessid businessid,");
        sql.append(" a.frealduration realduration,a.fduration duration,");

        boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar();
        // Real duration is used only when both work-calendar flags are on; otherwise plain
        // duration is used. handletime is selected only to create the column, and the loop below
        // replaces its value.
        if(isOpenWorkCalendar && WfConfigurationUtil.enableWorkCalendar()){
            // 开启了工作日历，处理耗时使用实际流程处理耗时
            sql.append(" a.frealduration handletimemillis,");
            sql.append(" a.fbusinesskey handletime,");
        } else {
            sql.append(" a.fduration handletimemillis,");
            sql.append(" a.fbusinesskey handletime,");
        }
        sql.append(nameSQL);
        sql.append(" from ").append(getTableName()).append(" a ");
        // The left join keeps instances that have no row in the current locale.
        sql.append(" left join ").append(getMultiLangTableName()).append(" b on a.fid = b.fid and b.flocaleid = ? ");
        // Excludes end type "20" and instances that have not ended.
        sql.append(" where a.fendtype<>'20' ");
        sql.append(" AND a.fendtime is not null ");
        // isAuditFlow 为 true 时只查询审核流
        if (isAuditFlow){
            // In audit mode only AuditFlow rows are listed; otherwise only NoCodeFlow rows are
            // excluded. Both type names come from the ModelType enum.
            sql.append(" and a.fprocesstype = '").append(ModelType.AuditFlow.name()).append("'");
        }else {
            // 排除无代码流程
            sql.append( " and a.fprocesstype != '").append(ModelType.NoCodeFlow.name()).append("'");
        }
        // The bill type and entity number placeholders appear only when the value is non-empty.
        // The params list below adds values under the same tests and in the same order.
        sql.append(WfUtils.isEmpty(billType) ? "" : " and a.fbilltype = ? ");
        sql.append(WfUtils.isEmpty(entityNumber) ? "" : " and a.fentitynumber = ? ");
        // filterSql is appended as given. Its placeholders are bound from paramsList, which is
        // added after every other parameter.
        sql.append(WfUtils.isNotEmpty(filterSql) ? filterSql : " ");
        // An empty or rejected caller order by falls back to newest end time first.
        String safeOrderBy = sanitizeOrderBy(orderBy, HI_PROINSTANCES_ORDER_COLUMNS);
        if (safeOrderBy.isEmpty()) {
            sql.append(" order by a.fendtime desc ");
        } else {
            sql.append(" order by ").append(safeOrderBy);
        }
        // Parameter order follows the placeholders: locale, then bill type, then entity number,
        // then the filter parameters.
        List<Object> params = new ArrayList<>();
        params.add(lang);
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            params.add(entityNumber);
        }
        // paramsList must not be null, because addAll is called on it.
        params.addAll(paramsList);
        String hour = ResManager.loadKDString("小时", "HistoricProcessInstanceEntityManagerImpl_1", "bos-wf-engine");
        try (DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_hiprocinst.queryGridData", WfUtils.WFS, sql.toString(), params.toArray())) {
            // Only the requested page is turned into plain objects, and handletime is reformatted
            // as in getHiProinstanceByStartuserid.
            DynamicObjectCollection dynamicObjects = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            for (DynamicObject object : dynamicObjects) {
                if (object.containsProperty("handletime") && object.containsProperty("handletimemillis")) {
                    Long handleTime = object.getLong("handletimemillis");
                    if (!WfUtils.isEmpty(handleTime)) {
                        object.set("handletime", WfDateUtil.millisToHour(handleTime, 2) + hour);
                    } else {
                        object.set("handletime", "0.00" + hour);
                    }
                }
            }
            return dynamicObjects;
        }
    }

    @Override
    public DynamicObjectCollection getViewBillsData(String billType, String processInstanceId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
        // processInstanceId must be numeric, because Long.valueOf throws otherwise.
        Long procInstId = Long.valueOf(processInstanceId);
        // If no circulate-relation row carries this instance id, matching falls back to the
        // instance's biz trace number and business key.
        long count = getCirculateRelationEntityManager().countByFilter("id", new QFilter[] {new QFilter("procinstid", "=", procInstId)}, false);
        StringBuilder sql = new StringBuilder("select top ").append(start + limit);
        sql.append(" a.fid id,a.fbusinesskey businesskey, a.fentitynumber entitynumber,");
        // Relation columns are selected under the grid's aliases. entrabillnameshow and
        // subjectshow are replaced below with the bill name and run state.
        sql.append("a.factid entrabillnameshow,");
        sql.append("a.fbillno startname,a.fstatus subjectshow,");
        sql.append("a.fcreatedate createdate,a.fmodifydate modifydate");
        sql.append(" FROM t_wf_circulaterelation a");
        List<Object> params = new ArrayList<>();
        if (count < 1) {
            // Only biztraceno and businessKey are loaded, because those are the fallback match
            // keys.
            HistoricProcessInstanceEntity procInst = findById(procInstId, String.format("%s,%s", "biztraceno", "businessKey"));
            sql.append(" WHERE FBIZTRACENO = ? AND FBUSINESSKEY = ? ");
            params.add(procInst.getBizTraceNo());
            params.add(procInst.getBusinessKey());
        } else {
            // procInstId is a parsed Long and is written into the SQL as a number.
            sql.append(" WHERE FPROCINSTID = ").append(procInstId);
        }
        sql.append(WfUtils.isNotEmpty(filterSql) ? filterSql :" ");
        String safeViewOrderBy = sanitizeOrderBy(orderBy, VIEW_BILLS_ORDER_COLUMNS);
        if (safeViewOrderBy.isEmpty()) {
            // Without a usable caller order by, rows are ordered by modification date.
            sql.append(" order by a.fmodifydate ");
        } else {
            sql.append(" order by ").append(safeViewOrderBy);
        }
        // Filter parameters come after the two fallback keys, which are present only in the
        // fallback branch.
        params.addAll(paramsList);
        try (DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_circulaterelation.queryGridData", DBRoute.workflow, sql.toString(), params.toArray());) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            // Cloning keeps the collection's type, and clearing leaves result holding only the
            // deduplicated rows added below.
            DynamicObjectCollection result = (DynamicObjectCollection)ret.clone();
            result.clear();// 过滤掉重复单据
            // 查询单据的流程执行状态
            StringBuilder businessKeysStr = new StringBuilder();
            List<Object> execParams = new ArrayList<>();
            // Builds one placeholder per page row, so three rows give "(?,?,?)", with the business
            // keys in matching order.
            businessKeysStr.append('(');
            for (int i = 0; i < ret.size(); i++) {
                DynamicObject dynamicObject = ret.get(i);
                String businessKey = dynamicObject.getString("businesskey");
                businessKeysStr.append('?');
                execParams.add(businessKey);
                if (i < ret.size() - 1) {
                    businessKeysStr.append(',');
                }
            }
            businessKeysStr.append(')');
            // With no rows the text is "()" of length 2, so the execution lookup is skipped and an
            // empty result is returned.
            if (businessKeysStr.length() > 2) {
                Map<String, Map<String, Object>> billStateInfos = new HashMap<>();
                String messageSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", "a", "b",
                        "fentrabillname", "fentrabillname", "entrabillname");
                // The query reads non-scope executions of the listed bills in the current locale.
                // The locale placeholder comes last, so the language is appended after the
                // business keys.
                String execSql ="select a.fid id,a.fbusinesskey businesskey, fisactive isactive, %s from t_wf_execution a left join t_wf_execution_l b on a.fid=b.fid WHERE fisscope='0' and fbusinesskey in %s and b.FLOCALEID = ?;";
                execSql = String.format(execSql, messageSQL, businessKeysStr.toString());
                execParams.add(RequestContext.get().getLang().toString());
                try (DataSet markDs = DB.queryDataSet("WfTaskCenter.wf_taskmark.queryGridData", DBRoute.workflow, execSql, execParams.toArray());) {
                    Iterator<Row> iter = markDs.iterator();
                    String businessKey;
                    Map<String, Object> billStateInfo;
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        businessKey = row.getString("businesskey");
                        // 同一单据只要有一条激活的执行，就记为激活
                        billStateInfo = billStateInfos.get(businessKey);
                        if (billStateInfo == null) {
                            billStateInfo = new HashMap<>();
                            billStateInfo.put("isactive", row.getBoolean("isactive"));
                            billStateInfo.put("entrabillname", row.get("fentrabillname"));
                            billStateInfos.put(businessKey, billStateInfo);
                        } else {
                            if (row.getBoolean("isactive")) {
                                billStateInfo.put("isactive", row.getBoolean("isactive"));
                                billStateInfos.put(businessKey, billStateInfo);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // On failure the state map may be empty or partial. Bills without state then
                    // show the metadata display name and the ended label.
                    logger.error(ex.getMessage(), ex);
                }
                // 过滤掉重复的单据
                List<String> bills = new ArrayList<>();
                String businessKey;
                for (DynamicObject dynamicObject : ret) {
                    businessKey = dynamicObject.getString("businesskey");
                    // Duplicate business keys keep only their first row in sort order. This is why
                    // a page can return fewer than limit rows.
                    if (!bills.contains(businessKey)) {
                        bills.add(businessKey);
                        String entraBillName = null;
                        Map<String, Object> billStateInfo = billStateInfos.get(businessKey);
                        if (billStateInfo != null) {
                            entraBillName = (String)billStateInfo.get(ENTRABILLNAME);
                        }
                        // When the executions give no bill name, the entity metadata display name
                        // is used.
                        if (WfUtils.isEmpty(entraBillName)) {
                            String entityNumber = dynamicObject.getString("entitynumber");
                            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                            entraBillName = entityType.getDisplayName().getLocaleValue();
                        }
                        dynamicObject.set("entrabillnameshow", entraBillName);
                        // Bills with an active execution are labelled running; all others,
                        // including those with no execution rows, are labelled ended.
                        if (billStateInfo != null && (Boolean)billStateInfo.get("isactive")) {
                            dynamicObject.set("subjectshow", WFMultiLangConstants.getRuningName().getLocaleValue());
                        } else {
                            dynamicObject.set("subjectshow", WFMultiLangConstants.getOveredName().getLocaleValue());
                        }
                        result.add(dynamicObject);
                    }
                }
            }
            return result;
        }
    }

    @Override
    public long getViewBillsCount(String processInstanceId, String filterSql, List<Object> paramsList) {
        String sql = null;
        List<Object> params = new ArrayList<>();
        Long procInstId = Long.valueOf(processInstanceId);
        // Uses the same choice as getViewBillsData: the relation rows of the instance if any
        // exist, otherwise its biz trace number and business key.
        long cirRelCount = getCirculateRelationEntityManager().countByFilter("id", new QFilter[] {new QFilter("procinstid", "=", procInstId)}, false);
        StringBuilder sqlTpl = new StringBuilder("select fid id,fbusinesskey businesskey, fentitynumber entitynumber from t_wf_circulaterelation WHERE ");
        if (cirRelCount < 1) {
            HistoricProcessInstanceEntity procInst = findById(procInstId, String.format("%s,%s", "biztraceno", "businessKey"));
            sqlTpl.append(" FBIZTRACENO = ? AND FBUSINESSKEY = ? ");
            params.add(procInst.getBizTraceNo());
            params.add(procInst.getBusinessKey());
        } else {
            sqlTpl.append(String.format(" FPROCINSTID = %s ", procInstId));
        }
        if (WfUtils.isNotEmpty(filterSql)) {
            sqlTpl.append(filterSql);
        }
        sql = sqlTpl.toString();
        params.addAll(paramsList);
        long count = 0;
        List<String> billIdAndNames = new ArrayList<>();
        String billIdAndName;
        try (DataSet ds = DB.queryDataSet("WFTASK.t_wf_circulaterelation", DBRoute.workflow, sql, params.toArray());) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                String businessKey = row.getString("businesskey");
                String entityNumber = row.getString("entitynumber");
                // The distinct key joins business key and entity number, for example
                // "1001_billform". It differs from the business-key-only deduplication in
                // getViewBillsData.
                billIdAndName = String.format("%s_%s", businessKey, entityNumber);
                // Each new pair increments the count once, so repeated relation rows for the same
                // bill are counted once.
                if (!billIdAndNames.contains(billIdAndName)) {
                    billIdAndNames.add(billIdAndName);
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public long getHiProinstanceCount(String billType, String entityNumber, String filterSql, List<Object> paramsList) {
        // Counts all ended instance types except NoCodeFlow, because isAuditFlow defaults to
        // false.
        return getHiProinstanceCount(billType, entityNumber, filterSql, paramsList, false);
    }

    @Override
    public long getHiProinstanceCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, boolean isAuditFlow) {
        // A null uid means no creator filter is applied.
        return innerGetCount(billType, entityNumber, filterSql, paramsList, null, isAuditFlow);
    }

    private long innerGetCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, String uid) {
    	return innerGetCount(billType, entityNumber, filterSql, paramsList, uid, false);
    }
    private long innerGetCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, String uid, boolean isAuditFlow) {
        String sql = null;
        String entityFilter = "";
        String billFilter = "";
        List<Object> params = new ArrayList<>();
        // A non-empty thread-local value only switches on a NoCodeFlow-only count. Its own text is
        // never bound.
        String noCodeFlow = ThreadLocalVariables.get();
        if (WfUtils.isNotEmpty(billType)) {
            // Bill type and entity number are collected in the same order as their %s slots below.
            billFilter = " and a.fbilltype=?";
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            entityFilter = " and a.fentitynumber=?";
            params.add(entityNumber);
        }
        String userFilter = "";
        if (WfUtils.isNotEmpty(uid)) {
            // uid is parsed as a Long and written inline, so a non-numeric uid throws.
            userFilter = " and a.fcreatorid=" + Long.valueOf(uid);
        }
        // Without filterSql no locale join is needed, and parameters start with the optional
        // NoCodeFlow name.
        if (WfUtils.isEmpty(filterSql)) {
            StringBuilder sqlTpl = new StringBuilder("select count(1) count from ");
            sqlTpl.append(getTableName()).append(" a WHERE a.fendtype<>'20' ");
            // 线程变量指定了无代码流程时，只统计无代码流程
            sqlTpl.append(WfUtils.isEmpty(noCodeFlow) ? "" : " and a.fprocesstype = ? ");
            // The three %s slots take the user, bill and entity filters in that order, at the
            // String.format below.
            sqlTpl.append(" %s %s %s");

            // 未指定无代码流程时，按 isAuditFlow 拼装 fprocesstype 过滤条件
            if (WfUtils.isEmpty(noCodeFlow)) {
                // The type filter depends on isAuditFlow only when no NoCodeFlow override is set.
                if (isAuditFlow) {
                    sqlTpl.append(String.format(" AND a.fprocesstype = '%s'", ModelType.AuditFlow.name()));
                }else {
                    // 排除无代码流程
                    sqlTpl.append(String.format(" AND a.fprocesstype != '%s'", ModelType.NoCodeFlow.name()));
                }
            }
            // 只统计已结束的流程实例
            sqlTpl.append(" AND a.fendtime is not null ");
            sql = String.format(sqlTpl.toString(), userFilter, billFilter, entityFilter);
            if (WfUtils.isNotEmpty(noCodeFlow)) {
                // The NoCodeFlow name goes to index 0 because its placeholder comes before the
                // bill and entity placeholders.
                params.add(0, ModelType.NoCodeFlow.name());
            }
        } else {
            StringBuilder sb = new StringBuilder();
            // Alias b of the locale table exists only in this branch, so only here can filterSql
            // use it.
            sb.append("select count(1) count from ").append(getTableName()).append(" a ")
                    .append("left join ").append(getMultiLangTableName()).append(" b ")
                    .append("on a.fid = b.fid and b.flocaleid = ? ")
                    .append("WHERE a.fendtype<>'20' ")
                    .append(WfUtils.isEmpty(noCodeFlow) ? "" : " and a.fprocesstype = ? ")
                    .append(" %s %s %s %s");

            // 未指定无代码流程时，按 isAuditFlow 拼装 fprocesstype 过滤条件
            if (WfUtils.isEmpty(noCodeFlow)) {
                if (isAuditFlow) {
                    sb.append(String.format(" AND a.fprocesstype = '%s'", ModelType.AuditFlow.name()));
                }else {
                    // 排除无代码流程
                    sb.append(String.format(" AND a.fprocesstype != '%s'", ModelType.NoCodeFlow.name()));
                }

            }
            // 只统计已结束的流程实例
            sb.append(" AND a.fendtime is not null ");

            // filterSql fills the fourth slot, after the user, bill and entity filters.
            sql = String.format(sb.toString(), userFilter, billFilter, entityFilter, filterSql);
            // The resulting order is locale, optional NoCodeFlow name, bill type, entity number,
            // then paramsList.
            params.add(0, RequestContext.get().getLang().toString());
            if (WfUtils.isNotEmpty(noCodeFlow)) {
                params.add(1, ModelType.NoCodeFlow.name());
            }
        }
        params.addAll(paramsList);
        long count = 0;
        try (DataSet ds = DB.queryDataSet("WFTASK.hiproinstCount", WfUtils.WFS, sql, params.toArray());) {
            Iterator<Row> iter = ds.iterator();
            // The count query returns one row. If there is none, the result stays 0.
            if (iter.hasNext()) {
                count = iter.next().getLong("count");
            }
        }
        return count;
    }

    private long innerGetUnionCount(String billType, String entityNumber,
                                    String filterSql, List<Object> paramsList,
                                    String uid, boolean isAuditFlow) {
        long count = 0;
        // Unlike innerGetCount, every returned row is added up. Its isAuditFlow argument comes
        // from the caller.
        try(DataSet ds = historicProcessInstanceCollector.innerGetUnionCount(billType, entityNumber, filterSql, paramsList, uid, isAuditFlow)){
            Iterator<Row> iter = ds.iterator();
            while(iter.hasNext()){
                count +=iter.next().getLong("count");
            }
        }
        return count;
    }

    /**
     * 通过父流程的实例找到子流程的实例.
     */
    @Override
    public List<HistoricProcessInstanceEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId) {
        // Returns only direct children, whatever their end type, newest first.
        QFilter q1 = new QFilter("superProcessInstanceId", "=", processInstanceId);
        QFilter[] qFilters = new QFilter[] {q1};
        EntityQueryBuilder eb = new EntityQueryBuilder<>(getEntityName(), qFilters, getSelectFields(), getManagedEntityClass())
                .orderBy("createDate" + " desc ");
        return findByQueryBuilder(eb);
    }

    @Override
    public List<Map<String, Object>> getEntityByUser(Long uid) {
        // Lists each distinct bill from instances the user created that have ended and whose end
        // type is not "20".
        String sql = "select distinct a.FENTRABILLNAME entityname,a.FENTITYNUMBER entitynumber, a.fbilltype billtype, a.fbusinesskey businesskey from " + getTableName()
                + " a  WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> ? ";
        Object[] params = new Object[] {uid, "20"};
        return WfUtils.getEntityProperties(sql, params);
    }
    @Override
    public List<HistoricProcessInstanceEntity> findNotEndProcessesByBusinesskey(String businesskey){
        // Returns instances still running for the business key, meaning endTime is null, newest
        // first.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey",businesskey)
                .addFilter("endTime", "is null", null).orderBy("createDate" + " desc ");
        return findByQueryBuilder(eb);
    }

    @Override
    public HistoricProcessInstanceEntity findLatestAuditflowInstanceByBusinessKey(String businessKey) {
        // The first top-level audit instance is returned at once. Otherwise the first row whose
        // parent is not in the list is returned. Example, newest first: [S2 with parent S1, S1
        // with parent P]; S1's parent P is not in the list, so S1 is returned.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey)
                .addFilter("processtype", ModelType.AuditFlow.name()).addFilter("endType", "!=", "20")
                .orderBy("createDate" + " desc ");
        List<HistoricProcessInstanceEntity> list = findByQueryBuilder(eb);
        if(list != null && !list.isEmpty()){
            Set<Long> allIds = new HashSet<>(list.size());
            for (HistoricProcessInstanceEntity entity : list) {
                if(WfUtils.isEmpty(entity.getSuperProcessInstanceId())){
                    return entity;
                }else{
                    allIds.add(entity.getId());
                }
            }
            if(!allIds.isEmpty()){
                for (HistoricProcessInstanceEntity entity : list) {
                    if(!allIds.contains(entity.getSuperProcessInstanceId())){
                        return entity;
                    }
                }
            }
        }
        // Returns null when there is no audit instance, or when every row's parent is also in the
        // list.
        return null;
    }

    @Override
    public HistoricProcessInstanceEntity findLatestAuditflowInstanceByProcessInstanceId(Long processInstanceId) {
        // The instance is returned only if it is an AuditFlow; any end type qualifies.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("id", processInstanceId)
                .addFilter("processtype", ModelType.AuditFlow.name())
                .orderBy("createDate" + " desc ");
        List<HistoricProcessInstanceEntity> list = findByQueryBuilder(eb);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    @Override
    public DynamicObjectCollection getApplyedProcess(EntityQueryParams entityQueryParams) {

        // The collector builds and runs the query from entityQueryParams; a null dataset yields an
        // empty collection.
        DataSet ds = historicProcessInstanceCollector.getHistoricProcessList(entityQueryParams);
        try (ds) {
            if (ds == null) {
                return new DynamicObjectCollection(new DynamicObjectType("PlainObject"), null);
            }
            return ORM.create().toPlainDynamicObjectCollection(ds);
        }
    }

    @Override
    public Long getApplyedProcessCount(EntityQueryParams entityQueryParams) {
        // The collector's count is cast to long, then boxed.
        return (long) historicProcessInstanceCollector.getHistoricProcessCount(entityQueryParams);
    }
}
