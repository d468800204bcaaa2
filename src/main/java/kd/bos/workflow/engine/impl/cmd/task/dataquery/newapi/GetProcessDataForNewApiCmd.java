/*
 * Prepares select fields, filters and result rows for workflow list queries driven by
 * MessageCenterParams. buildQueryFields loads the list fields from the message center service when
 * none are given, adds order-by keys for some done queries, maps each field to a select expression
 * and appends computed columns per query type. buildQFilters combines a user filter for done
 * tasks, an optional starter filter for delegated process queries and the main entity filters.
 * buildQueryResult turns rows into maps keyed by list field with a localized state label, and
 * buildQFiltersToSql turns the caller filters into SQL parts for to-do and done queries.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.ProcessDataCollectorCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 工作流单据列表处理类.
 * 
 * @descioption kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.GetProcessDataForNewApiCmd
 *
 * @param <T>
 *            数据处理结果集
 */
public class GetProcessDataForNewApiCmd<T> extends ProcessDataCollectorCmd<T> {
    /**
     * queryType and messageCenterParams are read by every builder here and must be set before any
     * of them is called; execute returns null, so subclasses supply the result.
     */
    protected String queryType;
    protected MessageCenterParams messageCenterParams;
    public Log logger = LogFactory.getLog(this.getClass());

    @Override
    public T execute(CommandContext commandContext) {
        return null;
    }

    /**
     * 设置查询字段.
     * 
     * @param entityQueryParams
     *            数据查询参数
     */
    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {
        // Default fields are loaded even when entityQueryParams is null, so messageCenterParams is
        // filled before the early return.
        if (messageCenterParams.getListFields() == null || messageCenterParams.getListFields().size() == 0) {
            messageCenterParams.setListFields(getMessasgeCenterFields(queryType));
        }
        if (entityQueryParams == null) {
            return;
        }
        // Order-by keys are added to the list fields before the select list is built, so for those
        // query types the sort columns are selected too.
        dealQueryFieldsByOrderBy();
        getQueryFields(entityQueryParams);
        String queryField = "";
        switch (queryType) {
            case "handled":
                // Done tasks add the task type under the alias d_type, plus the time column.
                queryField = "type d_type,time";
                break;
            case "applyed":
                boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar();
                // handletimemillis comes from realdurationinmillis only when both work-calendar
                // settings are on; otherwise it comes from durationinmillis.
                if (isOpenWorkCalendar && WfConfigurationUtil.enableWorkCalendar()) {
                    queryField += "realdurationinmillis handletimemillis ,";
                } else {
                    queryField += "durationinmillis handletimemillis,";
                }
                queryField += "durationinmillis totalhandledurationmillis,";
                queryField += "durationinmillis duration, realdurationinmillis realduration";
                break;
            default:
                break;
        }

        String sql = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
        // Extra columns are appended only when a select list already exists; e.g.
        // "subject,starttime" for a done query becomes "subject,starttime,type d_type,time". If no
        // select list exists, sql stays null and the extra columns are dropped.
        if (WfUtils.isNotEmpty(queryField) && (entityQueryParams.getMainEntityQueryParams().getQueryALLFields() != null)) {
            sql += "," + queryField;
        }
        entityQueryParams.getMainEntityQueryParams().setQueryALLFields(sql);
    }

    private List<String> getMessasgeCenterFields(String querytype) {
        // Each returned map contributes its "fieldKey" value, in the order the service returns
        // them; a map without that key contributes null.
        IMessageCenterService service = (IMessageCenterService)ServiceFactory.getService("MessageCenterService");
        List<Map<String, String>> fieldsMap = service.getTaskAndMessageFields(querytype);
        List<String> fields = new ArrayList<String>(fieldsMap.size());
        for (Map<String, String> map : fieldsMap) {
            fields.add(map.get("fieldKey"));
        }
        return fields;
    }

    /**
     * 工作流单据列表查询字段.
     * 
     * @param entityQueryParams
     */
    private void getQueryFields(EntityQueryParams entityQueryParams) {
        // The HashSet drops duplicate names but does not keep list order, so the column order in
        // the select list is not fixed.
        Set<String> listFields = new HashSet<String>(messageCenterParams.getListFields());
        Map<String, String> formFieldMap = getFilterFieldsMapping(queryType);
        // optypeshow is selected from entityname whatever the mapping held for it.
        formFieldMap.put("optypeshow", "entityname");
        // 拼接查询主实体的字段
        StringBuilder stringBuilder = new StringBuilder();
        for (String fieldName : listFields) {
            if (WfUtils.isNotEmpty(fieldName)) {
                String newName = formFieldMap.get(fieldName);
                // A mapped field becomes "source alias", e.g. optypeshow gives "entityname
                // optypeshow"; a field with no mapping is selected under its own name.
                String fieldsql = newName + " " + fieldName;
                if (WfUtils.isEmpty(newName)) {
                    fieldsql = fieldName;
                }
                stringBuilder.append(fieldsql).append(",");
            }
        }
        // With no usable field, the existing select list is left as it was.
        if (stringBuilder.length() > 0) {
            // 拼接查询列表信息所需要的选择字段，并移除最后一个逗号
            String re = stringBuilder.toString();
            // Drops the trailing comma, e.g. "a,b," becomes "a,b".
            re = re.substring(0, re.length() - 1);
            entityQueryParams.getMainEntityQueryParams().setQueryALLFields(re);
        }
    }

