/*
 * Lists the finished processes created by the current user for the process assistant, one page at
 * a time. execute builds a SQL query over the history process table joined to its localized table
 * for the request language, adds optional entity, time, subject and bill-name filters, and pages
 * the newest-first results by start and limit. Each row becomes a map with bill name, subject, end
 * time, ids, a fixed mobile view form id, a completed label and a web page URL. A second pass
 * looks up user info for every initiator and adds name, image URL and openId where found.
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
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

/**
 * 查询我的单据流程实例列表
 *
 */
public class ProcessAssistantApplyedTasksCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = -6763502634294991131L;

    // 当前登录用户的userId
    private Long userId;

    private Integer start;

    private Integer limit;

    private String timeFilter;

    private String starterOrSubjectFilter;

    private String entityFilter;

    private String beginDate;

    private String endDate;

    private String entityName;

    private static final String BILLNAME = "billName";

    /**
     * start is a 1-based row position and limit the page size; both must be non-null because they
     * are unboxed when the SQL and the page are built.
     */
    public ProcessAssistantApplyedTasksCmd(Long userId,
                                           Integer start,
                                           Integer limit,
                                           String starterOrSubjectFilter,
                                           String timeFilter,
                                           String entityFilter,
                                           String beginDate,
                                           String endDate,
                                           String entityName) {
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.starterOrSubjectFilter = starterOrSubjectFilter;
        this.timeFilter = timeFilter;
        this.entityFilter = entityFilter;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.entityName = entityName;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        Map<Long, String> userInfoMap = new HashMap<>();
        String newPage = "wf_approvalmobileview_bac";
        List<Map<String, Object>> applyedInstances = new ArrayList<>();
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entrabillName = "FENTRABILLNAME";
        String fstartname = "fstartname";
        String fsubject = "FSUBJECT";
        String wf_hiprocinst = "wf_hiprocinst";
        String billName = "billName";
        String subject = "subject";
        String startname = "startname";
        // TOP fetches only the rows up to the end of the requested page, e.g. start 11 and limit
        // 10 give TOP 20, of which rows 11 to 20 are kept below.
        String sql = "SELECT top "+(this.start+this.limit-1)+" a.FID procinstid, a.FENDTIME endTime," + WfMultiLangUtils.getGeneralLangSQL(wf_hiprocinst, masterTableAlias, multiLangTableAlias, entrabillName, billName, "entrabillname") + ","
                + WfMultiLangUtils.getGeneralLangSQL(wf_hiprocinst, masterTableAlias, multiLangTableAlias, fsubject, subject, subject) + ", a.FBUSINESSKEY businesskey,"
                + "	a.FSTARTUSERID startUserId, a.FENTITYNUMBER formId, a.FBILLNO billNo,"
                + WfMultiLangUtils.getGeneralLangSQL(wf_hiprocinst, masterTableAlias, multiLangTableAlias, fstartname, startname, startname)
                + " from t_wf_hiprocinst a LEFT JOIN t_wf_hiprocinst_l b ON a.FID = b.FID AND b.FLOCALEID = ? WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> ? ";
        sql += " AND a.fsuperprocinstid = 0 ";
        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, entityFilter);
        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, timeFilter, beginDate, endDate);

        List<Object> paramList = new ArrayList<>();

        // Parameters must follow the order of the ? placeholders: locale for the join, creator id,
        // the excluded end type "20", then the optional subject and bill-name patterns in the
        // order they are appended.
        paramList.add(lang);
        paramList.add(userId);
        paramList.add("20");

        if(WfUtils.isNotEmpty(starterOrSubjectFilter)) {
            sql += " and ( b.fsubject like ? )";
            paramList.add("%"+ starterOrSubjectFilter +"%");
        }

        // The bill name is a prefix match on the localized column, e.g. "exp" becomes "exp%",
        // while the subject filter above matches anywhere in the text.
        if(WfUtils.isNotEmpty(entityName)) {
            sql += " and ( b.fentrabillname like ? )";
            paramList.add(entityName +"%");
        }

        // Newest first, so TOP and the skip below return the most recently created processes for
        // each page.
        sql += " order by a.FcreateDate desc ";
        // Seeded with the current user so their info is loaded even when rows lack a start user
        // and fall back to that id as initiator.
        Set<Long> userIds = new HashSet<>();
        userIds.add(userId);
        try (DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_hiprocinst.queryGridData", WfUtils.WFS, sql, paramList.toArray())) {
            String startName = null;
            // Skips start - 1 rows and keeps at most limit, e.g. start 11 skips 10.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds,this.start-1,this.limit);
            for (Iterator<DynamicObject> iter = ret.iterator(); iter.hasNext(); ) {
                Map<String, Object> instance = new HashMap<>();
                DynamicObject row = iter.next();
                Long startUserId = row.getLong("startUserId");
                startName = row.getString("startname");

                if (WfUtils.isNotEmpty(startUserId)) {
                    // Start names from the rows are kept by user id and passed to queryUserInfos
                    // along with the ids.
                    userInfoMap.put(startUserId, startName);
                    userIds.add(startUserId);
                    instance.put("initiatorId", startUserId);
                }else {
                    instance.put("initiatorId", userId);
                }
                instance.put(BILLNAME, row.get(BILLNAME));
                instance.put("endTime", row.get("endTime"));
                instance.put("procinstid", row.get("procinstid"));
                instance.put("businessKey", row.getString("businesskey"));

                // formId is the fixed mobile view page for every row, not the row's entity number.
                instance.put("formId", newPage);
                instance.put("billNo", row.getString("billNo"));
                instance.put("subject", row.get("subject"));
                String text = ResManager.loadKDString("已完成", "ProcessAssistantApplyedTasksCmd_1",  "bos-wf-engine", new Object[0]);
                instance.put("text", text);

                // procinstid is read as an Object and cast to Long, so the column must come back
                // as a Long.
                String url = MessageServiceUtil.buildWebPageUrlForMyApplyed((Long) row.get("procinstid"));
                instance.put("url",url);
                applyedInstances.add(instance);
            }
        }
        // 组装返回结果
        Map<String, UserInfo> userInfos = ProcessAssistantUtil.queryUserInfos(userIds, userInfoMap);
        for (Map<String, Object> m : applyedInstances) {
            // The info map is keyed by String, so the Long initiator id is converted, e.g. 1001L
            // to "1001"; initiators without info get no name, image or openId entries.
            String initiatorId = String.valueOf(m.get("initiatorId"));
            UserInfo userInfo = userInfos.get(initiatorId);
            if (userInfo != null) {
                m.put("initiator", userInfo.getName());
                m.put("userImgUrl", userInfo.getImgUrl());
                m.put("openId", userInfo.getOpenId());
            }
        }
        return applyedInstances;
    }
}
