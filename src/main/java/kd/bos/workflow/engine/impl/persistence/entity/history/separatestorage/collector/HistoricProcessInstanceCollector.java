/*
 * Queries ended process instances that are spread over several history tables, one per
 * separate-storage key, and merges them into one result. Each public query gets the storage keys
 * from the base class and builds one selector per key. That selector is either an EntitySelector
 * built from QFilters or a DefaultSqlSelector built from hand-written SQL, and the list goes to
 * serialCollect or serialCollectDataCount. When more than one table is involved, the merged
 * DataSet is sorted again and cut to the requested page, because each table was paged on its own.
 * Every query excludes rows with endtype '20' and rows without an end time, and the listing and
 * QFilter paths also keep only top-level instances whose parent id is 0.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.collector;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.AbstractCollector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.DefaultSqlSelector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.EntitySelector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.ISelector;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

/**
 * 流程实例历史表的数据收集器
 */
public class HistoricProcessInstanceCollector extends AbstractCollector {
    private static final String ENTRABILLNAME = "entrabillname";

    @Override
    protected String getOriginalEntityNumber() {
        // The base entity number handed to AbstractCollector; per-table entity and table names
        // below are derived from the storage key instead.
        return "wf_hiprocinst";
    }

    /**
     * 查询登录人发起且已结束的流程
     *
     * @param uid          发起人id
     * @param billType     单据类型
     * @param entityNumber 实体编码
     * @param start        起始行
     * @param limit        条数
     * @param filterSql    附加过滤语句
     * @param paramsList   附加过滤语句的参数
     * @param orderBy      排序语句
     * @return 结果集
     */
    public DataSet getHiProinstanceByStartuserid(String uid, String billType, String entityNumber,
                                                 int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {

        // One SQL selector per storage key; each asks its table for the first start+limit rows so
        // that the merged set still holds every candidate for the requested page.
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(key -> {
            iSelectors.add(getHiProinstanceByStartuserid(key, uid, billType, entityNumber, start, limit, filterSql, paramsList,orderBy));
        });
        DataSet result = serialCollect(iSelectors);
        if (result != null) {
            if (iSelectors.size() == 1) {
                // With a single table the SQL was already ordered, so only the page window is cut,
                // e.g. start=20, limit=10 keeps rows 20 to 29 of the 30 fetched.
                return result.limit(start, limit);
            } else {
                StringBuilder orderBySb = new StringBuilder();
                if (WfUtils.isNotEmpty(orderBy)) {
                    // 给排序字段赋别名，避免出现排序字段中存在同名字段，导致数据集排序失败
                    orderBySb.append(getAliasOrderByStr(orderBy, "applyed")).append(",");
                }

                // End time descending is always the last sort key, matching the ORDER BY each
                // table query used, so the merged order agrees with a single-table order.
                orderBySb.append("endtime desc");

                // The order string is split on commas into separate sort fields for
                // DataSet.orderBy; paging happens only after the merge, e.g. two tables giving 30
                // rows each for start=20, limit=10 are sorted together and rows 20 to 29 of the 60
                // are kept.
                result = result.orderBy(orderBySb.toString().split(",")).limit(start, limit);
            }

        }
        return result;
    }

    /**
     * 查询历史流程
     *
     * @param entityQueryParams 参数对象
     * @return 结果集
     */
    public DataSet getHistoricProcessList(EntityQueryParams entityQueryParams) {
        // Storage keys here depend on the query's source, unlike the start-user listing, which
        // takes the default key list.
        List<String> separateStorageKeys = getSeparateStorageKeys(entityQueryParams.getSource());
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        //对应多张历史流程实例表查询
        separateStorageKeys.forEach(key -> iSelectors.add(getHistoricProcess(key, entityQueryParams)));
        DataSet result = serialCollect(iSelectors);
        if (result != null) {
            if (iSelectors.size() == 1) {
                return result.limit(entityQueryParams.getStart(), entityQueryParams.getLimit());
            } else {
                StringBuilder orderBySb = new StringBuilder();
                // The merged set is re-sorted with the original order-by, while each table query
                // used getOrderBySql; without an original order-by the merged rows are paged in
                // the order serialCollect returned them.
                if (WfUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getOriginalOrderBySql())) {
                    orderBySb.append(entityQueryParams.getMainEntityQueryParams().getOriginalOrderBySql());
                }
                if (orderBySb.length() > 0) {
                    result = result.orderBy(orderBySb.toString().split(","));
                }

                result = result.limit(entityQueryParams.getStart(), entityQueryParams.getLimit());
            }
        }
        return result;
    }

