/*
 * Loads every comment of type "comment" on a bill, newest first, and passes the list to
 * lastNodeComments. That method keeps the comments that share both process instance and activity
 * id with the newest one.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.task.Comment;

/**
 * The approval comments of the last node approved for a bill: the node of its newest comment, in
 * the same process instance, newest first.
 */
public class GetLastNodesCommentsByBusinesskeyCmd implements Command<List<Comment>> {
    private final String businessKey;

    public GetLastNodesCommentsByBusinesskeyCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public List<Comment> execute(CommandContext commandContext) {
        List<CommentEntity> comments = commandContext.getCommentEntityManager().findByQueryFilters(
                new QFilter[] {new QFilter("businesskey", "=", businessKey), new QFilter("type", "=", "comment")},
                null, "time desc");
        return lastNodeComments(comments);
    }

    /**
     * Expects a list already sorted newest first, because element 0 decides the node. For comments
     * (p1,a2), (p1,a1), (p1,a2) the result is the first and third, still newest first.
     */
    static List<Comment> lastNodeComments(List<CommentEntity> newestFirst) {
        List<Comment> result = new ArrayList<>();
        // An empty list returns an empty result before element 0 is read.
        if (newestFirst.isEmpty()) {
            return result;
        }
        CommentEntity newest = newestFirst.get(0);
        for (CommentEntity comment : newestFirst) {
            if (newest.getProcessInstanceId().equals(comment.getProcessInstanceId())
                    && newest.getActivityId().equals(comment.getActivityId())) {
                result.add(comment);
            }
        }
        return result;
    }
}
