/*
 * Saves a comment. It casts it to CommentEntity, stamps the time from the engine clock when none
 * is set, inserts it, and adds history attachments when a non-empty attachment map was given.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.task.Comment;

/**
 * Saves a ready comment, with its attachments when they are given.
 */
public class AddCommentEntityCmd implements Command<Void> {
    private final Comment comment;
    /**
     * Null when the one-argument constructor is used, in which case no attachments are added.
     */
    private Map<String, Object> attachmentInfos;

    public AddCommentEntityCmd(Comment comment) {
        this.comment = comment;
    }

    public AddCommentEntityCmd(Comment comment, Map<String, Object> attachmentInfos) {
        this.comment = comment;
        this.attachmentInfos = attachmentInfos;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The comment must actually be a CommentEntity; any other Comment makes the cast throw
        // ClassCastException.
        CommentEntity entity = (CommentEntity) comment;
        // A time already set on the comment is kept.
        if (entity.getTime() == null) {
            entity.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        }
        commandContext.getCommentEntityManager().insert(entity);
        // Attachments are added only after the insert, and an empty map adds none.
        if (attachmentInfos != null && !attachmentInfos.isEmpty()) {
            commandContext.getTaskHelper().addHiAttachment(entity, attachmentInfos);
        }
        return null;
    }
}
