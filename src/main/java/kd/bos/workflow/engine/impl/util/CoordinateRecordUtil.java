/*
 * Answers questions about coordinate records by querying wf_participant, wf_hicomment,
 * wf_hiparticipant, wf_taskhandlelog and attachment entities with QFilter conditions, and shapes
 * attachment and record data for display. Most record checks look at current rows in
 * wf_participant first and then fall back to history rows in wf_hicomment. Visibility decisions
 * follow a fixed order: is there a record, is the user an administrator, is the user related to
 * the task, and is there a record with ispublic false. A batched variant answers the same question
 * for many tasks with four queries in total. Several methods read the current user from
 * RequestContext, so they must run inside a request, and the attachment helpers build download and
 * preview URLs from bd_attachment rows.
 */
package kd.bos.workflow.engine.impl.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程会签记录相关工具类
 */
public class CoordinateRecordUtil {
    /**
     * Extensions that ablePreView accepts, compared case-insensitively. getPreviewUrl asks
     * AttachmentServiceHelper instead and does not read this list.
     */
    private static final String[] PREVIEW_EXT = new String[]{"jpg", "jpeg", "gif", "bmp", "png", "dib", "rle", "emf", "jpe", "pcx", "dcx", "pic", "tga", "tif", "wmf", "jfif", "pdf", "pptx", "ppt", "doc", "docx", "xls", "xlsx", "txt"};
    /**
     * Image extensions that isImage matches case-insensitively.
     */
    private static final String[] imgtype = new String[]{"jpg", "jpeg", "gif", "bmp", "png", "dib", "rle", "emf", "jpe", "jfif", "pcx", "dcx", "pic", "tga", "tif", "wmf"};
    private static Log log = LogFactory.getLog(CoordinateRecordUtil.class);
    /**
     * Entity names and field or type values used to build the QFilter conditions below.
     */
    private static final String WF_TASK = "wf_task";
    private static final String WF_HICOMMENT = "wf_hicomment";
    private static final String WF_PARTICIPANT = "wf_participant";
    private static final String WF_HIPARTICIPANT = "wf_hiparticipant";
    private static final String WF_TASKHANDLELOG = "wf_taskhandlelog";
    private static final String COMMENT = "comment";
    private static final String TASKID = "taskid";
    private static final String COORDINATE = "coordinate";
    private static final String USERID = "userid";
    private static final String OWNERID = "ownerid";
    private static final String PARENTTASKID = "parenttaskid";
    private static final String USERIDTYPE = "userid,type";
    private static final String TRANSFER = "transfer";

    private static final String TYPE = "type";

    /**
     * 根据附件id 获取附件信息
     * @param attachmentIdStr 格式：12,2,33
     * @return
     */
    public static List<ApprovalAttachmentInfo> getApprovalAttachments(String attachmentIdStr) {
        // Blank input returns an empty list before any parsing. Otherwise each comma-separated
        // piece must be a plain long: "12,2,33" gives ids [12, 2, 33], while "12, 2" throws
        // NumberFormatException because of the space.
        if(StringUtils.isBlank(attachmentIdStr)){
            return new ArrayList<>();
        }
        String[] attachmentIds = attachmentIdStr.split(",");
        List<Long> ids = new ArrayList<>(attachmentIds.length);
        for (String attachmentId : attachmentIds) {
            ids.add(Long.valueOf(attachmentId));
        }
        return getApprovalAttachments(ids);
    }

