/*
 * Builds the coordination history of one workflow task as a list of approval record items. execute
 * first loads finished coordination comments from the history comment tables in time order. It
 * then appends the coordinators still pending on the task's participant table, and passes the
 * combined list to formatData. getCommentData fills the comment-to-attachment map while reading
 * rows, and formatData reads that map back, so formatData must run after getCommentData.
 * formatData also adds user display data and the name of the user whose transfer or coordination
 * request started the chain; a transfer-history flag is set as rows are read, through the
 * handle-records helper.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.flowchart.TaskHandleRecordsHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

public class GetCoordinatorRecordCmd implements Command<List<IApprovalRecordItem>> {

    private static Log logger = LogFactory.getLog(GetCoordinatorRecordCmd.class);
    private Long taskId;
    /**
     * Key is the comment id as text. The value is a comma-separated list of attachment ids, e.g.
     * "55,56".
     */
    private Map<String, String> taskIdMapAttechmentId = new HashMap<>();
    /**
     * Built once for taskId in the constructor, then asked by hasTransferRecords for every row
     * kept by either query.
     */
    private TaskHandleRecordsHelper handleRecordsHelper;
    private static final String FMESSAGE = "fmessage";
    private static final String FASSIGNEE = "fassignee";
    private static final String FCOORDINVITEOPINION = "fcoordinviteopinion";
    private static final String USERNAME = "username";
    private static final String USERNAMEFORMAT = "usernameformat";
    private static final String FUSERNAMEFORMATTER = "fusernameformatter";

    public GetCoordinatorRecordCmd(Long taskId) {
        this.taskId = taskId;
        handleRecordsHelper = new TaskHandleRecordsHelper(taskId);
    }

    /**
     * Completed comments come first and pending participants last, so in-progress coordinators
     * always sit at the end of the list.
     */
    public List<IApprovalRecordItem> execute(CommandContext cct) {
        List<IApprovalRecordItem> coordinatorRecords = new ArrayList();

        List<IApprovalRecordItem> commentList = getCommentData();
        coordinatorRecords.addAll(commentList);

        String lang = RequestContext.get().getLang().toString();
        List<IApprovalRecordItem> currentRecord = this.getCurrentRecord(lang);
        String langZHCN = Lang.zh_CN.getLocale().toString();
        // The participant query keeps only rows whose localized row matches the given locale, so a
        // language without translated rows yields nothing and the query is repeated with zh_CN.
        // When the request language already is zh_CN, no second query runs.
        if (CollectionUtil.isEmpty(currentRecord) && !lang.equals(langZHCN)) {
            currentRecord = this.getCurrentRecord(langZHCN);
        }
        coordinatorRecords.addAll(currentRecord);

        formatData(coordinatorRecords, cct);
        return coordinatorRecords;
    }

    /**
     * Finishes each record in place: attachments from the map, avatar, display name and open id
     * from user info, an in-progress label for records without a time, and the original operator's
     * name.
     */
    private void formatData(List<IApprovalRecordItem> coordinatorRecords, CommandContext cct) {
        String currentUserId = RequestContext.get().getUserId();
        Map<Long, Map<String, String>> userInfos = new HashMap();
        for (IApprovalRecordItem i : coordinatorRecords) {
            // Pending participant records carry no comment id, so the map lookup finds nothing for
            // them and their attachments are left untouched here.
            if (WfUtils.isNotEmpty(i.getTaskId()) && WfUtils.isNotEmpty(i.getUserId())) {
                // Looked up by the comment id, the same key that getCommentData built.
                String attachmentIds = this.taskIdMapAttechmentId.get(i.getCommentId());
                if (WfUtils.isNotEmpty(attachmentIds)) {
                    // Replaces the single id stored while reading rows with the full list.
                    i.setState(String.valueOf(attachmentIds));
                    List<ApprovalAttachmentInfo> attachments = CoordinateRecordUtil.getApprovalAttachments(attachmentIds);
                    i.setAttachments(attachments);
                }
            }

            Long userId = i.getUserId();
            // The same userInfos map is passed for every record of the loop. When no info comes
            // back, the avatar, name, open id and in-progress label are all left unchanged.
            Map<String, String> userInfo = WfUtils.getUserInfo(userInfos, userId, i.getAssignee(), false);
            if (userInfo != null) {
                i.setAvatar(userInfo.get("imgsrc"));
                // The true name is stored with a leading space, and that spaced value is what the
                // in-progress label below formats.
                i.setAssignee(" " + userInfo.get("ftruename"));
                // The open id is set only on other users' records, never on the current user's own
                // record.
                if (!currentUserId.equals(userId.toString())) {
                    i.setOpenId(userInfo.get("fopenid"));
                }

                String assignee = i.getAssignee();
                // Records without a time are the pending coordinators from getCurrentRecord, which
                // never sets one, or comments whose ftime was null. They get the localized "is
                // coordinating" label and lose any attachments.
                if (WfUtils.isEmpty(i.getTime())) {
                    if (WfUtils.isNotEmpty(assignee)) {
                        i.setAssignee(String.format(ResManager.loadKDString("%1$s 正在协办", "GetCoordinatorRecordCmd_1", "bos-wf-engine", new Object[0]), assignee));
                    }

                    i.setAttachments(null);
                }
            }

            // findOriginalOperateUser runs its handle-log query once for each record, using the
            // owner id stored when the record was read.
            i.setOwnerName(this.findOriginalOperateUser(this.taskId, i.getOwnerId(), cct));

        }


    }

    /**
     * Reads the task's coordination comments in the request language, one record per comment, then
     * fills each record's invitation opinion from a second ORM query.
     */
    private List<IApprovalRecordItem> getCommentData() {
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_hicomment";
        String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fmessage", "fmessage", "message");
        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fresultname", "fresultname", "resultname");
        String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fassignee", "fassignee", "assignee");
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "factivityname", "factivityname", "activityname");
        String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", "subactivityname", "subactivityname");
        String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fusernameformatter", "fusernameformatter", "usernameformat");

        List<IApprovalRecordItem> coordinatorRecords = new ArrayList();
        // The left join to the attachment table gives one row per attachment, so a comment with n
        // attachments arrives n times. Ascending ftime keeps records in the order they were
        // written. The flocaleId condition in the where clause also drops comments that have no
        // localized row in that language.
        String sql = "" +
                "select "
                + messageSQL + ","
                + "a.fid commentId,a.ftaskid,a.frichtextmessage,a.fsignature,a.ftype,a.fuserid,"
                + resultNameSQL + ","
                + userNameFormatterSQL + ","
                + "a.fdecisiontype,a.ftime,a.fgroupid,"
                + assigneeSQL + ","
                + "a.factivityid,"
                + activityNameSQL + ","
                + "a.fownerid,a.fispublic,c.furlid attachmentId,"
                + subActivityNameSQL + " "
                + "from t_wf_hicomment a " +
                "left join t_wf_hicomment_l b on a.fid=b.fid " +
                "left join t_wf_hiattachment c on c.fcontentId = a.fid " +
                "where a.ftaskid=? and a.ftype='coordinate' and a.fownerid!=1 and b.flocaleId=? ORDER BY a.ftime ASC";

        Object[] params = new Object[]{this.taskId, RequestContext.get().getLang().name()};
        Set<Long> commentIds = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("GetCoordinatorRecord", WfUtils.WFS, sql, params)) {
            Long userId = null;
            Long ownerId = null;
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                ApprovalRecordItem item = new ApprovalRecordItem();
                Row r = rows.next();
                Boolean ispublic = r.getBoolean("fispublic");
                ownerId = r.getLong("fownerid");
                userId = r.getLong("fuserid");
                // Rows hidden from the current viewer are skipped before the map is touched, so
                // their attachments are never recorded.
                boolean isContinue = CoordinateRecordUtil.isCanShowCoordinateRecored(this.taskId, userId, ispublic);
                if (!isContinue) {
                    continue;
                }
                item.setTaskId(this.taskId.toString());

                // The map key is the comment id. A later row of the same comment that carries an
                // attachment only extends the id list and yields no record of its own.
                Long attachmentId = r.getLong("attachmentId");
                if (WfUtils.isNotEmpty(attachmentId)) {
                    String attachmentIdsStr;
                    String key = r.getString("commentId");
                    // further attachments of the same comment are merged into its record
                    if (WfUtils.isNotEmpty((attachmentIdsStr = this.taskIdMapAttechmentId.get(key)))) {
                        attachmentIdsStr = attachmentIdsStr + "," + attachmentId;
                        this.taskIdMapAttechmentId.put(key, attachmentIdsStr);
                        continue;
                    }

                    this.taskIdMapAttechmentId.put(key, String.valueOf(attachmentId));
                    // Only the first attachment id is stored here. For comment 900 with
                    // attachments 55 and 56, the first row stores "55", the second row makes the
                    // map value "55,56" and is dropped, and formatData then sets the state to
                    // "55,56" and loads both attachments.
                    item.setState(String.valueOf(attachmentId));
                }
                Long commentId = r.getLong("commentId");
                // Collects the ids of kept comments only, which bounds the opinion query below.
                commentIds.add(commentId);
                item.setCommentId(r.getString("commentId"));
                String richTextMessage = r.getString("frichtextmessage");
                // The rich-text message is shown when present, while originalMessage always keeps
                // the plain fmessage.
                String message = WfUtils.isEmpty(richTextMessage) ? r.getString("fmessage") : richTextMessage;
                item.setMessage(message);
                item.setOriginalMessage(r.getString("fmessage"));
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setAssignee(r.getString("fassignee"));
                item.setOwnerId(ownerId);
                Date time = r.getDate("ftime");
                if (time != null) {
                    item.setTime(WfUtils.parseToUserZoneDateString(time));
                    item.setFormatTime(time.getTime());
                }
                // The helper is asked once per kept row, even when the same user appears in
                // several comments.
                item.setShowTransferRecord(this.hasTransferRecords(userId));
                String signature = r.getString("fsignature");
                if (WfUtils.isNotEmpty(signature)) {
                    item.setSignature(signature);
                }
                coordinatorRecords.add(item);
            }
        }

        // Skipped when no row was kept. The opinion is read with multi-language loading, and the
        // locale string's default item is used. Any failure is only logged at info level, so the
        // records are still returned, just without an opinion.
        if (!commentIds.isEmpty()) {
            try {
                ORM orm = ORM.create();
                orm.hint().setLoadMultiLang(true);
                DynamicObjectCollection commentDatas = orm.query("wf_hicomment", "id, coordinviteopinion",
                        new QFilter[]{new QFilter("id", "in", commentIds)});
                if (commentDatas != null && commentDatas.size() > 0) {
                    // Matches each record to the query rows by comment id as text and stops at the
                    // first match.
                    for (IApprovalRecordItem coordinatorRecord : coordinatorRecords) {
                        String commentId = coordinatorRecord.getCommentId();
                        for (DynamicObject commentData : commentDatas) {
                            if (commentId.equals(commentData.getString("id"))) {
                                ILocaleString coordInviteOpinion = commentData.getLocaleString("coordinviteopinion");
                                String cio = coordInviteOpinion.getDefaultItem();
                                ((ApprovalRecordItem) coordinatorRecord).setCoordInviteOpinion(cio);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.info(String.format("queryCoordinateRecord_hasError:[%s]", WfUtils.getExceptionStacktrace(e)));
            }
        }


        return coordinatorRecords;
    }

    /**
     * Reads the task's coordination participants with their user names in the given locale. The
     * items get no comment id and no time, which formatData treats as coordination still in
     * progress. The visibility check here also takes the participant's delegate id.
     */
    private List<IApprovalRecordItem> getCurrentRecord(String lang) {
        List<IApprovalRecordItem> coordinatorRecords = new ArrayList();
        String userNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fusername", "username", "username");
        String sql = "select c.fownerId ownerId,c.fuserid userId, c.fispublic ispublic, c.fdelegateid delegateId,"+ userNameSQL +
                " from t_wf_participant c " +
                "left JOIN t_wf_participant_l d ON c.FID = d.FID  where c.ftype='coordinate' and c.ftaskid=? and c.fownerId!=1 and d.FLocaleID =?";
        Object[] params = new Object[]{this.taskId, lang};
        try (DataSet ds = DB.queryDataSet("GetCoordinatorRecord", DBRoute.workflow, sql, params)) {
            Long userId = null;
            String userName = null;
            Long ownerId = null;
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {

                ApprovalRecordItem item = new ApprovalRecordItem();
                Row r = rows.next();
                Boolean ispublic = r.getBoolean("ispublic");
                userId = r.getLong("userId");
                userName = r.getString("username");
                ownerId = r.getLong("ownerId");
                Long delegateId = r.getLong("delegateId");

                boolean isContinue = CoordinateRecordUtil.isCanShowCoordinateRecored(this.taskId, userId, ispublic,
                        delegateId);
                if (!isContinue) {
                    continue;
                }
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setAssignee(userName);
                item.setTaskId(this.taskId.toString());
                item.setOwnerId(ownerId);
                item.setShowTransferRecord(this.hasTransferRecords(userId));
                coordinatorRecords.add(item);
            }
        }
        return coordinatorRecords;
    }

    /**
     * True only when the helper returns a non-empty list of coordination transfer records for the
     * user.
     */
    private boolean hasTransferRecords(Long userId) {
        List<TaskHandleLogEntity> result = this.handleRecordsHelper.getUserCoordinateTransferRecord(userId);
        return result != null && !result.isEmpty();
    }

    /**
     * Returns the display name of the user at the start of the transfer or coordination chain that
     * leads to userId, or an empty string when no such log is found.
     */
    private String findOriginalOperateUser(Long taskId, Long userId, CommandContext cct) {

        String name = "";
        List<TaskHandleLogEntity> handleLogs = this.findOriginalOperateUserForHandleLog(taskId, cct);
        if (WfUtils.isNotEmptyForCollection(handleLogs)) {
            Set<Long> relationUsers = new HashSet(1);
            List<TaskHandleLogEntity> relationLogs = new ArrayList(1);
            Iterator<TaskHandleLogEntity> logIterator = handleLogs.iterator();

            while (logIterator.hasNext()) {
                TaskHandleLogEntity log = logIterator.next();
                // A log joins the chain when userId is null (then every log matches), when userId
                // is its owner or assignee, or when its assignee is an owner already collected.
                // Example: the logs are B to C (newest) and A to B. For userId C, the first log
                // matches by assignee and adds B; the second matches because B is its assignee and
                // adds A, so A's name is returned.
                if (null == userId || userId.equals(log.getOwnerId()) || userId.equals(log.getAssigneeid()) || relationUsers.contains(log.getAssigneeid())) {
                    relationLogs.add(log);
                    relationUsers.add(log.getOwnerId());
                }
            }
            if (WfUtils.isNotEmptyForCollection(relationLogs)) {
                // logs are sorted by id desc, so the last one is the earliest
                TaskHandleLogEntity firstHandleLog = relationLogs.get(relationLogs.size() - 1);
                if (firstHandleLog != null) {
                    // The formatted owner name is preferred, and the plain owner name is the
                    // fallback when it is missing or empty.
                    name = firstHandleLog.getOwnerFormat() == null ? "" : firstHandleLog.getOwnerFormat().getLocaleValue();
                    if (WfUtils.isEmpty(name)) {
                        name = firstHandleLog.getOwner() == null ? "" : firstHandleLog.getOwner().getLocaleValue();
                    }
                }
            }
        } else {
            // Reached only when the task has no transfer or coordinate handle logs at all. The
            // first operation-log entry of type transfer or coordinateRequest then supplies the
            // plain owner name, with no formatted-name step.
            List<String> types = new ArrayList(2);
            types.add("transfer");
            types.add("coordinateRequest");
            List<TaskHandleLogEntity> entities = WfOperationLogUtil.getTransferRecordsByTaskId(taskId, userId, types);
            if (WfUtils.isNotEmptyForCollection(entities)) {
                TaskHandleLogEntity firstLog = entities.get(0);
                if (firstLog != null) {
                    return firstLog.getOwner() == null ? "" : firstLog.getOwner().getLocaleValue();
                }
            }
        }
        return name;
    }

    /**
     * Loads the task's transfer and coordinate logs, excluding admin forwards, sorted by id
     * descending as findOriginalOperateUser requires.
     */
    private List<TaskHandleLogEntity> findOriginalOperateUserForHandleLog(Long taskId, CommandContext cct) {
        List<String> types = new ArrayList(2);
        types.add("transfer");
        types.add("coordinate");
        QFilter qf1 = new QFilter("taskid", "=", taskId);
        QFilter qf2 = new QFilter("isadminforward", "=", false);
        QFilter qf3 = new QFilter("type", "in", types);
        String selectFields = "id,taskid,type,ownerid,owner,ownerformat,assigneeid";
        return cct.getTaskHandleLogEntityManager().findByQueryFilters(new QFilter[]{qf1, qf2, qf3}, selectFields, "id desc");
    }

}
