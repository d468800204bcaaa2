package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

    // Returns one page of tasks for the to-do grid, with multi-language columns resolved for the
    // request language. handlestate is overridden for frozen or suspended tasks.
    @Override
    public DynamicObjectCollection getToHandleTasks(int start, int limit, String filterSql, List<Object> paramsList,
                                                    String orderBy, boolean isAuditFlow) {
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a", multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fentityName", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fstartname", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fsubject", "subject", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fname", "name", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fsendername", "sendername", "sendername");

        String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fentityName", "priorityshow", "entityname");
        String participantNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
            multiLangTableAlias, "fparticipantname", "participantname", "participantname");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
            multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
            multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");

        // Fetches the first start + limit rows and lets the ORM skip the first start of them. With
        // start=20 and limit=10, 30 rows are read and rows 20 to 29 are returned.
        StringBuilder sql = new StringBuilder().append("select distinct top ").append(start + limit);
        sql.append(" a.fid id,").append(entityNameSQL).append(',').append(startNameSQL).append(',')
            .append(startNameFormatSQL).append(',').append(senderNameFormatSQL).append(',').append(subjectSQL)
            .append(',');
        sql.append("a.fhandlestate handlestate,").append("a.fsuspensionstate suspensionstate,").append(nameSQL)
            .append(',').append(senderNameSQL);
        sql.append(",a.fcreatedate createdate,a.fisactive active,");
        sql.append(
            priorityShowSQL + ",a.fbillno billno,a.fmobileformkey mobileformkey,a.fprocessingmobilepage processingmobilepage,");

        sql.append(
            "a.fprocessingpage processingpage,a.ftaskdefid taskdefinitionkey,a.fbusinesskey businesskey,a.fbusinesskey url,");

        // Runs while only the select list has been built, so the rewrite never reaches the joins,
        // filterSql or the order by. The listed create date then becomes the same c.fcreatedate
        // column the caller orders by.
        if (WfUtils.isNotEmpty(orderBy) && orderBy.contains("c.fcreatedate")) {
            sql = new StringBuilder(sql.toString().replace("a.fcreatedate", "c.fcreatedate"));
        }

        sql.append(participantNameSQL);
        sql.append(" from t_wf_task a");
        sql.append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ?");
        sql.append(" left join t_wf_participant c on a.fid=c.ftaskid");
        sql.append(" where  c.ftype = 'participant' ");

        // filterSql is appended right after the where conditions, so it must start with a
        // connective such as "and". When it already mentions a.fprocesstype, no default process
        // type condition is added.
        if (!filterSql.contains("a.fprocesstype")) {
            if (isAuditFlow) {
                sql.append(String.format("and a.fprocessType = '%s' ", ModelType.AuditFlow.name()));
            } else {
                sql.append(String.format("and a.fprocessType != '%s' and a.fprocessType != ' ' ",
                    ModelType.NoCodeFlow.name()));
            }
        }

        sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);

        if (orderBy != null && !orderBy.equals("")) {
            sql.append(" order by ").append(orderBy);
        } else {
            sql.append(" order by a.fcreatedate desc ");
        }

        List<Object> params = new ArrayList<>();
        // The locale is bound first because b.flocaleid = ? is the first placeholder in the
        // statement. The caller's parameters must then line up, in order, with the placeholders
        // inside filterSql.
        params.add(lang);
        params.addAll(paramsList);

        try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task" + ".queryGridData", DBRoute.workflow, sql.toString(),
            params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);

            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();

            for (DynamicObject object : ret) {
                Object obj = object.get("active");
                if (obj != null) {
                    String isActive = (String)obj;
                    if ("0".equals(isActive)) {
                        object.set("handlestate", "freeze");
                    }
                }

                // Checked after the active flag, so a suspended task shows manualSuspended even
                // when it is also inactive.
                String suspensionstate = object.getString("suspensionstate");
                if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
                    object.set("handlestate", "manualSuspended");
                }

                // Formatted sender and starter names replace the plain ones only when the display
                // setting is on and a formatted value exists. Otherwise the plain names stay.
                if (object != null && isDisplaySetting && WfUtils.isNotEmpty(object.getString("sendernameformat"))) {
                    object.set("sendername", object.getString("sendernameformat"));
                }

                if (object != null && isDisplaySetting && WfUtils.isNotEmpty(object.getString("startnameformat"))) {
                    object.set("startname", object.getString("startnameformat"));
                }
            }
            return ret;
        }
    }

    @Override
    public long getToHandleTasksCount(String filterSql, List<Object> paramsList, boolean isAuditFlow) {

        long count = 0L;
        String lang = RequestContext.get().getLang().toString();
        // Counts distinct task ids to match the distinct rows of the list query. Unlike that
        // query, it also leaves out tasks whose end type is mobile.
        StringBuilder sql = new StringBuilder().append("select count(DISTINCT a.fid)  as num ");

        sql.append(" from t_wf_task a");
        // The locale join supplies the first placeholder, so lang stays first in params here too.
        sql.append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ?");
        sql.append(" left join t_wf_participant c on a.fid=c.ftaskid");
        sql.append(" where  a.fendtype != 'mobile' and c.ftype = 'participant' ");

        if (!filterSql.contains("a.fprocesstype")) {
            if (isAuditFlow) {
                sql.append(String.format("and a.fprocessType = '%s' ", ModelType.AuditFlow.name()));
            } else {
                sql.append(String.format("and a.fprocessType != '%s' and a.fprocessType != ' ' ",
                    ModelType.NoCodeFlow.name()));
            }
        }

        sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);

        List<Object> params = new ArrayList<>();
        params.add(lang);

        params.addAll(paramsList);
        try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task" + ".queryGridData", DBRoute.workflow, sql.toString(),
            params.toArray())) {
            // The count query yields one row; when no row comes back, the result stays 0.
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                count = iter.next().getLong("num");
            }
        }

        return count;
    }

	@Override
	public DynamicObjectCollection findTaskCategorysByTaskIds(final Long[] taskIds) {

		return QueryServiceHelper.query("wf_task",
				"id, category, executionType, taskdefinitionkey, processinstanceid, processingpage",
				new QFilter[]{new QFilter("id", "in", taskIds) });
	}

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getEntityByUser(Long uid) {
        String sql = "select distinct a.fbilltype billtype, a.FENTITYNUMBER entitynumber from t_wf_task a "
            + "INNER JOIN t_wf_participant on a.fid=t_wf_participant.ftaskid "
            + "where t_wf_participant.fuserid = ? and a.FISDISPLAY = ? "
            + "AND a.fendtype != 'pc'";
        Object[] params = {uid, "1"};
        List<Map<String, Object>> entityMap = WfUtils.getEntityProperties(sql, params);
        return entityMap;
    }

    // Maps each user id, as a string, to that user's displayed audit or Yunzhijia task in the
    // process instance. Composite and delegated participant rows are excluded, and an empty id
    // list gives an empty map.
    @Override
    public Map<String, Map<String, Object>> findTasksByProInstIdAndUserId(Long procInstId, String userIds) {

        Map<String, Map<String, Object>> result = new HashMap<>();

        if (WfUtils.isEmpty(userIds)) {
            return result;
        }

        List<Object> paramList = new ArrayList<>();
        paramList.add(procInstId);
        // Must run after procInstId is added, because the user id placeholders follow
        // t.FPROCINSTID = ? in the statement.
        String userIdsInClause = buildUserIdsInClause(userIds, paramList);
        if (userIdsInClause == null) {
            return result;
        }

        String sql = "select t.FID taskId, t.FTASKDEFID actId, p.FID partId, p.FUSERID userId from t_wf_task t "
            + "LEFT JOIN t_wf_participant p ON t.fid = p.FTASKID " + "where t.FPROCINSTID = ? "
            + "and t.FISDISPLAY = '1' AND p.FUSERID in " + userIdsInClause
            + " AND p.fcompositetaskid = 0 AND t.fcategory in ('AuditTask','YunzhijiaTask') AND p.fdelegateid = 0";
        Object[] params = paramList.toArray();
        try (DataSet ds = DB.queryDataSet("wf_task.XXX", DBRoute.workflow, sql, params)) {
            java.util.Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                Map<String, Object> tmp = new HashMap<>();
                tmp.put("taskId", r.get("taskId"));
                tmp.put("actId", r.get("actId"));
                tmp.put("partId", r.get("partId"));
                tmp.put("userId", r.get("userId"));
                // Keyed by user id, so a later row for the same user replaces an earlier one.
                result.put(String.valueOf((Object)r.get("userId")), tmp);
            }
            return result;
        }
    }

    // Turns a textual id list into placeholders and appends the parsed ids to paramList. For
    // example, "('11', '12')" gives "(?,?)" and adds 11L and 12L. Blank entries are skipped, and
    // null is returned when no id remains, as for "()". A non-numeric entry throws
    // NumberFormatException.
    private static String buildUserIdsInClause(String userIds, List<Object> paramList) {
        String trimmed = userIds.trim();
        if (trimmed.startsWith("(") && trimmed.endsWith(")")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        StringBuilder clause = new StringBuilder("(");
        int count = 0;
        for (String part : trimmed.split(",")) {
            String id = part.trim();
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1).trim();
            }
            if (id.isEmpty()) {
                continue;
            }
            paramList.add(Long.valueOf(id));
            clause.append(count++ == 0 ? "?" : ",?");
        }
        return count == 0 ? null : clause.append(')').toString();
    }

    // Rebuilds the parent task's teamMemberNames and teamMemberNamesFormat from its participants,
    // for Yunzhijia tasks only. It then swaps ownerId for transferId in teamMembers.
    @Override
    public void updateYzjTaskMemberInfoVariables(CommandContext commandContext, TaskEntity task, Object ownerId,
                                                 Object transferId) {
        if (!"YunzhijiaTask".equals(task.getCategory())) {
            return;
        }
        List<ILocaleString> parentTaskParticipantName = new ArrayList<>(10);
        List<ILocaleString> parentTaskParticipantNameFormat = new ArrayList<>(10);

        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();

        List<IdentityLinkEntity> parentTaskAllParticipants = identityLinkEntityManager
            .findIdentityLinksByParentTaskId(task.getParentTaskId(), task.getProcessInstanceId(), " ");// 父任务的所有参与者

        Map<Long, IdentityLinkEntity> participantMap = new HashMap<>(16);
        List<IdentityLinkEntity> participantList = new ArrayList<>(10);
        List<IdentityLinkEntity> trusteeList = new ArrayList<>(10);
        // 区分参与者与受托人
        for (IdentityLinkEntity parentTaskAllParticipant : parentTaskAllParticipants) {
            String type = parentTaskAllParticipant.getType();
            Long delegateId = parentTaskAllParticipant.getDelegateId();
            if (!"participant".equals(type)) {
                continue;
            }
            // Rows without a delegate are the parties themselves and are keyed by user id. Rows
            // with a delegate are trustees acting for the owner id they carry.
            if (WfUtils.isEmpty(delegateId)) {
                participantMap.put(parentTaskAllParticipant.getUserId(), parentTaskAllParticipant);
                participantList.add(parentTaskAllParticipant);
            } else {
                trusteeList.add(parentTaskAllParticipant);
            }
        }

        List<Long> ownerIds = new ArrayList<>(10);
        ILocaleString delegate = WFMultiLangConstants.getDelegateLocaleString();
        for (IdentityLinkEntity trustee : trusteeList) {
            Long trusteeOwnerId = trustee.getOwnerId();
            ownerIds.add(trusteeOwnerId);

            IdentityLinkEntity participant = participantMap.get(trusteeOwnerId);

            ILocaleString trusteeName = trustee.getUserName();
            ILocaleString trusteeNameFormatter = trustee.getUserNameFormatter();
            ILocaleString participantName = participant.getUserName();
            ILocaleString participantNameFormatter = participant.getUserNameFormatter();

            // Builds one combined name per trustee in every supported language from the delegate
            // pattern, with the owner's name first and the trustee's name second.
            ILocaleString wholeUerName = new LocaleString();
            ILocaleString wholeUerNameFormat = new LocaleString();
            for (Lang supportLang : WfMultiLangUtils.getSupportLangs()) {
                String supportLangStr = supportLang.toString();
                wholeUerName.put(supportLangStr, String.format((String)delegate.get(supportLangStr),
                    participantName.get(supportLangStr), trusteeName.get(supportLangStr)));
                wholeUerNameFormat
                    .put(supportLangStr,
                        String.format((String)delegate.get(supportLangStr),
                            participantNameFormatter.get(supportLangStr), trusteeNameFormatter.get(supportLangStr)));
            }
            parentTaskParticipantName.add(wholeUerName);
            parentTaskParticipantNameFormat.add(wholeUerNameFormat);
        }

        // Owners already shown through a trustee are skipped so each appears once. Plain
        // participants follow the trustee entries in the merged list.
        for (IdentityLinkEntity participant : participantList) {
            if (ownerIds.contains(participant.getUserId())) {
                continue;
            }

            parentTaskParticipantName.add(participant.getUserName());
            parentTaskParticipantNameFormat.add(participant.getUserNameFormatter());
        }

        TaskEntity parentTask = task.getParentTaskInstance();
        parentTask.setVariableLocal("teamMemberNames",
            SerializationUtils.toJsonString(WfMultiLangUtils.getFormatMergeValue(parentTaskParticipantName)));
        parentTask.setVariableLocal("teamMemberNamesFormat",
            SerializationUtils.toJsonString(WfMultiLangUtils.getFormatMergeValue(parentTaskParticipantNameFormat)));

        // teamMembers is changed only when it, ownerId and transferId are all present.
        String teamMemberIds = (String)parentTask.getVariable("teamMembers");
        if (WfUtils.isNotEmpty(teamMemberIds) && ownerId != null && WfUtils.isNotEmpty(ownerId.toString())
            && transferId != null) {
            String transferIdStr = null;
            if (transferId instanceof String) {
                transferIdStr = (String)transferId;
            } else if (transferId instanceof List) {
                // A list of transfer ids becomes a comma-joined string, so one owner id can be
                // replaced by several ids.
                List<Long> transferIds = (List<Long>)transferId;
                transferIdStr = StringUtils.join(transferIds, ",");
            } else {
                transferIdStr = String.valueOf(transferId);
            }
            if (WfUtils.isNotEmpty(transferIdStr)) {
                parentTask.setVariableLocal("teamMembers", teamMemberIds.replace(ownerId.toString(), transferIdStr));
            }
        }
    }

    // For automatic transfers, replaces fromId with the first transfer id in the parent task's
    // teamMembers and updates the matching entry in its name variables.
    @SuppressWarnings({"cast"})
    @Override
    public void updateYzjTaskMemberInfoVariablesForAuto(CommandContext commandContext, TaskEntity task, Object ownerId,
                                                        Object transferId) {
        if ("YunzhijiaTask".equals(task.getCategory())) {
            Long fromId = null;
            Long toId = null;
            // ownerId and transferId are expected as String or Long; any other type fails on the
            // cast.
            if (ownerId instanceof String) {
                fromId = Long.valueOf(ownerId.toString());
            } else {
                fromId = (Long)ownerId;
            }
            // Only the leading digits are kept, so "101,102" gives 101. A value that does not
            // start with a digit fails to parse.
            if (transferId instanceof String) {
                // 取逗号分隔列表中的第一个ID
                toId = Long.valueOf(transferId.toString().replaceFirst("(\\d+),?.*", "$1"));
            } else {
                toId = (Long)transferId;
            }

            TaskEntity parentTask = task.getParentTaskInstance();
            if (parentTask == null) {
                logger.debug("parentTask is null!" + task.getId());
                return;
            }
            int index = -1;
            String separator = ",";
            // Read before teamMembers is rewritten, so index is the position of fromId in the
            // original list.
            String merberIds = (String)parentTask.getVariableLocal("teamMembers");
            String merberNames = (String)parentTask.getVariableLocal("teamMemberNames");
            String merberNamesFormat = (String)parentTask.getVariableLocal("teamMemberNamesFormat");
            if (WfUtils.isNotEmpty(merberIds)) {
                String fid = String.valueOf(fromId);
                parentTask.setVariableLocal("teamMembers", merberIds.replace(fid, String.valueOf(toId)));
                // For example, teamMembers "11,12,13" and fromId 12 give index 1.
                index = Arrays.asList(merberIds.split(separator)).indexOf(fid);
            }

            logger.info(String.format("transferTestLog merberIds[%s], merberNames[%s], merberNamesFormat[%s], index[%s]",
                merberIds, merberNames, merberNamesFormat, index));
            if (WfUtils.isNotEmpty(merberNames)) {
                User fromUser = WfUtils.findUserById(fromId);
                User toUser = WfUtils.findUserById(toId);
                ILocaleString teamMerberNames =
                    (ILocaleString)SerializationUtils.fromJsonString(merberNames, LocaleString.class);
                if (fromUser != null && toUser != null) {
                    ILocaleString fromName = WfUtils.findUserName(fromId);
                    ILocaleString toName = WfUtils.findUserName(toId);
                    for (Map.Entry<String, String> entry : teamMerberNames.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        String fromValue = (String)fromName.get(key);
                        String toValue = (String)toName.get(key);
                        // Languages where either the stored value or the old user's name is
                        // missing are left unchanged.
                        if (value != null && fromValue != null) {
                            String ret = getTeamMerberNames(value, fromValue, toValue);
                            // Names are assumed to sit in the same comma order as the ids. With
                            // index 1, the value "A,B,C" becomes "A,X,C", where X is the new
                            // user's name. When index is out of range, the result of
                            // getTeamMerberNames is kept.
                            if (index > -1) {
                                String[] names = value.split(separator);
                                if (index < names.length) {
                                    names[index] = toValue;
                                    ret = StringUtils.join(names, separator);
                                }
                            }
                            teamMerberNames.put(key, ret);
                        }
                    }
                    // Written only when both users are found; otherwise teamMemberNames keeps its
                    // old value.
                    parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(teamMerberNames));
                }
            }
            if (WfUtils.isNotEmpty(merberNamesFormat)) {
                // The old user's formatted name comes from this task's history participant record.
                // The new user's formatted name comes from the current participant display info.
                DynamicObject hiparticipant =
                    ParticipantHelper.getUserNameFormatByDynamicObject(fromId, task.getId(),
                        EntityNumberConstant.getHiIdentityLinkEntityNumber(), "usernameformatter", null);
                ILocaleString fromNameFormat = new LocaleString();
                if (hiparticipant != null) {
                    fromNameFormat = hiparticipant.getLocaleString("usernameformatter");
                }
                ILocaleString toUserFormat = (ILocaleString)ParticipantHelper.getParticipantDisplayInfo(task,
                    Collections.singletonList(toId)).get(toId);

                ILocaleString teamMerberNamesFormat =
                    (ILocaleString)SerializationUtils.fromJsonString(merberNamesFormat, LocaleString.class);

                // The format variable is rewritten by name match only, without the positional
                // replacement, and only when both formatted names are present.
                if (WfUtils.isNotEmpty(fromNameFormat) && WfUtils.isNotEmpty(toUserFormat)) {
                    for (Map.Entry<String, String> entry : teamMerberNamesFormat.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        String fromValue = (String)fromNameFormat.get(key);
                        String toValue = (String)toUserFormat.get(key);
                        if (value != null && fromValue != null) {
                            teamMerberNamesFormat.put(key, getTeamMerberNames(value, fromValue, toValue));
                        }
                    }
                    parentTask.setVariableLocal("teamMemberNamesFormat",
                        SerializationUtils.toJsonString(teamMerberNamesFormat));
                }
            }
        }
    }

}
