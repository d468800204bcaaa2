/*
 * Gathers the coordination records of one group into a list of approval record items.
 * getCommentData first reads the coordinate comments of the group, which are owned by 1, with
 * their attachments. It also records each comment's attachment ids in the instance map
 * taskIdMapAttechmentId, then adds the invite opinion in a second query. getCurrentRecord adds one
 * item for each coordinate participant whose task or parent task id equals the group id.
 * formatData then walks the combined list: it attaches attachments from the map, fills avatar,
 * display name and open id, marks items with no time as still in progress, and sets the owner
 * name. getCommentData must run before formatData because it fills the map, and execute never
 * resets that map on the instance.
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

public class GetAutoCoordinatorRecordCmd implements Command<List<IApprovalRecordItem>> {
    private static Log logger = LogFactory.getLog(GetCoordinatorRecordCmd.class);
    private Long groupId;
    /**
     * The key is the task id and user id joined as text with no separator, so task 100 and user 7
     * give "1007". Each comment also has its own entry under "c" plus the comment id. The value is
     * a comma-separated list of attachment ids. getCommentData fills it and formatData reads it.
     */
    private Map<String,String> taskIdMapAttechmentId=new HashMap<String,String>();
    /**
     * Built once from the group id in the constructor. hasTransferRecords calls it again for every
     * item it builds.
     */
    private TaskHandleRecordsHelper handleRecordsHelper;
    private static final String FMESSAGE = "fmessage";
    private static final String FASSIGNEE = "fassignee";
    private static final String FCOORDINVITEOPINION = "fcoordinviteopinion";
    private static final String USERNAME = "username";
    private static final String USERNAMEFORMAT = "usernameformat";
    private static final String FUSERNAMEFORMATTER = "fusernameformatter";
    
    public GetAutoCoordinatorRecordCmd(Long groupId){
    	this.groupId = groupId;
    	this.handleRecordsHelper = new TaskHandleRecordsHelper(groupId);
    	
    }
    
    @Override
    public List<IApprovalRecordItem> execute(CommandContext cct) {
        // Comment items come first, in ascending ftime order, and participant items follow.
        // formatData runs over both lists together.
        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<IApprovalRecordItem>();
        //查询协作任务评论表
        coordinatorRecords.addAll(getCommentData());
        //查询协作参与人表
        coordinatorRecords.addAll(getCurrentRecord());
        formatData(coordinatorRecords, cct);
        return coordinatorRecords;
    }
    
    private void formatData(List<IApprovalRecordItem> coordinatorRecords, CommandContext commandContext) {
    	// Each row's user id is compared with the current user id as text, so the open id is only
    	// set on rows that belong to other users.
    	String currentUserId = RequestContext.get().getUserId();
        // The same map is passed to every getUserInfo call in the loop below.
        Map<Long, Map<String, String>> userInfos = new HashMap<>();
        for(IApprovalRecordItem i:coordinatorRecords){
            if (WfUtils.isNotEmpty(i.getTaskId()) && WfUtils.isNotEmpty(i.getUserId())) {
                // Comment items look up their own comment key. For other rows, String plus Long builds
                // the same task+user key as in getCommentData, so a participant row also gets the attachments.
                String attachmentIds = WfUtils.isNotEmpty(i.getCommentId()) ? taskIdMapAttechmentId.get("c" + i.getCommentId()) : taskIdMapAttechmentId.get(i.getTaskId() + i.getUserId());
                if (WfUtils.isNotEmpty(attachmentIds)) {
                    // The state holds the comma-separated attachment ids, for example "11,12".
                    // getApprovalAttachments then turns those same ids into attachment objects.
                    i.setState(attachmentIds);
                    List<ApprovalAttachmentInfo> attachments = CoordinateRecordUtil.getApprovalAttachments(attachmentIds);
                    i.setAttachments(attachments);
                }
            }
            Long userId = i.getUserId();
            // A null result leaves the item's avatar, assignee and open id as they were.
            Map<String, String> m = WfUtils.getUserInfo(userInfos, userId, i.getAssignee(), false);
            if (m != null) {
                i.setAvatar(m.get("imgsrc"));
                // The assignee becomes a space followed by the true name. The in-progress text
                // below is built from this spaced value.
                i.setAssignee(" " + m.get("ftruename"));
                if(!currentUserId.equals(userId.toString())){
                	i.setOpenId(m.get("fopenid"));
                }
                String assignee = i.getAssignee();
                // An item with no time is shown as still in progress. Participant items never set
                // a time, and comment items whose ftime was null don't either. Their assignee is
                // wrapped in the localized "is coordinating" text, and their attachments are
                // cleared, including any set just above.
                if (WfUtils.isEmpty(i.getTime())) {
                    if (WfUtils.isNotEmpty(assignee)) {
                        i.setAssignee(String.format(ResManager.loadKDString("%1$s 正在协办","GetCoordinatorRecordCmd_1","bos-wf-engine",new Object[0]), assignee));
                    }
                    i.setAttachments(null);
                }
            }
            Long ownerId = i.getOwnerId();
            // An owner id of 1 is shown with the localized system-automatic name. Any other owner
            // looks up its participant link for this task. That name prefers usernameformatter,
            // then falls back to username, and is otherwise null.
            if (ownerId.longValue() == 1) {
                i.setOwnerName(ResManager.loadKDString("系统自动","GetCoordinatorRecordCmd_2","bos-wf-engine",new Object[0]));
            } else {
                DynamicObject hiparticipant = null;
                List<HistoricIdentityLinkEntity> entitys = commandContext.getHistoricIdentityLinkEntityManager().findParticipantsByTaskIdAndUserId(Long.valueOf(i.getTaskId()),ownerId,"participant","usernameformatter,username");
                if (WfUtils.isNotEmptyForCollection(entitys)) {
                    hiparticipant = entitys.get(0).getDynamicObject();
                }
                ILocaleString nameFormat = new LocaleString();
                if (hiparticipant != null && WfUtils.isNotEmpty(hiparticipant.getLocaleString("usernameformatter"))) {
                    nameFormat = hiparticipant.getLocaleString("usernameformatter");
                } else if (hiparticipant != null && WfUtils.isNotEmpty(hiparticipant.getLocaleString("username"))) {
                    nameFormat = hiparticipant.getLocaleString("username");
                }
                String name = null;
                if (WfUtils.isNotEmpty(nameFormat)) {
                    name = nameFormat.getLocaleValue();
                }
                i.setOwnerName(name);
            }
        }
    }
    
    /**
     * Returns one item for each coordinate comment of the group. It also records attachment ids in
     * taskIdMapAttechmentId and, where the lookup succeeds, sets the invite opinion.
     */
    private List<IApprovalRecordItem> getCommentData() {
    	//评论业务表别名
		String masterTableAlias = "a";
		//评论多语言表别名
		String multiLangTableAlias = "b";
		//评论业务表名
		String entityNumber = "wf_hicomment";
		
		String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fmessage", "fmessage", "message");
		String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fresultname", "fresultname", "resultname");
		String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fassignee", "fassignee", "assignee");
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "factivityname", "factivityname", "activityname");
		//FSUBACTIVITYNAME
		String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", "subactivityname", "subactivityname");
		//FUSERNAMEFORMATTER
		String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fusernameformatter", "fusernameformatter", "usernameformat");
		
        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<IApprovalRecordItem>();
        // The left join to t_wf_hiattachment gives one row per attachment, so a comment with three
        // attachments arrives as three rows. A comment with none gives one row with a null
        // attachment id. Locale rows are limited to the request language.
        String sql = "select "
				+ messageSQL
				+ ",a.fid commentId,a.ftaskid,a.frichtextmessage,a.fsignature,a.ftype,a.fuserid,"
				+ resultNameSQL
				+ ","
				+ userNameFormatterSQL
				+ ",a.fdecisiontype,a.ftime,a.fgroupid,"
				+ assigneeSQL
				+ ",a.factivityid,"
				+ activityNameSQL
				+ ",a.fownerid,a.fispublic,a.fterminalway,c.furlid attachmentId,"
				+ subActivityNameSQL
				+ " from t_wf_hicomment a left join t_wf_hicomment_l b on a.fid=b.fid left join t_wf_hiattachment c on c.fcontentId = a.fid "
				+ "where a.fownerid=1 and a.ftype='coordinate' and a.fgroupid=? and b.flocaleId=? ORDER BY a.ftime ASC";
        // The group id is bound as text, and the language enum's name is used as the locale id.
        Object[] params = {String.valueOf(groupId),RequestContext.get().getLang().name()};
        Set<Long> commentIds = new HashSet<Long>();
        try (DataSet ds = DB.queryDataSet("GetCoordinatorRecord", WfUtils.WFS, sql, params)) {
            Long userId = null;
            String userName = null;
            Long ownerId = null;
            Long taskId = null;
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                ApprovalRecordItem item = new ApprovalRecordItem();
                Row r = iter.next();
                r.getBoolean("fispublic");
                ownerId = r.getLong("fownerid");
                // The task id is read from ftaskid, so every comment item carries its own task id.
                taskId = r.getLong("ftaskid");
                userId = r.getLong("fuserid");
                // 设置用户名
                String userNameFormat = r.getString("fusernameformatter");
                // The display name comes from the raw assignee and the name formatter column.
                userName = ParticipantHelper.getUserName(r.getString("fassignee"), userNameFormat);
                item.setTaskId(taskId.toString());
                Long attachmentId = r.getLong("attachmentId");
                // The task+user key collects every attachment id of that pair. Only the first
                // attachment row of a comment creates an item. Later rows of the same comment only
                // append their attachment id and skip the rest, so each comment keeps one item.
                if (WfUtils.isNotEmpty(attachmentId)) {
                    String key = taskId+""+userId;
                    String attachmentIdsStr = taskIdMapAttechmentId.get(key);
                    taskIdMapAttechmentId.put(key, WfUtils.isNotEmpty(attachmentIdsStr) ? attachmentIdsStr + "," + attachmentId : attachmentId.toString());
                    // For example, comment 55 with attachments 11 and 12 first stores "c55" as
                    // "11" and builds an item with state "11". The second row stores "c55" as
                    // "11,12" and continues without building a second item.
                    String commentKey = "c" + r.getString("commentId");
                    String commentAttachmentIds = taskIdMapAttechmentId.get(commentKey);
                    if (WfUtils.isNotEmpty(commentAttachmentIds)) {
                        taskIdMapAttechmentId.put(commentKey, commentAttachmentIds + "," + attachmentId);
                        continue;
                    } else {
                        taskIdMapAttechmentId.put(commentKey, attachmentId.toString());
                        item.setState(String.valueOf(attachmentId));
                    }
                }
                // Rows with no attachment reach here directly, so they always produce an item.
                // Each comment id is also collected for the opinion query below.
                Long commentId = r.getLong("commentId");
            	commentIds.add(commentId);
            	item.setCommentId(r.getString("commentId"));
                //设置评论信息
            	String richTextMessage = r.getString("frichtextmessage");
            	// Rich text wins over the plain message whenever it is non-empty.
            	String message = WfUtils.isEmpty(richTextMessage) ? r.getString(FMESSAGE) : richTextMessage;
                item.setMessage(message);
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setAssignee(userName);
                item.setOwnerId(ownerId);
                Date time = r.getDate("ftime");
                if (time != null) {
                    // The time is kept twice: once as a string in the user's time zone, and once
                    // as epoch milliseconds.
                    item.setTime(WfUtils.parseToUserZoneDateString(time));
                    item.setFormatTime(time.getTime());
                }
                item.setShowTransferRecord(hasTransferRecords(userId));
                item.setTerminalWay(r.getString("fterminalway"));
                //签批数据
                String signature = r.getString("fsignature");
                if (WfUtils.isNotEmpty(signature)) {
                    item.setSignature(signature);
                }
                coordinatorRecords.add(item);
            }
        } catch (Throwable e) {
            throw e;
        }
        
        
        //批量查询一下协办理由
        if(!commentIds.isEmpty()){
        	try{
                ORM orm = ORM.create();
                orm.hint().setLoadMultiLang(true);
                //协办理由
                DynamicObjectCollection commentDatas = orm.query(entityNumber, "id, coordinviteopinion", new QFilter[] { new QFilter("id", "in", commentIds) });
                if (commentDatas != null && commentDatas.size() > 0) {
                	for (IApprovalRecordItem coordinatorRecord : coordinatorRecords) {
    					String commentId = coordinatorRecord.getCommentId();
    					for (DynamicObject commentData : commentDatas) {
    						if (commentId.equals(commentData.getString("id"))) {
    							ILocaleString coordInviteOpinion = commentData.getLocaleString("coordinviteopinion");
    							String cio = coordInviteOpinion.getDefaultItem();
    							((ApprovalRecordItem)coordinatorRecord).setCoordInviteOpinion(cio);
    							break;
    						}
    					}
    				}
                }
            } catch (Exception e) {
                logger.info(String.format("queryCoordinateRecord_hasError:[%s]", new Object[]{WfUtils.getExceptionStacktrace(e)}));
            }
        }
        return coordinatorRecords;
    }
    
    
    /**
     * 查询协办人员的名单
     */
    private List<IApprovalRecordItem> getCurrentRecord() {
    	List<IApprovalRecordItem> coordinatorRecords = new ArrayList<IApprovalRecordItem>();
    	//ftaskid=? or fparenttaskid=?
    	String userNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fusername", "username", "username");
        // A participant row matches when its task id or its parent task id equals the group id, so
        // the group id is bound twice. These items carry no time, message or comment id.
        String sql = "select c.fownerId ownerId,c.fuserid userId, c.fispublic ispublic,c.ftaskid taskid," + userNameSQL + " from t_wf_participant c "
                + "left JOIN t_wf_participant_l d ON c.FID = d.FID  where c.ftype='coordinate' and c.fownerId=1 and (c.ftaskid=? or c.fparenttaskid=?) and d.FLocaleID =?";
        String lang = RequestContext.get().getLang().toString();
        Object[] params = {groupId, groupId, lang};
        try (DataSet ds = DB.queryDataSet("GetCoordinatorRecord", DBRoute.workflow, sql, params)) {
            Long userId = null;
            String userName = null;
            Long ownerId = null;
            Long taskId = null;
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                ApprovalRecordItem item = new ApprovalRecordItem();
                Row r = iter.next();
                userId = r.getLong("userId");
                userName = r.getString("username");
                ownerId = r.getLong("ownerId");
                taskId = r.getLong("taskid");
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setAssignee(userName);
                item.setTaskId(taskId.toString());
                item.setOwnerId(ownerId);
                item.setShowTransferRecord(hasTransferRecords(userId));
                coordinatorRecords.add(item);
            }
        } catch (Throwable e) {
            throw e;
        }
        return coordinatorRecords;
    }
    
    /**
     * True only when the helper returns a non-null, non-empty list of coordinate transfer records
     * for this user. The helper is built for this command's group.
     */
    private boolean hasTransferRecords(Long userId) {
        List<TaskHandleLogEntity> result = handleRecordsHelper.getUserCoordinateTransferRecord(userId);
        return result != null && !result.isEmpty();
    }
}
