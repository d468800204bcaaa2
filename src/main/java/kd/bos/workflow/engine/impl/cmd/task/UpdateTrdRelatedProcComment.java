package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.task.Comment;

/**
 * Copies the result of a third-party approval onto the process comment it relates to (found by
 * the relation value, the comment id as text); a new comment is saved when none exists yet.
 */
public class UpdateTrdRelatedProcComment implements Command<Void> {
    private final String relationValue;
    private final Comment processComment;

    public UpdateTrdRelatedProcComment(String relationValue, Comment processComment) {
        this.relationValue = relationValue;
        this.processComment = processComment;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        List<CommentEntity> comments = commandContext.getCommentEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("id", "=", Long.valueOf(relationValue))});
        if (comments.isEmpty()) {
            return new AddCommentEntityCmd(processComment).execute(commandContext);
        }
        CommentEntity target = comments.get(0);
        CommentEntity src = (CommentEntity) processComment;
        target.setMessage(new kd.bos.dataentity.entity.LocaleString(src.getMessage()));
        target.setResultName(new kd.bos.dataentity.entity.LocaleString(src.getResultName()));
        target.setResultNumber(src.getResultNumber());
        target.setDecisionType(src.getDecisionType());
        target.setTime(src.getTime());
        commandContext.getCommentEntityManager().update(target);
        return null;
    }
}