    /**
     * 无需设置orderby.
     * 
     * @param entityQueryParams
     *            数据查询参数
     */
    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {
    }

    /**
     * 设置查询表查询参数.
     * 
     * @param entityQueryParams
     *            数据查询参数
     */
    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        List<QFilter> filterScheme = new ArrayList<QFilter>();
        // 已办只能查自己的
        if ("handled".equals(queryType)) {
            // The done-task filter joins the user, the types from getType and the execution types
            // from getExecutionType with AND, and goes first in the final list.
            List<String> type = getType();
            List<String> executionType = getExecutionType();
            filterScheme.add(new QFilter("userid", "=", entityQueryParams.getUserId())
                .and(new QFilter("type", "in", type)).and(new QFilter("executiontype", "in", executionType)));
        }
        // Caller filters from getQfilter are handed to dealQFilterByQueryType; a null result is
        // treated as an empty list.
        List<QFilter> qFilterList = getQfilter(messageCenterParams, queryType);
        if (qFilterList == null) {
            qFilterList = new ArrayList<QFilter>();
        }
        Map<String, Object> params = messageCenterParams.getParams();
        dealQFilterByQueryType(queryType, entityQueryParams, qFilterList);
        if (params != null && params.size() > 0) {
            // queryDelegate counts as true for a Boolean true or for a String that
            // Boolean.parseBoolean accepts, such as "TRUE"; any other type, or a missing key,
            // means false.
            Object queryDelegate = params.get("queryDelegate");
            boolean isDelegate = false;
            if (queryDelegate instanceof String) {
                isDelegate = Boolean.parseBoolean((String)queryDelegate);
            } else if (queryDelegate instanceof Boolean) {
                isDelegate = (boolean)queryDelegate;
            }
            // For delegated process queries, rows are limited to those the caller started or
            // created, and the user id on entityQueryParams is cleared to null.
            if (isDelegate && ("toApply".equals(queryType) || "applyed".equals(queryType))) {
                filterScheme.add(new QFilter("startuserid", "=", messageCenterParams.getUserId())
                    .or(new QFilter("creatorid", "=", messageCenterParams.getUserId())));
                entityQueryParams.setUserId(null);
            }
        }

