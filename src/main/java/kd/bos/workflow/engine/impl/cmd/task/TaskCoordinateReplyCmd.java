/*
 * Checks that the task is still open and that the replying user holds a coordinate link on it; the
 * user is the given one, else the current request user. It then inserts one comment copying the
 * task's process, bill and activity fields and attaches files to that comment. Last, it deletes
 * the user's coordinate links and has the message service close that user's coordinate to-do. The
 * constructors only fill fields; which of attachments, attachmentInfos, userId, richText and
 * signature are set depends on the constructor used, and execute reads them once in that order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * A coordinator answers a coordinate request on an open task: the answer (opinion, rich text,
 * signature, attachments) is kept as a "coordinate" comment, the user's coordinate records are
 * closed and the coordinate to-do is done.
 */
public class TaskCoordinateReplyCmd implements Command<Void> {
    private final Long taskId;
    private final ILocaleString opinion;
    private String richText;
    private String signature;
    /**
     * Only the Map-and-Long constructor sets this; otherwise execute fills it from the request
     * context and keeps it, so a second execute of the same instance uses that same user.
     */
    private Long userId;
    /**
     * Each constructor sets at most one of attachmentInfos and attachments; the other stays null
     * and its step in execute is skipped.
     */
    private Map<String, Object> attachmentInfos;
    private List<HistoricAttachmentEntity> attachments;

    public TaskCoordinateReplyCmd(Long taskId, ILocaleString opinion, List<HistoricAttachmentEntity> attachments) {
        this.taskId = taskId;
        this.opinion = opinion;
        this.attachments = attachments;
    }

    public TaskCoordinateReplyCmd(Long taskId, ILocaleString opinion, List<HistoricAttachmentEntity> attachments,
            String signature) {
        this(taskId, opinion, attachments);
        this.signature = signature;
    }

    public TaskCoordinateReplyCmd(Long taskId, ILocaleString opinion, Map<String, Object> attachmentInfos) {
        this.taskId = taskId;
        this.opinion = opinion;
        this.attachmentInfos = attachmentInfos;
    }

    public TaskCoordinateReplyCmd(Long taskId, ILocaleString opinion, Map<String, Object> attachmentInfos, Long userId) {
        this(taskId, opinion, attachmentInfos);
        this.userId = userId;
    }

    public TaskCoordinateReplyCmd(Long taskId, ILocaleString opinion, Map<String, Object> attachmentInfos,
            String signature) {
        this(taskId, opinion, attachmentInfos);
        this.signature = signature;
    }

    public TaskCoordinateReplyCmd(Long taskId, ILocaleString opinion, String richText,
            Map<String, Object> attachmentInfos) {
        this(taskId, opinion, attachmentInfos);
        this.richText = richText;
    }

    public TaskCoordinateReplyCmd(Long taskId, ILocaleString opinion, String richText,
            Map<String, Object> attachmentInfos, String signature) {
        this(taskId, opinion, richText, attachmentInfos);
        this.signature = signature;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            // A task not found among open tasks fails here, before anything is written.
            throw new KDException(WFErrorCode.taskNotFound());
        }
        if (WfUtils.isEmpty(userId)) {
            userId = RequestContext.get().getCurrUserId();
        }
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, userId, "coordinate");
        // No coordinate link for this user fails with the task-completed error, and nothing is
        // written.
        if (links.isEmpty()) {
            throw new KDException(WFErrorCode.taskCompleted());
        }
        CommentEntity comment = commandContext.getCommentEntityManager().create();
        comment.setTaskId(taskId);
        comment.setProcessInstanceId(task.getProcessInstanceId());
        comment.setProcessDefinitionId(task.getProcessDefinitionId());
        comment.setExecutionId(task.getExecutionId());
        comment.setBusinessKey(task.getBusinessKey());
        comment.setEntityNumber(task.getEntityNumber());
        comment.setBillNo(task.getBillNo());
        comment.setActivityId(task.getTaskDefinitionKey());
        comment.setActivityName(task.getName());
        comment.setUserId(userId);
        // The owner is taken from the first link only; the owners of any further links of this
        // user are not recorded.
        comment.setOwnerId(links.get(0).getOwnerId());
        comment.setAssignee(WfUtils.findUserName(userId));
        comment.setType("coordinate");
        // The parent task's id is used when there is one, so replies on a sub-task share the
        // parent's group; e.g. task 5 with parent 3 gives "3", and task 5 with no parent gives
        // "5".
        comment.setGroupId(String.valueOf(WfUtils.isEmpty(task.getParentTaskId()) ? taskId : task.getParentTaskId()));
        comment.setMessage(opinion);
        comment.setRichTextMessage(richText);
        comment.setSignature(signature);
        comment.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        // The insert comes first; both attachment calls below are then given this comment.
        commandContext.getCommentEntityManager().insert(comment);
        if (attachmentInfos != null && !attachmentInfos.isEmpty()) {
            commandContext.getTaskHelper().addHiAttachment(comment, attachmentInfos);
        }
        if (attachments != null && !attachments.isEmpty()) {
            // Each given file is kept as the variables form keeps it: linked to this comment.
            List<Map<String, Object>> procAttachInfos = new ArrayList<>(attachments.size());
            for (HistoricAttachmentEntity attachment : attachments) {
                Map<String, Object> procAttachInfo = new HashMap<>(2);
                // Each file row's urlId and name become attachmentId and attachmentName; all
                // entries go as one list under procAttachInfos in a single addHiAttachment call.
                procAttachInfo.put("attachmentId", attachment.getDynamicObject().get("urlId"));
                procAttachInfo.put("attachmentName", attachment.getDynamicObject().get("name"));
                procAttachInfos.add(procAttachInfo);
            }
            commandContext.getTaskHelper().addHiAttachment(comment,
                    Collections.singletonMap("procAttachInfos", procAttachInfos));
        }
        for (IdentityLinkEntity link : links) {
            // Every coordinate link of this user on the task is deleted, so a second reply finds
            // none and fails at the check above.
            commandContext.getIdentityLinkEntityManager().deleteIdentityLink(link, false);
        }
        // Only this user's coordinate to-do is closed; the links and to-dos of other coordinators
        // are left as they are.
        commandContext.getMessageService().dealCoordinateRecordToDo(taskId, Collections.singletonList(userId));
        return null;
    }
}
