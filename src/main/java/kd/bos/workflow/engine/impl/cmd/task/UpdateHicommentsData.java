/*
 * Cuts the comment list into consecutive sublist views and hands each one to the comment manager's
 * batchUpdate, in list order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * Saves changed approval comments, batchSize at a time.
 */
public class UpdateHicommentsData implements Command<Void> {
    private final List<CommentEntity> comments;
    private final int batchSize;

    public UpdateHicommentsData(List<CommentEntity> comments, int batchSize) {
        this.comments = comments;
        // A zero or negative size falls back to 500, which also keeps the loop below from never
        // advancing.
        this.batchSize = batchSize <= 0 ? 500 : batchSize;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (comments == null) {
            return null;
        }
        // Example: 1200 comments with size 500 give the batches 0–499, 500–999 and 1000–1199; an
        // empty list makes no call at all.
        for (int from = 0; from < comments.size(); from += batchSize) {
            List<CommentEntity> batch = comments.subList(from, Math.min(from + batchSize, comments.size()));
            commandContext.getCommentEntityManager().batchUpdate(batch);
        }
        return null;
    }
}
