/*
 * Loads the "comment"-type comment entities of all the given business keys in one query, newest
 * first, and groups them by business key. Each group then goes to
 * GetLastNodesCommentsByBusinesskeyCmd.lastNodeComments, which picks that key's last-node
 * comments.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.task.Comment;

/**
 * The approval comments of the last node approved, for each of several bills (by business key).
 */
public class GetLastNodesCommentsByBusinesskeysCmd implements Command<Map<String, List<Comment>>> {
    /**
     * The keys to look up; null or empty makes execute return an empty map without querying.
     */
    private final List<String> businessKeys;

    public GetLastNodesCommentsByBusinesskeysCmd(List<String> businessKeys) {
        this.businessKeys = businessKeys;
    }

    @Override
    public Map<String, List<Comment>> execute(CommandContext commandContext) {
        Map<String, List<Comment>> result = new HashMap<>();
        if (businessKeys == null || businessKeys.isEmpty()) {
            return result;
        }
        // Rows are appended in query order, so each key's list keeps the "time desc" order that
        // lastNodeComments receives.
        Map<String, List<CommentEntity>> byKey = new HashMap<>();
        for (CommentEntity comment : commandContext.getCommentEntityManager().findByQueryFilters(
                new QFilter[] {new QFilter("businesskey", "in", businessKeys), new QFilter("type", "=", "comment")},
                null, "time desc")) {
            byKey.computeIfAbsent(comment.getBusinessKey(), k -> new ArrayList<>()).add(comment);
        }
        // The loop walks the requested keys rather than the grouped ones, so every requested key
        // gets an entry, computed from an empty list when the key has no comment. A key given
        // twice overwrites its own entry.
        for (String key : businessKeys) {
            result.put(key, GetLastNodesCommentsByBusinesskeyCmd.lastNodeComments(
                    byKey.getOrDefault(key, new ArrayList<>())));
        }
        return result;
    }
}