    /**
     * 查询某个分隔子表的子结果集
     *
     * @param separateStorageKey 分隔表的key
     * @param entityQueryParams  参数对象
     * @return 选择器
     */
    private EntitySelector getHistoricProcess(String separateStorageKey, EntityQueryParams entityQueryParams) {

        String hiProcTableName = EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey);

        // Every per-table query uses the same field list and filters, so the merged rows share one
        // column layout.
        String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();

        // 组装过滤条件
        QFilter[] qFilters = buildHistoricProcessQfilter(entityQueryParams);

        String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
        return createEntitySelector("WfTaskCenter.getHistoricProcess", hiProcTableName, queryFields, qFilters, orderby,
                entityQueryParams.getStart(), entityQueryParams.getLimit(), separateStorageKey);
    }

    /**
     * 组装查询历史流程实例分隔表数据的过滤条件
     *
     * @param entityQueryParams 参数对象
     * @return 查询分表数据的过滤条件
     */
    private QFilter[] buildHistoricProcessQfilter(EntityQueryParams entityQueryParams) {
        List<QFilter> qFilterList = new ArrayList<>();
        // With no user id, ended instances of all creators are matched; otherwise only those
        // created by that user.
        if (entityQueryParams.getUserId() == null) {
            QFilter qFilter = new QFilter("endtime", "is not null", null).and(new QFilter("endtype", "<>", "20"));
            qFilterList.add(qFilter);
        } else {
            QFilter qFilter = new QFilter("creatorid", "=", entityQueryParams.getUserId()).and(new QFilter("endtime", "is not null", null))
                    .and(new QFilter("endtype", "<>", "20"));
            qFilterList.add(qFilter);
        }

        //过滤子流程
        qFilterList.add(new QFilter("superprocessinstanceid", "=", 0));
        //流程类型相关
        String noCodeFlow = ThreadLocalVariables.get();
        // A process type held in the current thread's ThreadLocalVariables narrows results to that
        // type; when it is empty no type filter is added.
        if (WfUtils.isNotEmpty(noCodeFlow)) {
            qFilterList.add(new QFilter("processtype", "=", noCodeFlow));
        }

        List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
        // Caller-supplied filters are appended after the fixed ones and are joined with them by
        // AND in the resulting array.
        if (params != null && params.size() > 0) {
            qFilterList.addAll(params);
        }
        return qFilterList.stream().toArray(QFilter[]::new);
    }

    /**
     * 查询已办数据条数
     *
     * @param entityQueryParams 将代表界面传给后台的公共属性都放在对象中
     * @return 返回的数据条数
     */
    public int getHistoricProcessCount(EntityQueryParams entityQueryParams) {
        List<String> separateStorageKeys = getSeparateStorageKeys(entityQueryParams.getSource());
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        // Uses the same filters as the listing, so counts and listed rows match; the per-table
        // selectors are combined by serialCollectDataCount.
        separateStorageKeys.forEach(key -> iSelectors.add(getHistoricProcessCount(key, entityQueryParams)));
        return serialCollectDataCount(iSelectors);
    }

    /**
     * 获取某个具体的数据库表中的数据条数
     *
     * @param separateStorageKey 分表key
     * @param entityQueryParams  公共参数对象
     * @return 实体选择器对象，包含最终sql等信息
     */
    private EntitySelector getHistoricProcessCount(String separateStorageKey, EntityQueryParams entityQueryParams) {
        String hiProcTableName = EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey);

        // 组装查询分表数据的过滤条件
        QFilter[] qFilters = buildHistoricProcessQfilter(entityQueryParams);
        return createEntitySelector("WfTaskCenter.getHistoricProcessCount", hiProcTableName, qFilters, separateStorageKey);
    }

    /**
     * 获取登录人发起的已结束流程数量
     *
     * @param billType     单据类型
     * @param entityNumber 实体编码
     * @param filterSql    附加过滤语句
     * @param paramsList   附加过滤语句的参数
     * @param uid          发起人id
     * @param isAuditFlow  是否只统计审批流
     * @return 各分表的数量结果集
     */
    public DataSet innerGetUnionCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, String uid, boolean isAuditFlow) {
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(key -> {
            iSelectors.add(innerGetUnionCount(key, billType, entityNumber, filterSql, paramsList, uid, isAuditFlow));
        });
        // Returns one count query result per table; this method does not add the counts up.
        return serialCollect(iSelectors);
    }

    private DefaultSqlSelector innerGetUnionCount(String separateStorageKey, String billType, String entityNumber, String filterSql, List<Object> paramsList, String uid, boolean isAuditFlow) {
        String hiProcTableName = TableNameConstant.getHiProcInstTableName(separateStorageKey);
        // The multilingual companion table is the main table name plus the suffix _l.
        String hiProcMultiLTableName = String.format("%s_l", hiProcTableName);

        String sql = null;
        String entityFilter = "";
        String billFilter = "";
        List<Object> params = new ArrayList<>();
        if (WfUtils.isNotEmpty(billType)) {
            // Placeholders are collected in SQL order, bill type before entity number, so params
            // must be added in that same order.
            billFilter = " and a.fbilltype=?";
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            entityFilter = " and a.fentitynumber=?";
            params.add(entityNumber);
        }
        String userFilter = "";
        if (WfUtils.isNotEmpty(uid)) {
            // The creator id is inlined as a number rather than bound; a non-numeric uid makes
            // Long.valueOf throw NumberFormatException.
            userFilter = " and a.fcreatorid=" + Long.valueOf(uid);// uid经权限过滤后应该是数字类型
        }
        if (WfUtils.isEmpty(filterSql)) {
            StringBuilder sqlTpl = new StringBuilder("select count(1) count from ");
            sqlTpl.append(hiProcTableName).append(" a WHERE a.fendtype<>'20' ");
            // The three %s slots receive the user, bill and entity filters in that order, and any
            // empty filter leaves its slot blank.
            sqlTpl.append(" %s %s %s");
            if (isAuditFlow) {
                sqlTpl.append(String.format(" AND a.fprocesstype = '%s'", ModelType.AuditFlow.name()));
            }
            sqlTpl.append(" AND a.fendtime is not null ");
            sql = String.format(sqlTpl.toString(), userFilter, billFilter, entityFilter);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("select count(1) count from ").append(hiProcTableName).append(" a ").append("left join ")
                    .append(hiProcMultiLTableName).append(" b ").append("on a.fid = b.fid and b.flocaleid = ? ")
                    .append(" WHERE a.fendtype<>'20' ").append(" %s %s %s %s");
            if (isAuditFlow) {
                sb.append(String.format(" AND a.fprocesstype = '%s'", ModelType.AuditFlow.name()));
            }
            sb.append(" AND a.fendtime is not null ");
            sql = String.format(sb.toString(), userFilter, billFilter, entityFilter, filterSql);
            // The locale is inserted at index 0 because the join's placeholder comes before the
            // bill and entity placeholders in the SQL text.
            params.add(0, RequestContext.get().getLang().toString());
        }
        // paramsList belongs to filterSql, which sits after all other placeholders, so it is
        // appended last in both branches.
        params.addAll(paramsList);
        return createDefaultSelector("WFTASK.hiproinstCount", sql, params, separateStorageKey);
    }

    private DefaultSqlSelector getHiProinstanceByStartuserid(String separateStorageKey, String uid, String billType, String entityNumber,
                                                             int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
        String hiProcTableName = TableNameConstant.getHiProcInstTableName(separateStorageKey);
        String hiProcMultiLTableName = String.format("%s_l", hiProcTableName);

        String lang = RequestContext.get().getLang().toString();

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";

        // Each multilingual column is read through a SQL fragment that uses alias a for the main
        // table and b for the locale-joined _l table.
        String entraBillNameSQL = WfMultiLangUtils
                .getGeneralLangSQL(EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey), masterTableAlias, multiLangTableAlias,
                        "fentrabillname", "entrabillnameshow", "entrabillname");

        String subjectSQL = WfMultiLangUtils
                .getGeneralLangSQL(EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey), masterTableAlias, multiLangTableAlias,
                        "fsubject", "subjectshow", "subject");

        String nameSQL = WfMultiLangUtils
                .getGeneralLangSQL(EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey), masterTableAlias, multiLangTableAlias,
                        "FNAME", "proandversion", "name");

        StringBuilder sqlSb = new StringBuilder();
        // Fetches the first start+limit rows rather than one page, e.g. start=20, limit=10 gives
        // TOP 30, so the caller can page after merging tables.
        sqlSb.append(String.format("SELECT top %s", start + limit));
        sqlSb.append(" a.fid id,");
        sqlSb.append(entraBillNameSQL).append(",");
        sqlSb.append(subjectSQL).append(",");
        sqlSb.append("a.fbillno billno,");
        sqlSb.append("a.fcreateDate createdate,");
        sqlSb.append("a.fendtime endtime,");
        sqlSb.append("a.fprocesstype processtype,");
        sqlSb.append("a.fduration duration,");
        sqlSb.append("a.frealduration realduration,");
        ResManager.loadKDString("小时", "HistoricProcessInstanceEntityManagerImpl_1", "bos-wf-engine", new Object[0]);
        boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar();
        // Handling time comes from the real duration only when the work calendar is both switched
        // on and enabled; otherwise the raw duration is used.
        if (isOpenWorkCalendar && WfConfigurationUtil.enableWorkCalendar()) { //开启工作日历时
            sqlSb.append(" a.frealduration handletimemillis,");//实际运行时长，排除非工作日和挂起时间
            // fbusinesskey is selected under the alias handletime, the same way the total-duration
            // columns below reuse it.
            sqlSb.append(" a.fbusinesskey handletime,");
        } else {
            sqlSb.append(" a.fduration handletimemillis,");//纯处理时间差，包括非工作日和挂起时间
            sqlSb.append(" a.fbusinesskey handletime,");
        }
        sqlSb.append(" a.fduration totalhandledurationmillis,");//用于临时存放总处理时长
        sqlSb.append(" a.fbusinesskey totalhandleduration,");//用于临时存放总处理时长
        sqlSb.append("a.fpriorityshow priorityshow,");
        sqlSb.append(nameSQL);
        // The locale placeholder in the join condition is the first parameter, which is why lang
        // is added to params before uid.
        sqlSb.append(" FROM ").append(hiProcTableName).append(" a LEFT JOIN ").append(hiProcMultiLTableName)
                .append(" b ON a.fid = b.fid ").append(" AND b.flocaleid = ?");
        sqlSb.append(" WHERE a.fcreatorid = ? AND a.fendtime Is NOT NULL ");
        sqlSb.append(WfUtils.isEmpty(billType) ? "" : "AND a.fbilltype = ? ");
        sqlSb.append(" AND a.fendtype <>'20' ");
        sqlSb.append(" AND a.fsuperprocinstid = 0 ");
        sqlSb.append(WfUtils.isEmpty(entityNumber) ? "" : "AND a.FENTITYNUMBER = ? ");
        sqlSb.append(WfUtils.isNotEmpty(filterSql) ? filterSql : " ");
        // A caller order-by is placed before end time descending; when it is empty the clause is
        // only end time descending.
        sqlSb.append(String.format(" ORDER BY %s a.FENDTIME DESC", WfUtils.isEmpty(orderBy) ? "" : orderBy + ","));

        // Parameter order must follow placeholder order in the SQL: locale, creator id, optional
        // bill type, optional entity number, then filterSql's own values.
        List<Object> params = new ArrayList<>();
        params.add(lang);
        // Unlike the count query, the creator id is bound as a parameter here, and it is parsed
        // with Long.valueOf, so a null or non-numeric uid fails.
        params.add(Long.valueOf(uid));
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            params.add(entityNumber);
        }
        params.addAll(paramsList);
        return createDefaultSelector("WfTaskCenter.t_wf_hiprocinst.queryGridData", sqlSb.toString(), params, separateStorageKey);
    }


}
