package kd.bos.workflow.engine.impl.persistence.entity.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.format.FormatObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

import org.apache.commons.lang.StringUtils;

public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

    @Override
    public DynamicObjectCollection getToHandleTasksByParticipantIdForMC(String uid, String billType, String entityNumber, int start, int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy) {
        //t_wf_task
        String taskAlias = "a";
        //t_wf_task_L
        String taskLangAlias = "b";
        //t_wf_participant
        String participantAlias = "c";
        //t_wf_task_A
        String taskSplitAlias = "d";
        String currentSubject_sql = "";
        //t_wf_participant_L
        String participantLangAlias = "cl";

        // 国际化sql
        String sql_entityname = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fentityName", "entityname", "entityname");
        String sql_startname = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "FSTARTNAME", "startname", "startname");
        String sql_subject = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fsubject", "subject", "subject");
        String sql_name = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fname", "name", "name");
        String sql_sendername = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fsendername", "sendername", "sendername");
        String sql_priorityshow = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fentityName", "priorityshow", "entityname");
        String sql_optypeshow = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fentityName", "optypeshow", "entityname");
        String sql_sendernameformat = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fsendernameformat", "sendernameformat", "sendernameformat");
        String sql_startnameformat = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fstartnameformat", "startnameformat", "startnameformat");
        // 当前主题国际化
        currentSubject_sql = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantAlias, participantLangAlias, "fcurrentsubject", "currentsubject", "currentsubject");
        String sql_sourcename = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fsourcename", "sourcename", "sourcename");

        // end type to exclude: the opposite of the requested show type
        String endType = "";
        if (WfUtils.isNotEmpty(showType)) {
            if ("mobile".equals(showType)) {
                endType = "pc";
            } else {
                endType = "mobile";
            }
        }

        String whereCondition = WfUtils.isEmpty(endType) ? " " : " AND " + taskAlias + ".fendtype != '" + endType + "' ";
        String entityNumberCondition = WfUtils.isEmpty(entityNumber) ? " " : "and " + taskAlias + ".fentitynumber = ? ";
        String billTypeCondition = WfUtils.isEmpty(billType) ? " " : "and " + taskAlias + ".fbilltype = ? ";

        String fiterSqlCondition = WfUtils.isEmpty(fiterSql) ? " " : fiterSql;
        String billEntityNumber = WfUtils.isNotEmpty(entityNumber) ? entityNumber : billType;
        JSONObject json = TaskExtendFieldUtil.getTaskBusinessSelectFields(this.getEntityName(), billEntityNumber, taskAlias, taskLangAlias, taskSplitAlias);
        StringBuilder sql = (new StringBuilder()).append("select top ").append(start + limit).append(" ")
                .append(taskAlias).append(".fid id").append(", ")
                .append(taskAlias).append(".FHANDLESTATE handlestate").append(", ")
                .append(taskAlias).append(".FSUSPENSIONSTATE suspensionstate").append(", ")
                .append(sql_name).append(", ").append(sql_sendername).append(", ").append(sql_sendernameformat).append(", ").append(sql_entityname).append(", ").append(sql_startname)
                .append(", ").append(sql_startnameformat)
                .append(",").append(sql_subject)
                .append(", ").append(sql_priorityshow).append(", ").append(sql_optypeshow).append(", ").append(currentSubject_sql)
                .append(", ").append(sql_sourcename)
                .append(", ").append(taskAlias).append(".FISACTIVE active").append(", ").append(taskAlias).append(".fbillno billno").append(", ")
                .append(taskAlias).append(".fprocesstype processtype").append(", ").append(taskAlias).append(".FBIZTRACENO biztraceno").append(", ")
                .append(participantAlias).append(".FPRIORITY priority").append(", ").append(participantAlias).append(".ftype \"type\"").append(", ").append(json.getString("taskBusinessFieldStr"))
                .append(taskAlias).append(".fextendformat bizformat").append(", ")
                .append(participantAlias).append(".FCREATEDATE createdate").append(", ")
                .append(participantAlias).append(".FPROCDEFID processdefid,").append(participantAlias).append(".fname procdefname").append(" ")
                .append("from t_wf_participant ").append(participantAlias).append(" ")
                .append("left join t_wf_participant_l ").append(participantLangAlias).append(" on ").append(participantAlias).append(".fid=").append(participantLangAlias).append(".fid ").append("and ").append(participantLangAlias).append(".flocaleid = ?").append(" ")
                .append("left join t_wf_task ").append(taskAlias).append(" on ").append(participantAlias).append(".ftaskid = ").append(taskAlias).append(".fid and ").append(participantAlias).append(".ftaskid>0 and ")
                .append(participantAlias).append(".fuserid = ? and ").append(participantAlias).append(".fcompositetaskid = 0 and ")
                .append(participantAlias).append(".fisdisplay = '1'").append(" ")
                .append("left join t_wf_task_A ").append(taskSplitAlias).append(" on ").append(taskAlias).append(".fid = ").append(taskSplitAlias)
                .append(".fid ")
                .append("left join t_wf_task_l ").append(taskLangAlias).append(" on ").append(taskAlias).append(".fid=").append(taskLangAlias).append(".fid ").append("and ").append(taskLangAlias).append(".flocaleid = ?").append(" ")
                .append("where ").append(participantAlias).append(".ftaskid>0 and ").append(participantAlias).append(".fuserid = ? and ").append(participantAlias).append(".fcompositetaskid = 0 and ").append(taskAlias).append(".FISDISPLAY = '1' and ")
                .append(participantAlias).append(".fisdisplay = '1' ").append(whereCondition).append(entityNumberCondition).append(billTypeCondition).append(fiterSqlCondition).append(" ")
                .append("order by ");
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(orderBy).append(",");
            if (orderBy.contains("fcreatedate")) {
                sql.append(" ").append(participantAlias).append(".FPRIORITY desc;");
            } else {
                sql.append(" ").append(participantAlias).append(".FPRIORITY desc, ").append(participantAlias).append(".FCREATEDATE desc;");
            }
        } else {
            sql.append(" ").append(participantAlias).append(".FPRIORITY desc, ").append(participantAlias).append(".FCREATEDATE desc;");
        }

        List<Object> sqlParams = new ArrayList();
        String lang = RequestContext.get().getLang().toString();
        if (WfUtils.isEmpty(entityNumber)) {
            sqlParams.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid)));
        } else {
            sqlParams.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid), entityNumber));
        }

        if (WfUtils.isNotEmpty(billType)) {
            sqlParams.add(billType);
        }

        if (paramsList != null && paramsList.size() > 0) {
            sqlParams.addAll(paramsList);
        }

        DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryMCGridData", DBRoute.workflow, sql.toString(), sqlParams.toArray());
        Throwable primaryError = null;

        try {
            DynamicObjectCollection taskDataCollection = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            Map<Long, Object> procDefNameMap = new HashMap<>();
            if (WfConfigurationUtil.isMsgCenterShowProcName() && resultContainField(taskDataCollection, "processdefid")) {
                List<Long> procDefIds = (List) taskDataCollection.stream().map((task) -> task.getLong("processdefid")).collect(Collectors.toList());
                procDefNameMap = this.queryProcDefNameMap(procDefIds);
            }

            String sqlTaskMark = "select a.ftaskid taskid, b.fnumber name, b.fcategorynumber categorynumber  from t_wf_taskmark b inner join t_wf_rtrelation a on b.fid = a.fmarkid where a.fuserid = ? and a.fruletype != 'folder' order by a.fpriority desc;";
            Map<Long, Set<String>> priorityMarkMap = new HashMap();
            Map<Long, Set<String>> optypemarkMap = new HashMap();
            DataSet dsTaskMark = null;

            try {
                dsTaskMark = DB.queryDataSet("WfTaskCenter.wf_taskmark.queryGridData", DBRoute.workflow, sqlTaskMark, new Object[]{Long.valueOf(uid)});
                Throwable markError = null;

                try {
                    Iterator<Row> rowIterator = dsTaskMark.iterator();

                    while (rowIterator.hasNext()) {
                        Row row = rowIterator.next();
                        Long taskid = row.getLong("taskid");
                        String value = row.getString("name");
                        String categorynumber = row.getString("categorynumber");
                        if (WfUtils.isNotEmpty(value)) {
                            if ("priority".equals(categorynumber)) {
                                this.setMarkValueMap(priorityMarkMap, taskid, value);
                            } else {
                                this.setMarkValueMap(optypemarkMap, taskid, value);
                            }
                        }
                    }
                } catch (Throwable markQueryError) {
                    markError = markQueryError;
                    throw markQueryError;
                } finally {
                    if (dsTaskMark != null) {
                        if (markError != null) {
                            try {
                                dsTaskMark.close();
                            } catch (Throwable closeError) {
                                markError.addSuppressed(closeError);
                            }
                        } else {
                            dsTaskMark.close();
                        }
                    }

                }
            } catch (Exception markException) {
                logger.error(markException.getMessage(), markException);
            }

            Map<Long, Set<String>> markValueMap = this.getMarkValueMap();
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            FormatObject formatObject = null;

            for (DynamicObject taskData : taskDataCollection) {
                Object procDefName = procDefNameMap.get(taskData.getLong("processdefid"));
                taskData.set("procdefname", procDefName == null ? "" : procDefName);
                Long taskid = taskData.getLong("id");
                if (isDisplaySetting && WfUtils.isNotEmpty(taskData.getString("startnameformat"))) {
                    taskData.set("startname", taskData.get("startnameformat"));
                }

                if (isDisplaySetting && WfUtils.isNotEmpty(taskData.getString("sendernameformat"))) {
                    taskData.set("sendername", taskData.get("sendernameformat"));
                }

                if (priorityMarkMap.get(taskid) != null || optypemarkMap.get(taskid) != null) {
                    if (priorityMarkMap.get(taskid) != null) {
                        taskData.set("priorityshow", this.getMarkValue(priorityMarkMap.get(taskid)));
                    } else {
                        this.setTaskData(taskData, markValueMap);
                    }

                    if (optypemarkMap.get(taskid) != null) {
                        taskData.set("optypeshow", this.getMarkValue(optypemarkMap.get(taskid)));
                    } else {
                        taskData.set("optypeshow", "");
                    }
                } else {
                    this.setTaskData(taskData, markValueMap);
                    taskData.set("optypeshow", "");
                }

                Object active = taskData.get("active");
                if (active != null) {
                    String isActive = (String) active;
                    if ("0".equals(isActive)) {
                        taskData.set("handlestate", "freeze");
                    }
                }
                String suspensionstate = taskData.getString("suspensionstate");
                if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
                    taskData.set("handlestate", "manualSuspended");
                }
                String state = taskData.getString("handlestate");
                boolean isWillApproval = Objects.equals("willApproval", state);
                if (isWillApproval && "coordinate".equals(taskData.getString("type"))) {
                    taskData.set("handlestate", "willCoordinate");
                }
                if (StringUtils.isNotBlank(taskData.getString(("currentsubject")))) {
                    taskData.set("subject", taskData.getString(("currentsubject")));
                }
                // business fields are only formatted when a bill entity is given
                if (!WfUtils.isNotEmpty(entityNumber) && !WfUtils.isNotEmpty(billType)) {
                    continue;
                }

                if (!json.getJSONObject("fieldRelateFormatField").isEmpty()) {
                    for (Map.Entry<String, Object> property : json.getJSONObject("fieldRelateFormatField").entrySet()) {
                        taskData.set((String) property.getValue(), taskData.get(property.getKey()));
                    }
                }

                if (StringUtils.isNotBlank(taskData.getString("bizformat"))) {
                    if (formatObject == null) {
                        formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                    }

                    TaskExtendFieldUtil.formatTaskBusinessFieldVlue(taskData, json.getJSONObject("fieldRelateFormatField"), formatObject);
                }
            }
            return taskDataCollection;
        } catch (Throwable queryError) {
            primaryError = queryError;
            throw queryError;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }
    }

    private Map<Long, Set<String>> setMarkValueMap(Map<Long, Set<String>> markMap, Long taskid, String value) {
        if (markMap.containsKey(taskid)) {
            Set<String> values = (Set) markMap.get(taskid);
            values.add(value);
        } else {
            Set<String> values = new LinkedHashSet();
            values.add(value);
            markMap.put(taskid, values);
        }
        return markMap;
    }

    private String getMarkValue(Set<String> set) {
        Iterator it = set.iterator();

        String value;
        for (value = ""; it.hasNext(); value = String.valueOf(it.next()) + value) {
            if (!"".equals(value)) {
                value = "," + value;
            }
        }

        return value;
    }

    private void setTaskData(DynamicObject taskData, Map<Long, Set<String>> markValueMap) {
        Long priority = taskData.getLong("priority");
        if (null != priority && null != markValueMap && !markValueMap.isEmpty() && markValueMap.get(priority) != null) {
            taskData.set("priorityshow", markValueMap.get(priority));
        } else {
            taskData.set("priorityshow", "");
        }
    }

    private Map<Long, Set<String>> getMarkValueMap() {
        QFilter[] filters = new QFilter[]{new QFilter("categorynumber", "=", "priority")};
        Map<Object, DynamicObject> taskMarkMap = BusinessDataServiceHelper.loadFromCache("wf_taskmark", "number,value", filters);
        if (null != taskMarkMap && !taskMarkMap.isEmpty()) {
            Map<Long, Set<String>> markValueMap = new HashMap(taskMarkMap.size());
            DynamicObject dynObj = null;
            Object value = null;
            Object number = null;
            Set<String> numbers = null;
            Set<Map.Entry<Object, DynamicObject>> entrySet = taskMarkMap.entrySet();
            Iterator<Map.Entry<Object, DynamicObject>> entryIte = entrySet.iterator();

            Map.Entry<Object, DynamicObject> entry = null;
            while (entryIte.hasNext()) {
                entry = entryIte.next();
                if (null == entry) {
                    continue;
                }

                dynObj = entry.getValue();
                if (null == dynObj) {
                    continue;
                }
                value = dynObj.get("value");
                if (null != value && !WfUtils.isEmptyString(value)) {
                    number = dynObj.get("number");
                    if (null != number && !WfUtils.isEmptyString(number)) {
                        numbers = new HashSet();
                        numbers.add(number.toString());
                        markValueMap.put(Long.valueOf(value.toString()), numbers);
                    }
                }
            }
            return markValueMap;
        }
        return Collections.EMPTY_MAP;
    }
}
