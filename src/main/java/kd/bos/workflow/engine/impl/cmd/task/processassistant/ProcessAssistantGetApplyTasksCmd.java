/*
 * Builds the paged list of process instances the given user started and still has running, one map
 * per instance, for a process assistant view. A first query reads top-level executions created by
 * the user, with localized bill name, subject and activity name, filtered by entity, time range
 * and optional subject text, newest first. Instances that are not suspended are then looked up in
 * the task and participant tables, which collects pending participant ids and the task category
 * into each entry's "text". Finally user details are fetched in one batch to turn those ids into a
 * waiting caption and to set the starter's name and image.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.ArrayList;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * start is 1-based and limit is the page size, as the paging query in execute shows.
 */
public class ProcessAssistantGetApplyTasksCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = -5787880624231193278L;
    private Long userId;
    private Integer start;
    private Integer limit;
    private String timeFilter;
    private String starterOrSubjectFilter;
    private String entityFilter;
    private String beginDate;
    private String endDate;
    private static final String SUBJECT = "subject";
    private static final String PROCESSINSTANCEID = "processinstanceid";
    private static final String INITIATORID = "initiatorId";
    private static final String SUSPENSIONSTATE = "suspensionState";
    private static final String USERNAME = "username";
    private static final String CATEGORY = "category";
    private static final String PROCESSASSISTANTGETAPPLYTASKSCMD_6 = "ProcessAssistantGetApplyTasksCmd_6";

    public ProcessAssistantGetApplyTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate) {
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

        // Keyed by the process instance id as a decimal string so the participant rows can find
        // their entry; insertion order keeps the creation-date descending order of the first query
        // in the returned list.
        Map<String, Map<String, Object>> proinstMap = new LinkedHashMap<>();
        // Every user whose details are needed later: starters and participants.
        Set<Long> userIds = new HashSet();
        // Participant names read from the multi-language table, passed to queryUserInfos together
        // with the ids.
        Map<Long, String> userInfoMap = new HashMap();

        String lang = RequestContext.get().getLang().toString();

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_execution";

        String billNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FENTRABILLNAME", "billname", "entrabillname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FSUBJECT", SUBJECT, SUBJECT);
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FACTIVITYNAME", "activityname", "activityname");

        List<Long> procinstIdList = new ArrayList(10);

        // TOP fetches the first start+limit-1 rows and toPlainDynamicObjectCollection then skips
        // start-1 of them, e.g. start=11, limit=10 gives TOP 20 and returns rows 11 to 20.
        // Parameters bind in order: locale of the join, creator id, then the optional subject
        // pattern.
        String sql = "SELECT DISTINCT top " + (start.intValue() + limit.intValue() - 1) + " " + billNameSQL + "," + subjectSQL + "," + activityNameSQL + ",a.FBUSINESSKEY businesskey,a.FcreateDate createdate,a.FACTID actid,a.FPROCDEFID processdefinitionid,a.FPROCINSTID processinstanceid,a.FSUSPENSIONSTATE suspensionState,a.FENTITYNUMBER entiynumber, a.FSTARTUSERID startUserId  FROM t_wf_execution a  LEFT JOIN t_wf_execution_l b ON a.FID = b.FID AND b.FLOCALEID = ?  WHERE a.fcreatorid = ? AND a.FISSCOPE = '1' AND a.FSUPEREXEC = 0 ";
        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, this.entityFilter);
        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, this.timeFilter, this.beginDate, this.endDate);

        Object[] params;
        if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
            // Only the subject of the current-locale row is matched, as a substring through the
            // surrounding % wildcards.
            sql = sql + " and ( b.fsubject like ? )";
            params = new Object[]{lang, this.userId, "%" + this.starterOrSubjectFilter + "%"};
        } else {
            params = new Object[]{lang, this.userId};
        }

        sql = sql + " order by a.FcreateDate desc ";

        DataSet ds = DB.queryDataSet("ProcessAssistant.wf_task.queryGridData", DBRoute.workflow, sql, params);

        try {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, this.start - 1, this.limit);
            // Details of the querying user; since the rows are filtered by that creator, they
            // serve as the default initiator name and image until the final loop replaces them
            // with the starter's details.
            Map userInfo = ProcessAssistantUtil.queryUserInfo(this.userId, null);

            for (Iterator iter = ret.iterator(); iter.hasNext(); ) {
                DynamicObject row = (DynamicObject) iter.next();

                Map applyTask = new HashMap();

                applyTask.put("billName", row.get("billname"));
                applyTask.put("createDate", row.get("createdate"));
                applyTask.put("procinstid", row.get(PROCESSINSTANCEID));
                applyTask.put("businessKey", row.get("businesskey"));
                long startUserId = row.getLong("startUserId");

                // startUserId falls back to 0 when WfUtils.isNotEmpty rejects it, so the Long cast
                // and the > 0 test in the participant loop always have a value.
                applyTask.put(INITIATORID, WfUtils.isNotEmpty(Long.valueOf(startUserId)) ? Long.valueOf(startUserId) : Long.valueOf(0L));
                applyTask.put("initiator", userInfo.get("name"));
                applyTask.put("userImgUrl", userInfo.get("imgUrl"));
                applyTask.put("openId", userInfo.get("openId"));
                applyTask.put("formId", "wf_approvalpagemobile_bac");
                applyTask.put(SUBJECT, row.get(SUBJECT));
                applyTask.put(SUSPENSIONSTATE, row.get(SUSPENSIONSTATE));

                // A suspended instance gets its label now and is left out of the participant
                // query, so its caption is not built from pending tasks.
                if (ManagementConstants.SUSPENDED.getStateCode().equals(row.get(SUSPENSIONSTATE))) {
                    applyTask.put("text", ResManager.loadKDString("已挂起", "ProcessAssistantGetApplyTasksCmd_1", "bos-wf-engine"));
                } else {
                    procinstIdList.add(Long.valueOf(row.getLong(PROCESSINSTANCEID)));
                }

                if (WfUtils.isNotEmpty(Long.valueOf(startUserId))) {
                    userIds.add(Long.valueOf(startUserId));
                }

                // If DISTINCT still yields two rows for one instance, the later row replaces the
                // map but the entry keeps its first position.
                proinstMap.put(String.valueOf(row.getLong(PROCESSINSTANCEID)), applyTask);
            }
        } catch (Throwable throwable) {
            throw throwable;
        } finally {
            if (ds != null) {
                ds.close();
            }

        }

        // Skipped when every row was suspended or the page was empty, since an IN list needs at
        // least one value.
        if (!procinstIdList.isEmpty()) {
            StringBuilder inPlaceholders = new StringBuilder("(");

            for (int i = 0; i < procinstIdList.size(); ++i) {
                if (i > 0) {
                    inPlaceholders.append(",");
                }
                inPlaceholders.append("?");
            }

            inPlaceholders.append(")");

            String usernameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "a", "al", "fusername", USERNAME, USERNAME);

            // participants of the running instances; their ids are collected into "text" as a comma-separated list
            String sqlForUser = "SELECT a.FUSERID userId,b.FPROCINSTID procinstId,b.fcategory category,b.fhandlestate handlestate," + usernameSQL + " from t_wf_task b LEFT JOIN t_wf_participant a ON a.FTASKID = b.FID LEFT JOIN t_wf_participant_l al on a.FID = al.FID and al.FLocaleID = ? WHERE a.FTYPE = 'participant' and b.FPROCINSTID in " + inPlaceholders.toString();

            // Slot 0 binds the locale placeholder in the join, which comes before the IN list; the
            // instance ids follow in the same order as the question marks.
            Object[] userParams = new Object[procinstIdList.size() + 1];
            userParams[0] = lang;
            for (int i = 0; i < procinstIdList.size(); ++i) {
                userParams[i + 1] = procinstIdList.get(i);
            }

            DataSet dataSet = DB.queryDataSet("wf.wf_task.queryGridData", DBRoute.workflow, sqlForUser, userParams);

            try {
                Iterator iter = dataSet.iterator();

                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    Long proinst = r.getLong("procinstId");
                    Long userId = r.getLong("userId");
                    String category = r.getString(CATEGORY);

                    // Rows without an instance id are ignored; the others find their entry,
                    // because the IN list held only ids taken from proinstMap.
                    if (WfUtils.isNotEmpty(proinst)) {
                        Map<String, Object> applyTask = proinstMap.get(proinst.toString());
                        applyTask.put(CATEGORY, category);

                        // Shared-service approval tasks get a caption built from their handle
                        // state instead of a participant list.
                        if ("SSCApprove".equals(category)) {
                            applyTask.put("text", String.format(ResManager.loadKDString("共享审批%s", "ProcessAssistantGetApplyTasksCmd_2", "bos-wf-engine"), GraphCodecUtils.getSSCStateName(String.valueOf((Object) r.get("handlestate")))));
                        } else {
                            if (WfUtils.isEmpty(userId)) {
                                // A participant row with no user adds nothing to the list, the
                                // user set or the initiator check.
                                continue;
                            }

                            // Here "text" is a comma-separated id list: the first id is stored as
                            // a Long and later ones append to its string form, e.g. 101 then 102
                            // gives "101,102"; the same user can appear more than once.
                            if (WfUtils.isEmptyString(applyTask.get("text"))) {
                                applyTask.put("text", userId);
                            } else {
                                String text = applyTask.get("text").toString() + "," + userId;
                                applyTask.put("text", text);
                            }
                        }

                        userIds.add(userId);
                        userInfoMap.put(userId, r.getString(USERNAME));

                        if (applyTask != null) {
                            long inititor = ((Long) applyTask.get(INITIATORID)).longValue();
                            // The starter is added so its name and image can be looked up in the
                            // final loop.
                            if (inititor > 0L && inititor != userId.longValue()) {
                                userIds.add(Long.valueOf(inititor));
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                throw throwable;
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }

        // With no user ids at all, entries keep the first query's initiator details and any empty
        // "text" stays empty.
        if (!userIds.isEmpty()) {
            // Results are keyed by the id as a string, which is why the lookups below use the
            // split text and INITIATORID + "".
            Map<String, UserInfo> userInfo = ProcessAssistantUtil.queryUserInfos(userIds, userInfoMap);
            UserInfo user = null;

            for (Iterator iter = proinstMap.values().iterator(); iter.hasNext(); ) {
                Map<String, Object> m = (Map) iter.next();
                String muserIds;
                String text;
                // An entry with no pending participants and no label gets the localized running
                // caption and keeps the initiator details from the first query.
                if (WfUtils.isEmptyString(m.get("text"))) {
                    m.put("text", ResManager.loadKDString("正在运行", "ProcessAssistantGetApplyTasksCmd_3", "bos-wf-engine"));
                    continue;
                } else {
                    text = ResManager.loadKDString("处理", "ProcessAssistantGetApplyTasksCmd_4", "bos-wf-engine");
                    // Categories that BpmnModelUtil counts as audit tasks use the approve verb;
                    // all others use the handle verb.
                    if (m.get("category") != null && BpmnModelUtil.instanceofAuditTask(m.get("category").toString())) {
                        text = ResManager.loadKDString("审批", "ProcessAssistantGetApplyTasksCmd_5", "bos-wf-engine");
                    }

                    muserIds = m.get("text").toString();
                    // A comma means several ids; otherwise the text is one id or a label such as
                    // the suspended or shared-approval caption, looked up as an id in the else
                    // branch and left unchanged when no user matches.
                    if (muserIds.contains(",")) {
                        String[] idsStr = muserIds.split(",");
                        // The set drops repeated ids, and its iteration order is not defined, so
                        // which names appear first is not fixed.
                        Set<String> ids = new HashSet(idsStr.length);

                        for (int i = 0; i < idsStr.length; ++i) {
                            ids.add(idsStr[i]);
                        }

                        StringBuilder sb = new StringBuilder();
                        int j = 0;
                        String text2 = "";
                        Iterator idIter = ids.iterator();

                        // at most three names are listed
                        while (idIter.hasNext()) {
                            String id = (String) idIter.next();
                            // The trailing form is used only once three names are already in sb
                            // and a further id is reached, e.g. four named ids give three names
                            // plus the marker; ids without a usable name are not counted.
                            if (j > 2) {
                                // sb.substring drops the trailing comma.
                                text2 = String.format(ResManager.loadKDString("等待%1$s：%2$s等", "ProcessAssistantGetApplyTasksCmd_7", "bos-wf-engine"), text, sb.substring(0, sb.length() - 1));
                                break;
                            }

                            user = userInfo.get(id);
                            if (WfUtils.isNotEmpty(id) && user != null && WfUtils.isNotEmpty(user.getName())) {
                                ++j;
                                sb.append(user.getName()).append(",");
                            }
                        }

                        // Reached when the loop ended without a fourth id; if no id had a name,
                        // text becomes the empty string.
                        if (WfUtils.isEmpty(text2) && sb.length() > 0) {
                            text2 = String.format(ResManager.loadKDString("等待%1$s：%2$s", "ProcessAssistantGetApplyTasksCmd_6", "bos-wf-engine"), text, sb.substring(0, sb.length() - 1));
                        }
                        m.put("text", text2);
                    } else {
                        user = userInfo.get(muserIds);
                        if (user != null && WfUtils.isNotEmpty(user.getName())) {
                            m.put("text", String.format(ResManager.loadKDString("等待%1$s：%2$s", "ProcessAssistantGetApplyTasksCmd_6", "bos-wf-engine"), text, user.getName()));
                        }
                    }
                }

                // Replaces the default initiator details with the starter's, found under the id
                // stored in INITIATORID; the openId from the first query is kept.
                user = userInfo.get(m.get(INITIATORID) + "");
                if (user != null) {
                    m.put("initiator", user.getName());
                    m.put("userImgUrl", user.getImgUrl());
                }
            }
        }

        return new ArrayList(proinstMap.values());
    }

}