        // Final order is the done-task filter, the delegate filter, then the main entity filters;
        // the new list replaces the existing one.
        if (CollectionUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getQFilter())) {
            filterScheme.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
        }

        entityQueryParams.getMainEntityQueryParams().setQFilter(filterScheme);
    }

    /**
     * 处理数据库查询结果.
     * 
     * @param dynamicObjects
     *            数据
     * @return 返回list表格处理结果
     */
    @Override
    protected Map<String, Object> buildQueryResult(DynamicObjectCollection dynamicObjects) {
        // The result always holds a "data" list, which is empty when there are no rows.
        Map<String, Object> result = new HashMap<String, Object>();
        List<Map<String, Object>> listRe = new ArrayList<Map<String, Object>>();
        result.put("data", listRe);
        if (dynamicObjects == null) {
            return result;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> re = new HashMap<String, Object>();
            // Each row map gets one entry per non-empty list field, read by name from the row.
            for (String fieldName : messageCenterParams.getListFields()) {
                if (WfUtils.isNotEmpty(fieldName)) {
                    Object value = dynamicObject.get(fieldName);
                    re.put(fieldName, value);
                    if ("handlestate".equals(fieldName) || "suspensionstate".equals(fieldName)) {
                        // State values must be a String or null; null becomes "" and yields a null
                        // label. If both handlestate and suspensionstate are listed, whichever
                        // comes later in the list sets handlestatedesc.
                        re.put("handlestatedesc", getHandleStateDesc(value == null ? "" : (String)value));
                    }
                }
            }
            listRe.add(re);
        }
        return result;
    }

    private String getHandleStateDesc(String handleState) {
        // Each known state code maps to a localized label through ResManager, each with its own
        // resource key; "1" and "2" give the running and suspended labels, and any other code
        // gives null. A null argument would throw, since a switch on a null String fails.
        switch (handleState) {
            case "dismissed":
                return ResManager.loadKDString("被驳回", "GetProcessDataForNewApiListCmd_1", "bos-wf-engine");
            case "willApproval":
                return ResManager.loadKDString("待审批", "GetProcessDataForNewApiListCmd_2", "bos-wf-engine");
            case "freeze":
                return ResManager.loadKDString("已冻结", "GetProcessDataForNewApiListCmd_3", "bos-wf-engine");
            case "willHandled":
                return ResManager.loadKDString("待处理", "GetProcessDataForNewApiListCmd_4", "bos-wf-engine");
            case "unConverted":
                return ResManager.loadKDString("待转换", "GetProcessDataForNewApiListCmd_5", "bos-wf-engine");
            case "converted":
                return ResManager.loadKDString("已转换", "GetProcessDataForNewApiListCmd_6", "bos-wf-engine");
            case "converting":
                return ResManager.loadKDString("转换中", "GetProcessDataForNewApiListCmd_7", "bos-wf-engine");
            case "manualSuspended":
                return ResManager.loadKDString("已挂起", "GetProcessDataForNewApiListCmd_8", "bos-wf-engine");
            case "approve":
                return ResManager.loadKDString("已同意", "GetProcessDataForNewApiListCmd_9", "bos-wf-engine");
            case "reject":
                return ResManager.loadKDString("已驳回", "GetProcessDataForNewApiListCmd_10", "bos-wf-engine");
            case "forceReject":
                return ResManager.loadKDString("已强制驳回", "GetProcessDataForNewApiListCmd_11", "bos-wf-engine");
            case "terminate":
                return ResManager.loadKDString("已终止", "GetProcessDataForNewApiListCmd_12", "bos-wf-engine");
            case "handled":
                return ResManager.loadKDString("已处理", "GetProcessDataForNewApiListCmd_13", "bos-wf-engine");
            case "1":
                return ResManager.loadKDString("正在运行", "GetProcessDataForNewApiListCmd_14", "bos-wf-engine");
            case "2":
                return ResManager.loadKDString("挂起", "GetProcessDataForNewApiListCmd_15", "bos-wf-engine");
            default:
                return null;
        }
    }

    protected Map<String, List<Object>> buildQFiltersToSql(boolean isFormCount) {
        Map<String, List<Object>> filterSqlAndParams = new HashMap<String, List<Object>>();

        // These are the same caller filters that buildQFilters uses; none, or a null list, gives
        // an empty map.
        List<QFilter> scheme = getQfilter(messageCenterParams, queryType);
        if (scheme == null) {
            scheme = new ArrayList<QFilter>();
        }

        if (scheme.size() == 0) {
            return filterSqlAndParams;
        }
        WorkflowFormService workflowFormService = WorkflowFormService.create();
        for (QFilter qp : scheme) {
            // Each filter is handed to analyzeHandlestateFilter before any SQL is built.
            workflowFormService.analyzeHandlestateFilter(qp);
        }
        // To-do variants use the wf_msg_center form and pass true plus isFormCount to
        // buildToHandleFilter. In the else-if, && binds tighter than ||, so transferHandled always
        // reaches buildHandledTaskFilter, while handled and delegateHandled reach it only when
        // either of the two history-task settings is off. Every other case returns an empty map.
        if ("toHandle".equals(queryType) || "transferToHandle".equals(queryType) || "delegateToHandle".equals(queryType)) {
            filterSqlAndParams = WorkflowFormService.create().buildToHandleFilter(queryType, "wf_msg_center", scheme, true, isFormCount);
        } else if ("transferHandled".equals(queryType) || ("handled".equals(queryType) || "delegateHandled".equals(queryType))
            && (!WfConfigurationUtil.isHiTaskSingleTableQuery() || !WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete())) {
            filterSqlAndParams = WorkflowFormService.create().buildHandledTaskFilter(queryType, scheme, isFormCount);
        }

        return filterSqlAndParams;
    }

    /**
     * 将排序字段补充到列表查询字段中.
     */
    private void dealQueryFieldsByOrderBy() {
        // Applies only to delegateHandled, handled and applyed queries that already have list
        // fields and at least one order-by entry.
        if (("delegateHandled".equals(queryType) || "handled".equals(queryType) || "applyed".equals(queryType))
            && messageCenterParams.getListFields() != null && messageCenterParams.getListFields().size() > 0) {
            if (messageCenterParams.getOrderByFields() == null || messageCenterParams.getOrderByFields().size() <= 0) {
                return;
            }
            // Missing order-by keys are appended after the existing fields, e.g. fields [subject]
            // with order-by keys createdate and subject give [subject, createdate]; the new list
            // replaces the old one.
            List<String> fie = new ArrayList<String>();
            fie.addAll(messageCenterParams.getListFields());
            for (Map.Entry<String, String> field : messageCenterParams.getOrderByFields().entrySet()) {
                if (!fie.contains(field.getKey())) {
                    fie.add(field.getKey());
                }
            }
            messageCenterParams.setListFields(fie);
        }
    }

}