    /**
     * 批量获取审批附件信息
     * @param ids 附件id列表
     * @return 审批附件信息列表
     */
    public static List<ApprovalAttachmentInfo> getApprovalAttachments(List<Long> ids){
        // Null or empty ids return an empty list without touching the database or the session.
        if(ids == null || ids.isEmpty()){
            return new ArrayList<>();
        }
        
        QFilter qFilter = new QFilter("id", "in", ids);

        ORM orm = ORM.create();
        // Loads every language value of the multilingual name, so the fallback below can pick any
        // filled one.
        orm.hint().setLoadMultiLang(true);

        DynamicObjectCollection attachmentObjects = orm.query("bd_attachment", "id,name,size,url,type", new QFilter[]{qFilter});
        if(attachmentObjects.size() == 0){
            return new ArrayList<>();
        }
        // The CSRF token is read once per call from the global session and appended to each
        // download URL. An empty token leaves the URLs without that parameter.
        String kd_cs_ticket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        List<ApprovalAttachmentInfo> attachements = new ArrayList<>(attachmentObjects.size());
        for (DynamicObject attachmentObject : attachmentObjects){
            ApprovalAttachmentInfo approvalAttachmentInfo = new ApprovalAttachmentInfo();
            // 附件名称
            ILocaleString name = attachmentObject.getLocaleString("name");
            String localeName = name.getLocaleValue();
            // When the current locale has no name, the first non-empty value in the locale map's
            // iteration order is used. If every value is empty, the name stays as getLocaleValue
            // returned it.
            if (WfUtils.isEmpty(localeName)) {                

                for (Map.Entry<String, String> entry : name.entrySet()) {
                    if (WfUtils.isNotEmpty(entry.getValue())) {
                        localeName = entry.getValue();
                        break;
                    }
                }
            }
            approvalAttachmentInfo.setFileName(localeName);
            // 附件大小
            approvalAttachmentInfo.setFileSize(attachmentObject.getInt("size"));
            // 附件url
            String url = attachmentObject.getString("url");
            try {
                // The version suffix is removed before UTF-8 URL encoding. Any exception,
                // including one raised by a null url, is only logged, and the unencoded value is
                // passed on.
                url = URLEncoder.encode(CoordinateRecordUtil.removeUrlVersion(url), StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                log.error(String.format("附件地址解析出错：%s", url));
            }
            String downloadUrl = "";
            String client = RequestContext.get().getClient();
            // Web clients get an encrypted URL. Every other client type gets a secure guest URL
            // built with an empty second argument.
            if ("web".equalsIgnoreCase(client)) {
                downloadUrl = SecureGuestUrlUtil.encryptURL(url);
            } else {
                downloadUrl = SecureGuestUrlUtil.getSecureUrl(url, "");
            }
            // Example: download URL ".../download.do?x=1" with token "t" becomes
            // ".../download.do?x=1&kd_cs_ticket=t".
            if (WfUtils.isNotEmpty(downloadUrl) && WfUtils.isNotEmpty(kd_cs_ticket)) {
                downloadUrl = downloadUrl + "&kd_cs_ticket=" + kd_cs_ticket;
            }
            approvalAttachmentInfo.setDownloadUrl(downloadUrl);
            // The preview URL is derived from the final download URL, token included, so preview
            // links carry the same CSRF parameter.
            String previewUrl = (String)CoordinateRecordUtil.getPreviewUrl(downloadUrl, attachmentObject.getString("type"), approvalAttachmentInfo.getFileSize());
            approvalAttachmentInfo.setPreviewUrl(previewUrl);
            // 附件id
            approvalAttachmentInfo.setId(attachmentObject.getString("id"));

            attachements.add(approvalAttachmentInfo);
        }
        return attachements;
    }

    /**
     * Removes every occurrence of "?v=1", so "a/b.pdf?v=1" becomes "a/b.pdf". A null argument
     * throws NullPointerException.
     */
    public static String removeUrlVersion(String versionUrl) {
        return versionUrl.replace("?v=1", "");
    }

    /**
     * 是否为当前节点
     * @param taskId
     * @return
     */
    public static Boolean isCurrentNode(Long taskId) {
        // A task still present in wf_task counts as current. Otherwise the history row of type
        // comment for this task supplies a groupid, and the result is true only if that group task
        // is still in wf_task.
        boolean exists = QueryServiceHelper.exists("wf_task", taskId);
        if (exists) {
            return true;
        }
        //查询主任务
        QFilter q1 = new QFilter("type", "=", "comment");
        QFilter q2 = new QFilter("taskid", "=", taskId);

        DynamicObjectCollection hicomments =
            QueryServiceHelper.query("wf_hicomment", "id,groupid", new QFilter[]{q2, q1});

        // A found comment whose groupid is 0 returns false at once. When no comment row exists,
        // groupId stays 0 and the final lookup runs for task id 0.
        long groupId = 0;
        if (hicomments != null && hicomments.size() > 0) {
            groupId = hicomments.get(0).getLong("groupid");
            if (groupId == 0) {
                return false;
            }
        }
        exists = QueryServiceHelper.exists("wf_task", Long.valueOf(groupId));
        return exists;
    }

    /**
     * 当前流程实例是否包含会签记录
     * 
     * @return
     */
    public static boolean getIsContainCoordinateRecored(List<Long> taskIds) {
        // True when the current request user has a coordinate row in wf_participant on any of the
        // given tasks. Unlike isCoordinateRecored, this check does not filter on ownerid.
        QFilter q1 = new QFilter("type", "=", COORDINATE);
        QFilter q2 = new QFilter("taskid", "in", taskIds);
        QFilter q3 = new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId()));
        return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{q1, q2, q3});
    }


    /**
     * 查询会签任务Id
     *
     * @param taskIds 任务Ids
     * @return 会签任务Id
     */
    public static Set<Long> queryCoordinateTaskIds(List<Long> taskIds) {
        // Returns the distinct ids, among taskIds, of tasks where the current user holds a
        // coordinate row in wf_participant. No match returns an immutable empty set.
        QFilter q1 = new QFilter("type", "=", COORDINATE);
        QFilter q2 = new QFilter("taskid", "in", taskIds);
        QFilter q3 = new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId()));

        DynamicObjectCollection participantDoc = QueryServiceHelper.query(WF_PARTICIPANT, "taskid", new QFilter[]{q1, q2, q3});
        if (WfUtils.isEmptyForCollection(participantDoc)) {
            return Collections.emptySet();
        }

        return participantDoc.stream().map(e -> e.getLong("taskid")).collect(Collectors.toSet());
    }

    /**
     * 当前节点任务是否包含会签记录
     * 
     * @return
     */
    public static Boolean isCoordinateRecored(Long taskId) {
        // 当前节点任务是否包含会签记录
        QFilter q1 = new QFilter("type", "=", COORDINATE);
        // Checks coordinate rows of any user on the task, excluding rows with ownerid 1. Current
        // participant rows are checked first, then history comments.
        QFilter q2 = new QFilter("taskid", "=", taskId);
        QFilter q5 = new QFilter("ownerid", "!=", Integer.valueOf(1));
        Boolean isCoordinate = QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{q2, q5, q1});
        if (isCoordinate) {
            return isCoordinate;
        }
        // 历史任务是否包含会签记录
        QFilter q3 = new QFilter("type", "=", COORDINATE);
        QFilter q4 = new QFilter("taskid", "=", taskId);
        QFilter q6 = new QFilter("ownerid", "!=", Integer.valueOf(1));
        isCoordinate = QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[]{q4, q3, q6});
        return isCoordinate;
    }

    /**
     * 这个任务当前用户是否是会签记录
     * @param taskId
     * @param userId
     * @return
     */
    public static boolean isCoordinateRecord(Long taskId,  Long userId ) {
        // Same two-table lookup as isCoordinateRecored but limited to one user. The one filter
        // array is reused for both entities, so wf_hicomment must carry the same taskid, type,
        // userid and ownerid fields.
        QFilter filter1 = new QFilter("taskid","=",taskId);
        QFilter filter2 = new QFilter("type","=", COORDINATE);
        QFilter filter3 = new QFilter("userid","=", userId);
        QFilter filter4 = new QFilter("ownerid","!=", Long.valueOf(1));
        // 先用当前的任务查询
        boolean exists = QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{filter1, filter2, filter3, filter4});
        if (exists) {
            return true;
        }
        // 历史的记录判断
        return QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[]{filter1, filter2, filter3, filter4});
    }

    /**
     * 是否是流程自动添加的会签记录，只看是不是自动添加的。
     * @param taskId 当前任务 ID
     * @param userId 当前用户ID
     * @return 是否是流程自动添加的会签记录
     */
    public static boolean isAutoCoordinateRecord(Long taskId,  Long userId ) {
        // Mirror of isCoordinateRecord with the ownerid condition flipped to equal 1. The javadoc
        // treats these rows as added by the process.
        QFilter filter1 = new QFilter("taskid","=",taskId);
        QFilter filter2 = new QFilter("type","=", COORDINATE);
        QFilter filter3 = new QFilter("userid","=", userId);
        QFilter filter4 = new QFilter("ownerid","=", Long.valueOf(1));
        // 先用当前的任务查询
        boolean exists = QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{filter1, filter2, filter3, filter4});
        if (exists) {
            return true;
        }
        // 历史的记录判断
        return QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[]{filter1, filter2, filter3, filter4});
    }

    public static Object getPreviewUrl(String downloadUrl, String type, int size) {
        // AttachmentServiceHelper decides previewability from type and size. When it agrees and a
        // download URL exists, "download.do" is replaced by "preview.do", so
        // ".../download.do?id=5" becomes ".../preview.do?id=5". Otherwise the result is an empty
        // string.
        String previewUrl = "";
        Map param = new HashMap();
        param.put("type", type);
        param.put("size", size);
        Boolean ablePreview = AttachmentServiceHelper.ablePreView(param);
        if (ablePreview && WfUtils.isNotEmpty(downloadUrl)) {
            previewUrl = downloadUrl.replace("download.do", "preview.do");
        }
        return previewUrl;
    }
    @Deprecated
    public static Object getPreviewUrl(String downloadUrl, String type) {
        // Passes a fixed size of 10 to the size-aware overload.
        return getPreviewUrl(downloadUrl, type, 10);
    }

    public static Boolean ablePreView(String type) {
        // Linear case-insensitive scan. A null type matches nothing and returns false.
        for (int i = 0; i < PREVIEW_EXT.length; ++i) {
            if (PREVIEW_EXT[i].equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    public static Boolean isImage(String type) {
        // Same scan over the image list. For example, "PNG" is an image, while "pdf" is
        // previewable but not an image.
        for (int i = 0; i < imgtype.length; ++i) {
            if (imgtype[i].equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否包含会签记录
     * @return
     */
    public static boolean isContainCoordinateRecord(List<Long> taskIds) {
        // 包含会签记录
        QFilter q1 = new QFilter(TYPE, "=", COORDINATE);
        // Unlike the neighbouring checks, this one reads wf_hiparticipant and excludes owners
        // equal to WfConstanst.ADMIN rather than the literal 1.
        QFilter q2 = new QFilter(TASKID, "in", taskIds);
        QFilter q3 = new QFilter(USERID, "=", Long.valueOf(RequestContext.get().getUserId()));
        QFilter q4 = new QFilter("ownerid", "!=", WfConstanst.ADMIN);
        return QueryServiceHelper.exists(WF_HIPARTICIPANT, new QFilter[]{q1, q2, q3, q4});
    }

    /**
     * String overload: taskId must parse as a long. True when the task has a coordinate row of any
     * user whose owner is not WfConstanst.ADMIN.
     */
    public static boolean getIsExistUndoCoordinateRecord(String taskId) {
        // 是否存在未办理的会签任务
        QFilter q1 = new QFilter("type", "=", "coordinate");
        QFilter q2 = new QFilter("taskid", "=", Long.valueOf(taskId));
        QFilter q3 = new QFilter("ownerid", "!=", WfConstanst.ADMIN);
        return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{q1, q2, q3});
    }

    /**
     * 会签
     * @param taskIds
     * @return
     */
    public static boolean getIsExistUndoCoordinateRecord(List<Long> taskIds) {
        // 是否存在未办理的会签任务
        QFilter q1 = new QFilter("type", "=", "coordinate");
        // List form of the previous check. It passes when any listed task has such a row.
        QFilter q2 = new QFilter("taskid", "in", taskIds);
        QFilter q3 = new QFilter("ownerid", "!=", WfConstanst.ADMIN);
        return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{q1, q2, q3});
    }

    /**
     * 是否存在未办理的会签任务
     * @param taskId
     */
    public static boolean coordinateRecoredIsExist(Long taskId) {
        // 是否存在未办理的会签任务
        QFilter q1 = new QFilter("type", "=", "coordinate");
        // Unlike the two methods above, this filters on the current user instead of on ownerid, so
        // rows of any owner count.
        QFilter q2 = new QFilter("taskid", "=", taskId);
        QFilter q3 = new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId()));
        return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{q1, q2, q3});
    }

    /**
     * Maps each user tied to the task, or to its whole task group, to a participant type. A type
     * taken from wf_participant is overwritten with "participant" when the same user also has a
     * comment row in history.
     */
    public static Map<Long, String> getParticipantsByTaskId(Long taskId) {
        Map<Long, String> userInfos = new HashMap<>();
        List<Long> taskIds = null;

        DynamicObject taskObject = QueryServiceHelper.queryOne(WF_TASK, "parenttaskid,category",
                new QFilter[]{new QFilter("id", "=", taskId)});
        Long parentTaskId = taskObject.getLong("parenttaskid");
        String category = taskObject.getString("category");
        // For tasks whose category passes the BpmnModelUtil check, the group is every task whose
        // parenttaskid is the parent, plus the parent itself. A parenttaskid of 0 means the task
        // is its own parent. Example: task 7 with parent 0 and children 8 and 9 gives ids [8, 9,
        // 7].
        if(BpmnModelUtil.instanceofYunzhijiaTask(category)) {
            if(parentTaskId == 0)
                parentTaskId = taskId;
            QFilter q = new QFilter(PARENTTASKID, "=", parentTaskId);
            DynamicObjectCollection tasks = QueryServiceHelper.query(WF_TASK, "id",new QFilter[] { q });
            taskIds = new ArrayList<>(tasks.size() + 1);
            for (DynamicObject task : tasks) {
                taskIds.add(task.getLong("id"));
            }
            taskIds.add(parentTaskId);
        }else {
            taskIds = new ArrayList<>(1);
            taskIds.add(taskId);
        }
        QFilter q = new QFilter(TASKID, "in", taskIds);
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query(WF_PARTICIPANT, "userid,type", new QFilter[] { q });

        // Because HashMap.put replaces values, a user with several rows keeps the type of the last
        // row returned.
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                userInfos.put(dynamicObject.getLong("userid"), dynamicObject.getString(TYPE));
            }
        }
        QFilter qFilter = new QFilter(TYPE, "=", COMMENT);
        // Reuses the task id filter on history rows of type comment. Those users are recorded as
        // "participant", replacing any type set above.
        dynamicObjects = QueryServiceHelper.query(WF_HICOMMENT, "userid,type", new QFilter[] { q, qFilter });
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                userInfos.put(dynamicObject.getLong("userid"), "participant");
            }
        }
        return userInfos;
    }

    public static List<Long> getParticipantsByParentTaskId(Long taskId) {
        List<Long> userIds = new ArrayList<>();
        // Collects task taskId and every task whose parenttaskid is taskId. It then gathers
        // distinct users from current participant rows of type participant and from history
        // comment rows, in first-seen order.
        QFilter q = new QFilter(PARENTTASKID, "=", taskId);
        QFilter q1 = new QFilter("id", "=", taskId);
        DynamicObjectCollection tasks = QueryServiceHelper.query(WF_TASK, "id",new QFilter[] { q.or(q1) });
        List<Long> taskIds = new ArrayList<>(tasks.size());
        for (DynamicObject task : tasks) {
            taskIds.add(task.getLong("id"));
        }
        QFilter q2 = new QFilter(TASKID, "in", taskIds);
        QFilter q3 = new QFilter(TYPE, "=", "participant");
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query(WF_PARTICIPANT, "userid,type", new QFilter[] { q2,q3 });
        if (dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                long userId = dynamicObject.getLong(USERID);
                // The contains check keeps the list free of duplicates, at the cost of a linear
                // scan per row.
                if (!userIds.contains(userId)) {
                    userIds.add(userId);
                }
            }
        }
        QFilter qFilter = new QFilter(TYPE, "=", COMMENT);
        dynamicObjects = QueryServiceHelper.query(WF_HICOMMENT, "userid,type", new QFilter[] { q2, qFilter });
        if (dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                long userId = dynamicObject.getLong(USERID);
                if (!userIds.contains(userId)) {
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }

    public static String getCoordinateMsg(String taskId, String userId, String type) {
        // Both ids arrive as strings and must parse as longs. Multilingual loading lets the
        // message come back in the current locale. Only the first matching row is used, and no
        // match returns null.
        QFilter q1 = new QFilter(TASKID, "=", Long.valueOf(taskId));
        QFilter q2 = new QFilter(USERID, "=", Long.valueOf(userId));
        QFilter q3 = new QFilter(TYPE, "=", type);
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection dynamicObjects =
            orm.query(WF_HICOMMENT, "id,message", new QFilter[] { q1, q3, q2 });
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            return dynamicObjects.get(0).getLocaleString("message").getLocaleValue();
        }
        return null;
    }

    public static Object[] getCoordinateAttachments(String taskId, String userId) {
        // Returns the raw urlid values of history attachments for this task and user, in query
        // order. No rows returns an empty array.
        QFilter q1 = new QFilter(TASKID, "=", Long.valueOf(taskId));
        QFilter q2 = new QFilter(USERID, "=", Long.valueOf(userId));
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query("wf_hiattachment", "urlid", new QFilter[] { q1, q2 });
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            Object[] attIds = new Object[dynamicObjects.size()];
            for (int j = 0; j < dynamicObjects.size(); j++) {
                attIds[j] = dynamicObjects.get(j).get("urlid");
            }
            return attIds;
        }
        return new Object[0];
    }

    public static DynamicObject[] getCoordinateAttachmentDynamicObjects(String taskId, String userId) {
        // Loads dynamic objects with urlid and name for the same task and user filter, through
        // BusinessDataServiceHelper rather than a plain query.
        QFilter q1 = new QFilter(TASKID, "=", Long.valueOf(taskId));
        QFilter q2 = new QFilter(USERID, "=", Long.valueOf(userId));
        return BusinessDataServiceHelper.load("wf_hiattachment", "urlid,name", new QFilter[] { q1, q2 });
    }

    public static Boolean isCoordinateRecord(Long taskId, String userId) {
        // Only the first history row returned for the task and user is checked. If the user has
        // rows of several types, the answer depends on which row comes first.
        Boolean isCoordinate = false;
        QFilter q1 = new QFilter(TASKID, "=", taskId);
        QFilter q2 = new QFilter(USERID, "=", Long.valueOf(userId));
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query(WF_HICOMMENT, TYPE, new QFilter[] { q1, q2 });
        if (dynamicObjects != null && dynamicObjects.size() > 0
            && COORDINATE.equals(dynamicObjects.get(0).getString(TYPE))) {
            isCoordinate = true;
        }
        return isCoordinate;
    }

    /**
     * Decides visibility of coordinate records for one task, in this order: no record gives false,
     * a workflow administrator gives true, a related user gives true, and otherwise true only if a
     * record with ispublic false exists. Each step issues its own queries.
     */
    public static boolean isShowCoordinate(Long taskId, Long userId) {
        // 是否存在会签记录
        boolean coordinateRecored = isCoordinateRecored(taskId);
        if (!coordinateRecored) {
            return false;
        }
        // 是否流程管理员
        if (isWfAdmin(userId)) {
            return true;
        }
        // 是否是相关人员， 会签任务相关人员  加签 转交
        boolean isParticipantOrCoordinateOrTranfer = isParticipantOrCoordinateOrTranfer(taskId, userId);
        if (isParticipantOrCoordinateOrTranfer) {
            return true;
        }
        // 是否存在公共的会签记录
        return isExistPublicCoordianteRecord(taskId);
    }

    /**
     * 批量判断当前用户是否能看自己当前审批记录下的会签记录
     * @param taskIdList 要判断的任务id
     * @param userId 被判断的用户id
     * @return [任务id-结果]
     */
    public static Map<Long, Boolean> isShowCoordinate(List<Long> taskIdList, Long userId){
        // An empty or null task list, or a null or 0 user, returns an immutable empty map.
        // Otherwise every task starts as false, so tasks without records still appear in the
        // result.
        if(taskIdList == null || taskIdList.isEmpty() || userId == null || userId == 0){
            return Collections.emptyMap();
        }

        Map<Long, Boolean> resMap = new HashMap<>(taskIdList.size());
        for (Long taskId : taskIdList) {
            resMap.put(taskId, false);
        }
        
        // 批量查询相关数据以便后续使用
        QFilter taskIdFilter = new QFilter("taskid", "in", taskIdList);
        QFilter coordinateTypeFilter = new QFilter(TYPE, "=", COORDINATE);
        QFilter commentTypeFilter = new QFilter(TYPE, "=", COMMENT);
        // Rows with ownerid 1 are left out of the participant and history queries below, matching
        // the single-task path.
        QFilter ownerFilter = new QFilter("ownerid", "!=", 1);

        // 当前任务的会签/加签记录
        DynamicObjectCollection participantList = QueryServiceHelper.query(WF_PARTICIPANT, "id,ispublic,taskid,userid,ownerid", new QFilter[]{taskIdFilter, coordinateTypeFilter, ownerFilter});
        if(participantList == null){
            participantList = new DynamicObjectCollection();
        }
        Map<Long, List<DynamicObject>> taskIdParticipantIdMap = new HashMap<>(participantList.size());
        Set<Long> publicParticipantIdSet = new HashSet<>(participantList.size());
        for (DynamicObject participant : participantList) {
            // Collects tasks that have any current coordinate row with ispublic false. The final
            // step treats these as visible, as isExistPublicCoordianteRecord does for one task.
            boolean publicFlag = participant.getBoolean("ispublic");
            if(!publicFlag){
                publicParticipantIdSet.add(participant.getLong("taskid"));
            }
            Long taskId = participant.getLong("taskid");
            taskIdParticipantIdMap.computeIfAbsent(taskId, k -> new ArrayList<>()).add(participant);
        }
        
        // 当前任务与用户相关的会签、加签、备注记录
        DynamicObjectCollection hiCommentList = QueryServiceHelper.query(WF_HICOMMENT, "id,taskid,ispublic,type,userid,ownerid", new QFilter[]{taskIdFilter, coordinateTypeFilter.or(commentTypeFilter), ownerFilter});
        if(hiCommentList == null){
            hiCommentList = new DynamicObjectCollection();
        }
        Map<Long, List<Long>> hiCommentIdParticipantIdMap = new HashMap<>(hiCommentList.size());
        Map<Long, List<Long>> coordinateHiCommentIdParticipantIdMap = new HashMap<>(hiCommentList.size());
        Set<Long> publicCoordinateCommentIdSet = new HashSet<>(hiCommentList.size());
        for (DynamicObject hiComment : hiCommentList) {            
            Long taskId = hiComment.getLong("taskid");
            Long id = hiComment.getLong("id");
            // 用户相关
            if(userId == hiComment.getLong("userid") || userId == hiComment.getLong("ownerid")){
                hiCommentIdParticipantIdMap.computeIfAbsent(taskId, k -> new ArrayList<>()).add(id);
            }
            // 会签
            if(COORDINATE.equals(hiComment.getString(TYPE))){
                coordinateHiCommentIdParticipantIdMap.computeIfAbsent(taskId, k -> new ArrayList<>()).add(id);
                
                // 公共
                boolean publicFlag = hiComment.getBoolean("ispublic");
                if(!publicFlag){
                    publicCoordinateCommentIdSet.add(taskId);
                }
            }
        }

        // 流转
        QFilter transferFilter = new QFilter(TYPE, "=", "transfer");
        QFilter userIsOwnerFilter = new QFilter("ownerid", "=", userId);
        // 当前任务是否存在流转记录
        DynamicObjectCollection taskHandleLogList = QueryServiceHelper.query(WF_TASKHANDLELOG, "id,taskid", new QFilter[]{taskIdFilter, userIsOwnerFilter, transferFilter});
        if (taskHandleLogList == null) {
            taskHandleLogList = new DynamicObjectCollection();
        }
        Set<Long> taskHandleLogTaskIdSet = new HashSet<>(taskHandleLogList.size());
        for (DynamicObject taskHandleLog : taskHandleLogList) {
            taskHandleLogTaskIdSet.add(taskHandleLog.getLong("taskid"));
        }
        
        // 当前用户是否是流程管理员
        boolean isWfAdminGroupUser = isWfAdminGroupUser(userId);


        for (Long taskId : taskIdList) {
            // Per-task order: no coordinate record, administrator, userid or ownerid of a current
            // row, related history row, transfer, then a record with ispublic false. Example: a
            // task whose only record is a history coordinate row owned by another user with
            // ispublic true stays false for a non-admin without a transfer.
            if(taskIdParticipantIdMap.get(taskId) == null &&
                    coordinateHiCommentIdParticipantIdMap.get(taskId) == null){
                resMap.put(taskId, false);
                continue;
            }
            // 当前用户是管理员
            if(isWfAdminGroupUser){
                resMap.put(taskId, true);
                continue;
            }
            // 是否是当前任务会签/加签记录的相关人员
            boolean exist = false;
            for (DynamicObject participant : taskIdParticipantIdMap.getOrDefault(taskId, Collections.emptyList())) {
                // getLong returns a primitive long, which autoboxes for Long.equals, so values are
                // compared.
                if(userId.equals(participant.getLong("userid")) || userId.equals(participant.getLong("ownerid"))){
                    exist = true;
                    break;
                }
            }
            if(exist){
                resMap.put(taskId, true);
                
                continue;
            }
            
            if(hiCommentIdParticipantIdMap.get(taskId) != null){
                resMap.put(taskId, true);
                
                continue;                
            }
            // 是否是“转交”人员  包括经办人的转交
            if(taskHandleLogTaskIdSet.contains(taskId)){
                resMap.put(taskId, true);
                
                continue; 
            }
            
            if(publicCoordinateCommentIdSet.contains(taskId) || publicParticipantIdSet.contains(taskId)){
                resMap.put(taskId, true);
            }
        }
        
        return resMap;
    }

    private static boolean isWfAdminGroupUser(Long userId) {
        // Null or 0 ids are rejected without a query. Otherwise the user needs a wf_admin_user
        // entry with status "1" and a non-zero groupid.
        if (userId == null || userId == 0) {
            return false;
        }

        QFilter userIdFilter = new QFilter("adminuserid", "=", userId);
        QFilter groupIdFilter = new QFilter("groupid", "!=", 0);
        QFilter statusFilter = new QFilter("status", "=", "1");

        QFilter[] filters = new QFilter[]{userIdFilter, groupIdFilter, statusFilter};
        
        return QueryServiceHelper.exists("wf_admin_user", filters);
    }

    /**
     * Runs three checks in turn: the user is userid or ownerid of a current coordinate row, the
     * user is userid or ownerid of a coordinate or comment history row, or the user owns a
     * transfer log entry for the task. Current rows are loaded and scanned in memory; the other
     * two checks are exists queries.
     */
    private static boolean isParticipantOrCoordinateOrTranfer(Long taskId, Long userId) {
        boolean exists = false;
        // 是不是相关人员
        QFilter q1 = new QFilter(TASKID, "=", taskId);

        QFilter q4 = new QFilter(TYPE, "=", COORDINATE);
        QFilter q5 = new QFilter(OWNERID, "!=", Integer.valueOf(1));

        DynamicObjectCollection coordinateParticipants =
                QueryServiceHelper.query(WF_PARTICIPANT, "userid,ownerid", new QFilter[]{q1, q5, q4});
        for (DynamicObject coordinateParticipant : coordinateParticipants) {
            if (userId.equals(coordinateParticipant.getLong(USERID)) || userId.equals(coordinateParticipant.getLong(OWNERID))) {
                exists = true;
                break;
            }
        }
        if (exists) {
            return true;
        }

        // 是不是会签相关人员  就是备注记录
        QFilter q2 = new QFilter(TYPE, "=", COMMENT);
        // userid and ownerid are combined into one OR filter, and q2.or(q4) widens the type to
        // comment or coordinate. The array elements are joined with AND.
        QFilter q6 = new QFilter(USERID, "=", userId).or(new QFilter(OWNERID, "=", userId));

        exists = QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[] { q1, q2.or(q4),q5, q6 });
        if (exists) {
            return true;
        }

        // 是否是转交人员
        q2 = new QFilter(TYPE, "=", TRANSFER);
        QFilter q8 = new QFilter(OWNERID, "=", userId);
        return QueryServiceHelper.exists(WF_TASKHANDLELOG, new QFilter[] { q1, q8, q2 });
    }

    private static boolean isWfAdmin(Long userId) {
        // Loads all wf_administrator rows with status '1' through the cache and scans them for the
        // user. The user reference is read through the userid_id property.
        QFilter q2 = new QFilter("status", "=", Character.valueOf('1'));
        Map<Object, DynamicObject> admins =
            BusinessDataServiceHelper.loadFromCache("wf_administrator", "userid", new QFilter[] {q2});
        if (admins != null && !admins.isEmpty()) {
            for (DynamicObject admin : admins.values()) {
                if (userId.equals(admin.getLong("userid_id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否存在 公共的  会签
     * @param taskId
     * @return
     */
    private static boolean isExistPublicCoordianteRecord(Long taskId) {

        // History rows are tried first. The current-row query adds the ownerid-not-1 filter that
        // the history query lacks.
        QFilter q1 = new QFilter(TASKID, "=", taskId);
        QFilter q2 = new QFilter("ispublic", "=", false);
        QFilter q3 = new QFilter(TYPE, "=", COORDINATE);
        // 历史的
        boolean isExist = QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[] { q1, q3, q2 });
        if (isExist) {
            return isExist;
        }
        // 当前的
        QFilter q4 = new QFilter(OWNERID, "!=", Integer.valueOf(1));
        return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[] { q1, q4, q3, q2 });
    }

    /**
     * 是否是流程节点相关人
     * 
     * @param taskId
     * @param userId
     * @param type
     * @return
     */
    public static boolean isParticipant(Long taskId, String userId, String type) {
        // Checks whether a user holds a given type on a task in wf_participant. userId must parse
        // as a long.
        QFilter q1 = new QFilter(TYPE, "=", type);
        QFilter q2 = new QFilter(TASKID, "=", taskId);
        QFilter q3 = new QFilter(USERID, "=", Long.valueOf(userId));
        return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[] { q2, q3, q1 });
    }

    /**
     * 是否是流程节点相关人
     * 
     * @param taskId
     * @param userId
     * @param type
     * @return
     */
    public static boolean isHiparticipant(Long taskId, String userId, String type) {
        // Same check as isParticipant, but against wf_hiparticipant.
        QFilter q1 = new QFilter(TYPE, "=", type);
        QFilter q2 = new QFilter(TASKID, "=", taskId);
        QFilter q3 = new QFilter(USERID, "=", Long.valueOf(userId));
        return QueryServiceHelper.exists(WF_HIPARTICIPANT, new QFilter[] { q2, q3, q1 });
    }

    /**
     * 是否可以查看会签记录
     * @param taskId
     * @param userId
     * @param ispublic
     * @return
     */
    public static boolean isCanShowCoordinateRecored(Long taskId, Long userId, Boolean ispublic) {
        // Delegates with delegateId 0, so the participant test only matches current rows whose
        // delegateid is 0.
        return isCanShowCoordinateRecored(taskId, userId, ispublic, 0L);
    }

    /**
     * 是否可以查看会签记录
     * @param taskId  当前审批节点任务id
     * @param userId  被会签人的id
     * @param ispublic 是否是公共的会签记录
     * @param delegateId  当前节点任务的代理人记录ID
     * @return
     */
    public static boolean isCanShowCoordinateRecored(Long taskId, Long userId, Boolean ispublic, Long delegateId) {
        // Non-public records are always visible. Public ones are visible to workflow
        // administrators and to the user the record belongs to; anyone else needs a participant,
        // comment or transfer link to the task. Example: ispublic true, record user 5, current
        // user 9 who is not an admin, so the result comes from isParticipantOrTranfer(taskId, 9,
        // delegateId).
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
    	if (ispublic) {
    		// 公共会签
    		if (isWfAdmin(currentUserId)) {
    			// 当前用户是流程管理员
    			return true;
    		}
    		if (userId.longValue() != currentUserId.longValue()) {
    			return isParticipantOrTranfer(taskId, currentUserId, delegateId);
    		}
    	}
        return true;
    }

    private static boolean isParticipantOrTranfer(Long taskId, Long userId, Long delegateId) {
        // 是不是相关人员
        QFilter q1 = new QFilter(TASKID, "=", taskId);
        QFilter q2 = new QFilter(TYPE, "=", "participant");
        QFilter q5 = new QFilter(OWNERID, "!=", Integer.valueOf(1));
        QFilter q6 = new QFilter(USERID, "=", userId);
        QFilter q7 = new QFilter("delegateid", "=", delegateId); // 这里不能为空，有可能为0
        // Matches only current rows of type participant for this user and delegate, excluding
        // ownerid 1.
        boolean exists = QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{q1, q5, q6, q2, q7});
        if (exists) {
            return true;
        }
        // Next checks history comment rows written by the user, and after that transfer entries
        // the user owns.
        q2 = new QFilter(TYPE, "=", COMMENT);
        exists = QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[] { q1, q2, q5,q6 });
        if (exists) {
            return true;
        }
        // 是否是转交人员
        q2 = new QFilter(TYPE, "=", TRANSFER);
        QFilter q8 = new QFilter(OWNERID, "=", userId);
        return QueryServiceHelper.exists(WF_TASKHANDLELOG, new QFilter[] { q1, q8, q2 });
    }

    /**
     * 是否可以查看自动会签记录
     * 
     * @param groupId
     * @return
     */
    public static boolean isCanShowAutoCoordinateRecored(String groupId) {
        // 主流程实例
        QFilter q1 = new QFilter(TYPE, "=", COORDINATE);
        // Looks for coordinate rows owned by WfConstanst.ADMIN in three places: current rows on
        // the group task itself, current rows on tasks whose parent is the group, and history rows
        // carrying that groupid. groupId must parse as a long.
        QFilter q2 = new QFilter(OWNERID, "=", WfConstanst.ADMIN);
        QFilter q3 = new QFilter(TASKID, "=", Long.valueOf(groupId));

        // 当前无补签要查询 补签记录
        boolean isCanShowAutoCoordinate = QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[] { q3, q2, q1 });
        if (!isCanShowAutoCoordinate) {
            // 当前无补签需要查询  已补签的记录
            QFilter q4 = new QFilter(PARENTTASKID, "=", Long.valueOf(groupId));
            isCanShowAutoCoordinate =
                QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[] { q4, q2, q1 });
        }
        // 历史的
        if (!isCanShowAutoCoordinate) {
            // The history filter compares groupid with the string as passed, while the two
            // current-row filters use its parsed long value.
            QFilter q5 = new QFilter("groupid", "=", groupId);
            isCanShowAutoCoordinate =
                QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[] { q2, q1, q5 });
        }
        return isCanShowAutoCoordinate;
    }

    public static Boolean isTransfered(Long historicTaskId, String userId) {
        // True when the user owns a transfer entry in the task handle log for the historic task.
        // userId must parse as a long.
        QFilter q1 = new QFilter(OWNERID, "=", Long.valueOf(userId));
        QFilter q2 = new QFilter(TASKID, "=", historicTaskId);
        QFilter q3 = new QFilter(TYPE, "=", TRANSFER);
        return QueryServiceHelper.exists(WF_TASKHANDLELOG, new QFilter[] { q2, q1, q3 });
    }

    public static Boolean hasComment(Long taskId, String userId, String type) {
        // True when a history comment of the given type exists for the task and user.
        QFilter q1 = new QFilter(USERID, "=", Long.valueOf(userId));
        QFilter q2 = new QFilter(TASKID, "=", taskId);
        QFilter q3 = new QFilter(TYPE, "=", type);
        return QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[] { q2, q3, q1 });
    }

    public static Boolean isParticipant(Long taskId, String userId, String[] types, String entityName) {
        Boolean isParticipant = false;
        // A taskId that WfUtils treats as empty returns false without a query. Otherwise the user
        // must hold one of the given types in the named entity.
        if (WfUtils.isNotEmpty(taskId)) {
            QFilter q1 = new QFilter(TYPE, "in", types);
            QFilter q2 = new QFilter(TASKID, "=", taskId);
            QFilter q3 = new QFilter(USERID, "=", Long.valueOf(userId));
            isParticipant = QueryServiceHelper.exists(entityName, new QFilter[] { q2, q3, q1 });
        }
        return isParticipant;
    }

    public static Boolean isDisplaySetting(Long taskId) {
        Boolean isDisplaySetting = false;
        // Resolves the historic task's process definition and instance, loads the BPMN model,
        // finds the user task by its definition key in the main process, and reads its participant
        // display setting. A missing historic task returns false, and so does any exception along
        // the way, such as a failed cast.
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        String fields = "processDefinitionId,taskDefinitionKey,processInstanceId";
        HistoricTaskInstanceEntity hitaskEntity =
            (HistoricTaskInstanceEntity)service.getRepositoryService().findEntityById(taskId, "wf_hitaskinst", fields);
        if (hitaskEntity != null) {
            try {
                Long processInstanceId = hitaskEntity.getProcessInstanceId();
                String taskDefinitionKey = hitaskEntity.getTaskDefinitionKey();
                Long processDefinitionId = hitaskEntity.getProcessDefinitionId();
                RepositoryService repositoryService = service.getRepositoryService();
                BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId, processInstanceId);
                kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
                UserTask userTask = (UserTask)process.getFlowElement(taskDefinitionKey);
                ParticipatantModel participantModel = userTask.getParticipant();
                isDisplaySetting = participantModel.isDisplaySetting();
            } catch (Exception e) {
                return isDisplaySetting;
            }
        }
        return isDisplaySetting;
    }

    public static List<IApprovalRecordItem> getCoordinateRecords(String taskId, boolean containAutoCoordinate) {
        List<IApprovalRecordItem> records = null;
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        // taskId may hold several comma-separated ids: two or more use the batch command, and a
        // single id uses the one-task command. Example: "101,102" queries tasks 101 and 102
        // together, while "101" queries only task 101.
        String[] taskIdsStr = taskId.split(",");
        if (taskIdsStr.length >= 2) {
            List<Long> taskIds = new ArrayList<>(taskIdsStr.length);
            for (String taskIdStr : taskIdsStr) {
                taskIds.add(Long.valueOf(taskIdStr));
            }
            records = taskService.getCoordinatorRecordByTaskIdsCmd(taskIds);
        } else {
            records = taskService.getCoordinatorRecordCmd(Long.valueOf(taskId));
        }

        // Auto coordinate records are fetched by group: the first listed task's parenttaskid in
        // wf_hitaskinst, or the task itself when that value is empty. They are appended to the
        // records list, which must therefore be mutable.
        if (containAutoCoordinate) {
            String firstTaskId = taskIdsStr[0];
            DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(firstTaskId), "wf_hitaskinst");
            Long groupId = taskInfo.getLong(PARENTTASKID);
            if (WfUtils.isEmpty(groupId)) {
                groupId = Long.valueOf(firstTaskId);
            }

            List<IApprovalRecordItem> autoCoordinateRecoreds = taskService.getAutoCoordinateRecordCmd(groupId);
            if (autoCoordinateRecoreds != null && !autoCoordinateRecoreds.isEmpty()) {
                records.addAll(autoCoordinateRecoreds);
            }
        }
        return records;
    }

    /**
     * 获取会签记录，去除html标签
     * @param taskId 任务id
     * @param containAutoCoordinate 是否包含自动会签信息
     * @return
     */
    public static List<IApprovalRecordItem> getCoordinateRecordsWithoutTag(String taskId, boolean containAutoCoordinate) {
        // Strips markup for plain-text display. A present original message is filtered by
        // ApprovalRecordHtmlAdapter and replaces the message; otherwise a non-blank message has
        // its tags cleaned. Only ApprovalRecordItem instances change, in place.
        List<IApprovalRecordItem> records = getCoordinateRecords(taskId, containAutoCoordinate);
        for (IApprovalRecordItem record : records) {
            if(record instanceof  ApprovalRecordItem){
                ApprovalRecordItem recordItem = (ApprovalRecordItem) record;
                if(StringUtils.isNotEmpty(recordItem.getOriginalMessage())){
                    recordItem.setMessage(ApprovalRecordHtmlAdapter.filterHtml(recordItem.getOriginalMessage()));
                }else{
                    if(StringUtils.isNotBlank(recordItem.getMessage())){
                        recordItem.setMessage(RichTextUtil.cleanTags(recordItem.getMessage()));
                    }
                }
                if(StringUtils.isNotBlank(recordItem.getCoordInviteOpinion())){
                    recordItem.setCoordInviteOpinion(RichTextUtil.cleanTags(recordItem.getCoordInviteOpinion()));
                }
            }
        }
        return records;
    }

    /**
     * 获取会签记录,保留转义
     * @param taskId 任务id
     * @param containAutoCoordinate 是否包含自动会签信息
     * @return
     */
    public static List<IApprovalRecordItem> getCoordinateRecordsTagTransfer(String taskId, boolean containAutoCoordinate) {
        // Message and invitation opinion are passed through adaptHtml instead of being stripped.
        // Blank values are left unchanged, and only ApprovalRecordItem instances are modified.
        List<IApprovalRecordItem> records = getCoordinateRecords(taskId, containAutoCoordinate);
        for (IApprovalRecordItem record : records) {
            if(record instanceof  ApprovalRecordItem){
                ApprovalRecordItem recordItem = (ApprovalRecordItem) record;
                if(StringUtils.isNotBlank(recordItem.getMessage())){
                    recordItem.setMessage(ApprovalRecordHtmlAdapter.adaptHtml(recordItem.getMessage()));
                }
                if(StringUtils.isNotBlank(recordItem.getCoordInviteOpinion())){
                    recordItem.setCoordInviteOpinion(ApprovalRecordHtmlAdapter.adaptHtml(recordItem.getCoordInviteOpinion()));
                }
            }
        }
        return records;
    }
}
